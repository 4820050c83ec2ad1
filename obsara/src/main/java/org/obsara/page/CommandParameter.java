package org.obsara.page;

import org.obsara.config.ConditionalListItem;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.config.ConfigurationException;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;

/**
 * Class with the configuration items defined for a command's parameter.
 * A parameter is described by a child element of the command's element.
 * @see CommandDefinition
*/
public class CommandParameter extends ConditionalListItem {

    /** name of the parameter */
    private String name;

    /** Flag indicating that the parameter is mandatory */
    private ConfigParameter mandatory = null;

    /** Flag indicating that a parameter must not be passed with a blank value */
    private ConfigParameter nonBlank = null;

    /** Flag or key indicating that the value of the parameter is encrypted */
    private ConfigParameter encrypted = null;

    /** Flag indicating that the parameter is not allowed to be passed to the command */
    private ConfigParameter notAllowed = null;

    /** Scope of the parameter: p - page, s - session, otherwise no scope*/
    private ConfigParameter scope = null;

    /** Initial value of the parameter. If not passed within request.*/
    private ConfigParameter initialValue = null;

    protected String name(){return name;}
    protected boolean mandatory(ObsaRaRequest request) throws ConfigParameterException{
        return mandatory == null ? false : mandatory.resolve(request).booleanValue(false);
    }

    protected boolean nonBlank(ObsaRaRequest request) throws ConfigParameterException{
        return nonBlank == null ? false : nonBlank.resolve(request).booleanValue(false);
    }
    protected boolean encrypted(ObsaRaRequest request) throws ConfigParameterException{
        // Any non-null value other than "false" counts as encrypted, so a key string also enables
        // it.
        if( encrypted==null ) return false;
        String key= encrypted.resolve(request).stringValue(null);
        return key!=null && !key.equals("false");
    }
    protected String encrkey(ObsaRaRequest request) throws ConfigParameterException{
        if( encrypted==null ) return null;
        String key= encrypted.resolve(request).stringValue(null);
        if( key==null || key.equals("false") ) return null;
        // "true" uses the parameter name as key; any other value is itself the key.
        return key.equals("true") ? this.name : key;
    }
    protected boolean notAllowed(ObsaRaRequest request) throws ConfigParameterException{
        return notAllowed == null ? false : notAllowed.resolve(request).booleanValue(false);
    }
    protected char scope(ObsaRaRequest request) throws ConfigParameterException{
        // A blank space means no scope, so nothing is stored.
        return scope == null ? ' ' : scope.resolve(request).charValue(' ');
    }
    protected String initialValue(ObsaRaRequest request) throws ConfigParameterException{
        // A missing attribute still gives an initialValue parameter, whose value here comes from
        // stringValue("").
        return initialValue == null ? null : initialValue.resolve(request).stringValue("");
    }

    protected CommandParameter(Element elm) throws ConfigurationException{
        super(elm);
        name = elm.getAttribute("name");

        String s= elm.getAttribute("scope");
        // Empty attributes leave the parameter null, which the accessors read as false or no
        // scope.
        if( s.length()>0 )
            scope= new ConfigParameter("scope", s);

        s= elm.getAttribute("mandatory");
        if( s.length()>0 )
            mandatory= new ConfigParameter("mandatory", s);

        s= elm.getAttribute("nonBlank");
        if( s.length()>0 )
            nonBlank= new ConfigParameter("nonBlank", s);

        s= elm.getAttribute("encrypted");
        if( s.length()>0 )
            encrypted= new ConfigParameter("encrypted", s);

        s= elm.getAttribute("notAllowed");
        if( s.length()>0 )
            notAllowed= new ConfigParameter("notAllowed", s);

        s= elm.getAttribute("initialValue");
        // Created even when the attribute is empty, unlike the others above.
        initialValue= new ConfigParameter("initialValue", s);
    }

    @Override
    public String toString()
    {
        StringBuffer buf= new StringBuffer();
        buf.append("CommandParameter [ name: "+ name );
        buf.append(", mandatory: "+ (mandatory==null ? "false" : mandatory.stringValue("false") ));
        buf.append(", nonBlank: "+ (nonBlank==null ? "false" : nonBlank.stringValue("false") ));
        buf.append(", encrypted: "+ (encrypted==null ? "false" : encrypted.stringValue("false") ));
        buf.append(", notAllowed: "+ (notAllowed==null ? "false" : notAllowed.stringValue("false") ));
        buf.append(", scope: "+ (scope==null ? " " : scope.stringValue(" ")));
        buf.append(", initialValue: "+ (initialValue==null ? "null" : initialValue.stringValue("")));
        buf.append(" ]");
        return buf.toString();
    }

}
