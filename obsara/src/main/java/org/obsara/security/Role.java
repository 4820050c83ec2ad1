/*
 * Models a named role that holds a name-sorted set of CheckPoint objects, lazily created string
 * attributes, and a flag marking it as external. Equality, hashing and ordering all use the name
 * alone, so two roles with the same name are interchangeable in sets and maps. A name must be set
 * before equals, compareTo or insertion into a sorted collection, since those call methods on the
 * name.
 */
package org.obsara.security;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public class Role implements Comparable {

    private String  id = null;
    private String  name;
    private String  description;
    private Properties attributes = null;
    private boolean    external = false;


    /**
     * Ordered by CheckPoint.compareTo, which compares names, so the set holds at most one
     * checkpoint per name.
     */
    private TreeSet checkpoints = null;
    private TreeSet subRoles  = null;

    /**
     * Both sets are created here, which is why the two-argument constructor calls this() first;
     * addCheckPoint would fail on a null set otherwise.
     */
    public Role() { 
        checkpoints = new TreeSet();
        subRoles    = new TreeSet();
    }
    

    /**
     * True if this role resides in an external library
     */
    public void setExternal(boolean value) { this.external = value; }
    
    /**
     * Will return true if this role resides in an external library
     */
    public boolean isExternal() { return external; }
    
    public Role(String name, String description) {
        this();
        this.name = name;
        this.description = description;
    }
    
    /**
     * A checkpoint whose name is already present is not added again, because TreeSet tests
     * membership with compareTo.
     */
    public void addCheckPoint(CheckPoint checkPoint) {
        checkpoints.add(checkPoint);
    }
    
    /**
     * Matches by name, so any CheckPoint carrying the same name removes the stored one.
     */
    public void removeCheckPoint(CheckPoint checkPoint) {
        checkpoints.remove(checkPoint);
    }
    
    /**
     * Returns an empty array rather than null when there are no checkpoints, so callers can loop
     * without a null check; a new array in name order is built on each call.
     */
    public CheckPoint[] getCheckPoints() {
        CheckPoint[] result = new CheckPoint[0];
        
        if (checkpoints.size() > 0) {
            result = new CheckPoint[checkpoints.size()];
            checkpoints.toArray(result);
        }
        return result;
    }
    
    /**
     * Scans the set linearly and stops at the first name match; for example, looking up
     * "MANAGE_SALES" returns true once that checkpoint is reached.
     */
    public boolean hasCheckPoint(String checkPointName) {
        boolean result = false;
        
        Iterator it = checkpoints.iterator();
        
        while (!result && it.hasNext()) {
            CheckPoint cp = (CheckPoint)it.next();
            result = cp.getName().equals(checkPointName);
        }

        return result;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String value) {
        this.id = value;
    }
    
    
    /**
     * Id, description and checkpoints are ignored; only names are compared.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Role) {
            Role r = (Role)obj;
            return r.getName().equals(this.getName());
        }

        return false;
    }

    public int hashCode() {
        return getName() == null ? 0 : getName().hashCode();
    }

    
    public String toString() {
        String result = 
        "Role {\n  id: " + getId() + 
        "\n  name: " + getName() + 
        "\n  description: " + getDescription();
        
        CheckPoint[] checkpoints = getCheckPoints();
        
        for(int i = 0; checkpoints != null && i < checkpoints.length; i++) {
            result += "\n  CheckPoint[" + i + "]: " + checkpoints[i].getName();
        }
        
        result += "\n}";
        
        return result;
    }


    /**
     * Returns 0 for any argument that is not a Role.
     */
    public int compareTo(Object obj) {
        int result = 0;
        
        if (obj instanceof Role) {
            Role r = (Role)obj;
            result = this.getName().compareTo(r.getName());
        }

        return result;
    }
    



    /**
     * @return the attributes of this role
     */
    public Properties getAttributes() {
        return attributes;
    }




    /**
     * Set a attribute to this role.
     * @param name the attribute name
     * @param value the attribute value to set
     */
    public void setAttribute(String name, String value) {
        // The Properties object is created on first use, so getAttributes returns null until an
        // attribute has been set.
        if (attributes == null) attributes = new Properties();
        attributes.setProperty(name, value);
    }


    /**
     * get the attribute value of this role by name.
     * @param name - attribute name.
     * @return attribute value
     */
    public String getAttribute(String name) {
        if (attributes == null) return null;
        return attributes.getProperty(name);
    }
    
    
    /**
     * remove the attribute value from this role.
     * @param name - attribute name.
     */
    public void removeAttribute(String name) {
        if (attributes != null) attributes.remove(name);
    }
    
    
}
