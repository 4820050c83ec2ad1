package org.obsara.page;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.obsara.adom.ADOM;
import org.obsara.config.ConditionalList;
import org.obsara.config.ConditionalListIterator;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.util.Base64;

/**
 * This class extends the class Page by providing functionality for the currently running page.
 * @see PageInfo
 * @see Page
*/
public class CurrentPage extends Page {

    // holds the defined page path separator
    private char pagePathSeparator = ' ';

    /** Constructor.
     * @param request Currently running request.
     * @param pageName Name of the page taken from the request.
     */
    public CurrentPage(ObsaRaRequest request, String pageName)
    throws PageGenerationException {
        super( request );
        // A missing name falls back to the "pg" parameter; if that is also missing, pageName stays
        // null and the replace below fails.
        if(pageName==null) pageName = request.getParameter("pg");

        // Check if we are using a defined page path separator other
        // than the typical '/'.
        // This should always be in _pgsep.
        String s= request.getPlainParameter("_pgsep");
        // Only the first character of _pgsep is used; a space as separator means the default '/',
        // so nothing is replaced.
        if( s!=null )
            pagePathSeparator= s.charAt(0);
        if( pagePathSeparator!=' ' )
            pageName= pageName.replace( pagePathSeparator, '/' );

        parsePageName(pageName);
        arrangeWithLocation();
    }

    /*
     * A page name that is not absolute is interpreted relative to the location
     * given in the "loc" request parameter, or relative to the root directory
     * if no location is given.
    */
    private void arrangeWithLocation() {

        if( PageName.startsWith("/") )
            return;
        String location= request.getParameter("loc","");
        if( location.length()>0 )
        {
            location= location.replace('\\','/');
            if( pagePathSeparator!=' ' )
               location= location.replace( pagePathSeparator, '/' );
            // The location is normalised to a leading and a trailing slash, so "a\b" with page "p"
            // gives "/a/b/p".
            if( location.charAt(0)!='/' )
                location= "/"+ location;
            if( !location.endsWith("/") )
                location= location +"/";
            PageName= location + PageName;
        }
        else
            PageName= "/"+ PageName;
    }

    /**
      * Returns the CommandDefinition configuration object of the command
      * requested in this request.
      * Returns null if the command is not defined otherwise.
      * @return CommandDefinition object of the requested command or null
      * @see org.obsara.page.CommandDefinition
      * @throws PageGenerationException
     */
    public CommandDefinition getCurrentCommandDefinition() throws PageGenerationException{
        return getCommandDefinition(getCommandName());
    }

    /**
     * Returns the CommandDefinition configuration object of the given command,
     * or the definition named "*" if there is no definition with that name.
     * @param command
     * @see org.obsara.page.CommandDefinition
     * @return CommandDefinition object of the requested command or null
     * @throws PageGenerationException
    */
    public CommandDefinition getCommandDefinition(String command) throws PageGenerationException{
        if( command==null ) return null;
        ConditionalList clist = pageInfo.getPageConfig().getCommandDefinitions();
        if(clist == null) return null;
        try{
            ConditionalListIterator cli = clist.iterator(request);
            CommandDefinition def=null;
            while(cli.hasMore()){
                CommandDefinition cdef = (CommandDefinition) cli.next();
                if(command.equals(cdef.getName())) return cdef;
                // The last "*" definition is kept as a fallback; an exact name match returns at
                // once.
                if(cdef.getName().equals("*")) def= cdef;
            }
            if(def != null) return def;
            return null;
        }catch(Exception e){
            throw new PageGenerationException(e);
        }
    }

    /**  Check if the current page has any command definitions.
      *
      * @return boolean
      */
    public boolean hasCommandDefinitions() throws PageGenerationException{
        return pageInfo.getPageConfig().getCommandDefinitions() != null;
    }

    private Boolean hasPostCommandDefinition= null;

    /**  Check if the current page has any commands which use the POST method.
      *
      * @return boolean
      */
    public boolean hasPostCommandDefinition() throws PageGenerationException{
        if( hasPostCommandDefinition==null )
        {
            // The lock does not cover the null check, and the field is set to false before the
            // scan, so a thread outside the lock can read false before true is found.
            synchronized( this )
            {
                hasPostCommandDefinition= new Boolean( false );
                ConditionalList clist= pageInfo.getPageConfig().getCommandDefinitions();
                if( clist!=null )
                {
                    ArrayList list = clist.getList();
                    for( int i=0;i<list.size();i++ )
                    {
                        CommandDefinition cdef = (CommandDefinition) list.get(i);
                        // A method that is not set is treated as GET.
                        String m= cdef.method.stringValue(CommandDefinition.METHOD_GET);
                        if( m.equals(CommandDefinition.METHOD_POST)
                        ||  m.equals(CommandDefinition.METHOD_GET_OR_POST) )
                        {
                            hasPostCommandDefinition= new Boolean( true );
                            break;
                        }
                    }
                }
            }
        }
        return hasPostCommandDefinition.booleanValue();
    }

    /** Inserts a new next page to be processed after this page.
     * @param pageName name of the page to be added to next
     */
    public void insertNextPage(String pageName){
        if(pageName == null || pageName.length() ==0){
            return;
        }
        if(NextPageName.length() == 0){
            NextPageName = pageName;
        }else
        NextPageName = pageName + "," + NextPageName;
    }

    public void pushSelfName(){
        // Puts the current page at the front of the next-page list.
        if(NextPageName.length()==0) NextPageName=PageName;else NextPageName =PageName +","+NextPageName;
    }
    /**
     * Stores the next page and, for GET requests, the encoded current url
     * in the "nextpage" request ADOM.
    */
    public void flushNextPage(){
        ADOM adom = request.newRequestADOM("nextpage");
        adom.setNodeValue("page",NextPageName);
        if(request.getMethod().equalsIgnoreCase("GET")){
            // Assumes the request is a ObsaRaServletRequest.
            HttpServletRequest req = ((ObsaRaServletRequest)request).getHttpServletRequest();
            String url = req.getRequestURL()+"?"+req.getQueryString();
            // The URL is Base64 encoded with the platform default charset and marked with a
            // leading "!".
            url ="!"+Base64.encode(url.getBytes());
            adom.setNodeValue("thisUrl",url);
        }
    }

}
