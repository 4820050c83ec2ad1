package org.obsara.security;

import java.util.Properties;

/**
 * The <code>CheckPoint</code> class is a ObsaRa defined primitive 
 * for declaratively controlling access to restricted Web Application resources.
 * 
 * <p>Although it is up to the application to create checkpoints and to 
 * determine their usage, the name of a check point should be nice and semantic.
 * For instance, if you would like to restrict a page to only a sales manager,
 * then you would define a check point named "MANAGE_SALES".
 *
 * <p>Checkpoints are held by the <code>Role</code> instances they belong to.
 *
 * @see org.obsara.security.Role Role
 */
public class CheckPoint implements Comparable 
{
    /** The id of this checkpoint. */ 
    private String id = null;
    
    /** The name of this checkpoint. */
    private String name;
    
    /** The description of this checkpoint. */
    private String description;
    
    /** The attributes of this checkpoint. */
    private Properties attributes = null;
        
    /**
     * Default constructor.
     */
    public CheckPoint() {}

    
    /**
     * Creates a checkpoint using the specific name and description.
     * 
     * @param name The name of this checkpoint.
     * @param description A description of this checkpoint.
     */
    public CheckPoint(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    
    /**
     * @return The name of this checkpoint.
     */
    public String getName() 
    {
        return name;
    }

    
    /**
     * @return The description of this checkpoint.
     */
    public String getDescription()
    {
        return description;
    }

    
    /**
     * @param name the name for this checkpoint.
     */
    public void setName(String name) 
    {
        this.name = name;
    }

    
    /**
     * @param description The description for this checkpoint.
     */
    public void setDescription(String description) 
    {
        this.description = description;
    }



    /**
     * Get the object ID of this checkpoint.
     * 
     * @return The ID of this checkpoint.
     */
    public String getId() 
    {
        return id;
    }
    
    
    /**
     * Set the object ID of this checkpoint.
     * 
     * @param value The ID this checkpoint is to have.
     */
    public void setId(String value) 
    {
        id = value;
    }


    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        // Equality uses the name only; id, description and attributes are ignored. A Role's set
        // therefore keeps one checkpoint per name. The name must be non-null here.
        if (obj instanceof CheckPoint)
        {
            CheckPoint cp = (CheckPoint)obj;
            return this.name.equals(cp.getName());
        } 
        
        return false;
    }

    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Agrees with equals: equal names give equal hashes, and a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        String result = "CheckPoint {\n id: " + getId() + "\n name: " + 
             getName() + "\n description: " + getDescription() + "\n}";
        
        return result;
    }


    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object obj)
    {
        // An argument that is not a CheckPoint compares as 0, the same as an equal one.
        int result = 0;
        
        if (obj instanceof CheckPoint)
        {
            CheckPoint cp = (CheckPoint) obj;
            // Case-sensitive String order, so "MANAGE_SALES" sorts before "manage_sales" ('M' is
            // 77, 'm' is 109).
            result = this.name.compareTo(cp.getName());
        }
        
        return result;
    }



    /**
     * Get the attributes of this checkpoint.
     * @return the attributes
     */
    public Properties getAttributes() {
        // Returns null until the first setAttribute. Otherwise it returns the live map, so changes
        // to it affect this checkpoint.
        return attributes;
    }




    /**
     * Set a attribute to this checkpoint.
     * @param name the attribute name
     * @param value the attribute value to set
     */
    public void setAttribute(String name, String value) {
        // Attributes are created lazily on the first set.
        if (attributes == null) attributes = new Properties();
        attributes.setProperty(name, value);
    }


    /**
     * get the attribute value of this checkpoint by name.
     * @param name - attribute name.
     * @return attribute value
     */
    public String getAttribute(String name) {
        if (attributes == null) return null;
        return attributes.getProperty(name);
    }
    
    
    /**
     * remove the attribute value from this checkpoint.
     * @param name - attribute name.
     */
    public void removeAttribute(String name) {
        // Removing from a checkpoint with no attributes does nothing.
        if (attributes != null) attributes.remove(name);
    }
    
    
}
