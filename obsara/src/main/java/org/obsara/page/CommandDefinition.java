package org.obsara.page;

import java.util.LinkedList;

import org.obsara.config.ConditionalList;
import org.obsara.config.ConditionalListItem;
import org.obsara.config.ConditionalListIterator;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigurationException;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class with the configuration items defined for a command.
 * A command is described by an XML element whose child elements are its parameters.
*/
public class CommandDefinition extends ConditionalListItem {

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST= "POST";
    public static final String METHOD_GET_OR_POST = "GET_OR_POST";

    /** name of the command */
    private String name;
    /** Object with list of params for the command */
    private ConditionalList params = null;

    /** 
     * Indicates if any page vars should be deleted.  
     * An asterisk '*', "true" or "all" means delete all.
    */
    public ConfigParameter clearPageVars = null;

    /** 
     * Indicates if any session vars should be deleted.  
     * An asterisk '*', "true" or "all" means delete all.
    */
    public ConfigParameter clearSessionVars = null;

    /**
     * Indicates the method of the command : GET (default), POST or GET_OR_POST
    */
    public ConfigParameter method = null;

    /** Constructor. Creates object of the class by using the passed xml tag.*/
    protected CommandDefinition(Element elm)
    throws ConfigurationException{
        // The XML attributes become ConfigParameters; getAttribute returns an empty string for a
        // missing attribute, so these parameters are never null.
        super(elm);
        name = elm.getAttribute("name");
        clearPageVars = new ConfigParameter("clearPageVars",elm.getAttribute("clearPageVars"));
        clearSessionVars= new ConfigParameter("clearSessionVars",elm.getAttribute("clearSessionVars"));
        method= new ConfigParameter("method",elm.getAttribute("method"));

        NodeList nlist = elm.getChildNodes();
        for( int i=0; i<nlist.getLength(); i++)
        {
            Node node= nlist.item(i);
            // Only element children count as parameters, so text and comments between them are
            // ignored; params stays null when there are none.
            if(node.getNodeType()!=Node.ELEMENT_NODE) continue;
            if(params==null) params = new ConditionalList();
            params.add( new CommandParameter((Element)nlist.item(i)) );
        }
    }

    /** Returns the name of the command */
    public String getName(){return name;}

    /** 
     * Creates and returns an array of ParmToEncrypt objects with parameters
     * for the current command, which are marked for encryption.
     * @param request Current active ObsaRaRequest
     * @throws Exception
     * @see ParmToEncrypt
    */
    public ParmToEncrypt[] getNodesToEncrypt(ObsaRaRequest request) throws Exception{
        // An empty array rather than null, so callers can always loop over the result.
        if(params == null) return new ParmToEncrypt[0];
        LinkedList ll = new LinkedList();
        ConditionalListIterator itr = params.iterator(request);
        while(itr.hasMore()){
            CommandParameter param = (CommandParameter) itr.next();
            if(param.encrypted(request)){
            // The key is the parameter name when encrypted is "true", otherwise the given key.
            ll.addLast(new ParmToEncrypt(param.name(),param.encrkey(request)));
        }
        }
        ParmToEncrypt[] result = new ParmToEncrypt[ll.size()];
        ll.toArray(result);
        return result;
    }

    public ConditionalList getParams() { return params;}
    
    /**
     * Retrieves parameters related to the current request which must be passed
     * to the command.  Checks that mandatory parameters are provided, and that
     * notAllowed parameters are not provided.  An exception is thrown otherwise.
     * Parameters that pass the checks are set as page or session variables,
     * according to their defined scope.
     * @param request An instance of a ObsaRaRequest.
     * @throws PageGenerationException if any mandatory fields are not provided,
     *    if any not-allowed fields are provided, or for other errors
    */
    protected void checkRequestParameters( ObsaRaRequest request )
    throws PageGenerationException {
        
        try {

        // Check if we need to automatically clear any variables.
        // We do this before setting new values.
        String value= null;

        // An empty value means nothing is cleared, but it is not "false", so deletePageVar("") is
        // still called.
        value= clearPageVars.resolve( request ).stringValue("");
        // "*", "true" or "all" in any case except "*" clear all; any other value except "false" is
        // taken as one variable name.
        if( value.equals("*") || value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "all" ) )
            request.getVars().removeAllPageVars();
        else if( !value.equalsIgnoreCase("false") )
            request.getVars().deletePageVar( value );

        value= clearSessionVars.resolve( request ).stringValue("");
        if( value.equals("*") || value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "all" ) )
            request.getVars().removeAllSessionVars();
        else if( !value.equalsIgnoreCase("false") )
            request.getVars().deleteSessionVar( value );

        if( params!=null )
        {
            ConditionalListIterator cli= params.iterator(request);
            while( cli.hasMore() )
            {
                CommandParameter prm= (CommandParameter)cli.next();
                String val= request.getPlainParameter(prm.name(),null);

                // The checks run in this order, so one parameter that breaks several rules reports
                // the first only: not allowed, mandatory, then blank.
                if( prm.notAllowed( request ) && val!=null )
                    throw new PageGenerationException( "REQUEST_PARAMETER_NOT_ALLOWED", new String[]{prm.name()}, null );
                if( prm.mandatory( request ) && val==null )
                    throw new PageGenerationException( "MANDATORY_REQUEST_PARAMETER_MISSING", new String[]{prm.name()}, null );
                if( prm.nonBlank( request ) && (val==null||val.length()==0) )
                    throw new PageGenerationException( "REQUEST_PARAMETER_IS_BLANK", new String[]{prm.name()}, null );

                /* If we encounter a DECRYPTION ERROR, throw an error so the programmer can also
                 * check this when accepting parameters on the same page.
                */
                if( prm.encrypted( request ) && val!=null )
                {
                    // Presence is tested on the plain value, but an encrypted parameter's stored
                    // value is the decrypted one.
                    val= request.getParameter(prm.name());
                    if( val.equals("DECRYPT_ERROR!") )
                        throw new PageGenerationException( "REQUEST_PARAMETER_CANNOT_BE_DECRYPTED", new String[]{prm.name()}, null );
                }

                // A missing parameter takes its initial value, which may still be null.
                if( val==null )
                    val= prm.initialValue( request );

                // Any scope other than 'p' or 's' stores nothing, although the checks above still
                // apply.
                switch( prm.scope( request ))
                {
                    case 'p':
                        request.getVars().setPageVar( prm.name(), val );
                        break;
                    case 's':
                        request.getVars().setSessionVar( prm.name(), val );
                        break;
                }
            }
        }

        }catch(Exception e){
            // Every failure, including the PageGenerationExceptions above, is wrapped again in a
            // new PageGenerationException.
            throw new PageGenerationException(e);
        }
    }


}
