package org.obsara.page;

import org.obsara.config.ConditionalListItem;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;

/**
 * This class defines one recordset to be loaded from the DataSource defined in the pagedatareq tag.
*/

public class DataRequestNode extends ConditionalListItem{

    private String name;
    /** Name of the data node to be requested */
    public String getName(){return name;}

    /** Flag indicating that value of the node needs to be encrypted */
    private ConfigParameter encrypt=null;

    /** Alternative name for the node */
    private ConfigParameter newName=null;
    /**
     * Resolves the name of the result
     * @param request ObsaRaRequest used to resolve MScripts
     * @throws ConfigParameterException
     * @return String with the alternative name
    */
    public String getNewName(ObsaRaRequest request) throws ConfigParameterException{
        // Null when no newName attribute was given.
        return newName==null?null:newName.resolve(request).stringValue(null);
    }

    /**
     * Resolves encryption key the value of the node
     * @param request ObsaRaRequest used to resolve MScripts
     * @throws ConfigParameterException
     * @return String with the key to be used during the encryption; null if no encryption is necessary
    */
    public String getEncryptionKey(ObsaRaRequest request) throws ConfigParameterException{
        if(encrypt == null) return null;
        String key= encrypt.resolve(request).stringValue(null);
        if(key == null || key.equals("false"))return null;
        // "true" means use the output name as key: newName if set, otherwise the node name.
        if(key.equals("true")){
            key=getNewName(request);
            if(key == null) key=name;
        }
        return key;
    }

    /** Constructor. Creates object of the class by using the passed xml tag. */
    public DataRequestNode(Element elm){
        super(elm);
        name = elm.getAttribute("name");
        String s = elm.getAttribute("newName");
        // Empty attributes leave the parameters null: no rename and no encryption.
        if(s.length() > 0 )newName = new ConfigParameter("newName",s);
        s = elm.getAttribute("encrypt");
        if(s.length() > 0) encrypt = new ConfigParameter("encrypt",s);
    }

    @Override
    public String toString(){
        StringBuffer buf = new StringBuffer();
        buf.append("PageDatarequest [ name: " + name);
        buf.append(", encrypt: " + (encrypt==null?"false":encrypt.stringValue("false")));
        buf.append(", newName: " + (newName==null?"":newName.stringValue("")));
        buf.append(" ]");
        return buf.toString();
    }
}
