package org.obsara.servlet;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMManager;
import org.obsara.adom.ADOMNode;
import org.obsara.cache.VariablePool;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.MScriptException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.evaluator.Vars;
import org.obsara.exception.ExceptionUtils;
import org.obsara.exception.ObsaRaException;
import org.obsara.page.PageGenerationException;
import org.obsara.process.ProcessRecord;
import org.obsara.resource.Resource;
import org.obsara.resource.ResourceException;
import org.obsara.util.JdbcConnection;
import org.obsara.util.XString;

/**
 * Base class of ObsaRa requests.
 */
public abstract class ObsaRaRequest {

    protected boolean requestResponded = false;

    // Related objects

    /** Symbol resolver to use with this request. */
    protected MMSymbolResolver mmsr = null;

    /**
     * The Vars object used in this request to keep name-value pairs of global
     * variables with default values and data values.
     */
    protected Vars vars = null;

    /**
     * The variable pool associated with this request and implemented a secondary <i>name - value</i>
     * variable pool.
     */
    protected VariablePool vpool = null;

    /** Language in which resource messages (and coupled data) will be shown. */
    protected String lang = null;

    /** ObsaRaResponse associated with this request. */
    protected ObsaRaResponse mmresponse = null;

    // Possession

    /** The session in which this request works. */
    protected ObsaRaSession mmsession = null;

    // Forced datasources

    /** A list of transient datasource definitions forced to include in the next response. */
    private Hashtable forcedDatasources = null;

    /** A map storing all created stacks. */
    private HashMap stacks = null;

    protected HttpServletRequest httpRequest = null;
    protected HttpSession httpSession = null;
    protected HttpServletResponse servletResponse = null;

    protected static final String CURRENT_LANGUAGE = "obsara.current.user.language";

    public void setResponded(boolean value) {
        this.requestResponded = value;
    }

    public boolean getResponded() {
        return requestResponded;
    }

    public abstract String getConfigurationScope();

    /**
     * Returns the request method.
     */
    public abstract String getMethod();

    /**
     * Returns the symbol resolver of this request, creating it if it does not
     * exist yet.
     */
    public MMSymbolResolver getSymbolResolver() {
        if (mmsr == null) {
            mmsr = new MMSymbolResolver(this);
        }
        return mmsr;
    }

    /**
     * Adjusts the global variables to the given page.
     */
    public void adjustVarsToPage(String pageName) {
        getVars().adjustToPage(pageName, this);
    }

    /**
     * Ensures an Vars object exists.
     */
    public Vars getVars() {
        if (vars == null) {
            vars = new Vars(this);
        }

        return vars;
    }

    /**
     * Returns the variable pool belongs to this request. If one is not created
     * creates a new empty variable pool.
     */
    public VariablePool getVPool() {
        if (vpool == null) {
            vpool = new VariablePool();
            vpool.put("LANG", getLanguage());
            vpool.put("ULANG", getLanguage().toUpperCase());
        }

        return vpool;
    }

    /**
     * Returns the language of this request.
     * 
     * @return Language code.
     */
    public abstract String getLanguage();

    /**
     * Returns the formatted resource text.
     * 
     * @param resid Resource id.
     * @param args Resource text passed objects.
     * @return Formatted text.
     */
    public String getResourceText(String resid, String[] args)
            throws ResourceException {
        return new Resource(resid, args, "obsara").format(getLanguage());
    }

    /**
     * Returns the formatted resource text.
     * 
     * @param resid Resource id.
     * @param args Resource text passed objects.
     * @return Formatted text.
     */
    public String getResourceText(String resid, String[] args, String bundle)
            throws ResourceException {
        return new Resource(resid, args, bundle).format(getLanguage());
    }

    /**
     * @param unitName Fully qualified java class name of the unit if exists.
     * @return The message node.
     */
    public ADOMNode createMessage(String unitName, String messageId,
            String[] arguments, Object details) {
        Exception exception = null;
        String detailsStr = null;
        if (details instanceof Exception) {
            exception = (Exception) details;
        } else if (details instanceof String) {
            detailsStr = (String) details;
        }

        if (messageId == null || messageId.length() == 0) {
            messageId = "Error!";
        }

        String resbundName = "obsara";
        // For a fully qualified unit name such as "com.acme.Unit", the bundle becomes the text
        // before the first '.', here "com", and the ADOM "com_messages"; with no unit the bundle
        // is "obsara".
        if (unitName != null) {
            resbundName = XString.before(unitName, '.');
        }

        String adomname = resbundName + "_messages";
        ADOM adom = getRequestADOM(adomname);
        // The message ADOM for a bundle is created, registered and forced into the page only once
        // per request; later messages for the same bundle are appended to the existing ADOM.
        if (adom == null) {
            registerMessageAdom(adomname);
            adom = newRequestADOM(adomname);
            adom.setResBundleName(resbundName);
            includeInPageXML(adomname, resbundName, adom);
        }

        ADOMNode messageNode = new ADOMNode("message");
        adom.addNode(messageNode);
        messageNode.addAttribute("id", messageId);

        String messageText = "";
        if (messageId != null && messageId.length() > 0) {
            messageText = new Resource(messageId, arguments, resbundName).toString();
        }

        messageNode.setNodeValue("unitname", unitName);
        messageNode.setNodeValue("text", messageText);

        // Exception details take the stack trace; string details are used only when no exception
        // was given, and any other object type leaves no details node.
        if (exception != null) {
            messageNode.setNodeValue("details", ExceptionUtils.getStackTrace(exception));
            // The SQL error code and state are taken either from a ObsaRaException's wrapped
            // SQLException or from a direct SQLException.
            SQLException se = null;
            if (exception instanceof ObsaRaException) {
                ObsaRaException e = (ObsaRaException) exception;
                se = e.getOriginalSQLException();
            } else if (exception instanceof SQLException) {
                se = (SQLException) exception;
            }

            if (se != null) {
                // Add additional nodes:
                messageNode.setNodeValue("jdbc-error-code", se.getErrorCode() + "");
                messageNode.setNodeValue("jdbc-sql-state", XString.safe(se.getSQLState()));

                // And variables:
                getVPool().put("JDBC_ERROR_CODE", se.getErrorCode() + "");
                getVPool().put("JDBC_SQL_STATE", XString.safe(se.getSQLState()));
            }
        } else if (details != null) {
            messageNode.setNodeValue("details", detailsStr);
        }

        return messageNode;
    }

    /**
     * @return The message node.
     */
    public ADOMNode createMessage(Exception exception) {
        // A ObsaRaException carries its own resource bundle name and arguments, which then act
        // as the unit name and message arguments.
        if (exception instanceof ObsaRaException) {
            ObsaRaException e = (ObsaRaException) exception;
            return createMessage(e.getResBundleName(), e.getMessage(), e.getArguments(), e);
        }

        // Other exceptions use their message as the resource id under the default "obsara"
        // bundle; a null message becomes "Error!".
        return createMessage(null, exception.getMessage(), null, exception);
    }

    /**
     * Records the name of a message ADOM in the comma separated list kept as
     * a request attribute.
     */
    private void registerMessageAdom(String adomName) {
        String adomNames = (String) getAttribute("obsara.message.adom.names");
        if (adomNames == null) {
            adomNames = new String(adomName);
        } else {
            adomNames += ',' + adomName;
        }
        setAttribute("obsara.message.adom.names", adomNames);
    }

    /**
     * Adds an additional data source in the source section of the responding
     * page xml output.
     * 
     * @param dsname Name of the datasource. If the same name is used again with
     *        the same resource bundle, it overwrites the same datasource.
     * @param resBundleName Name of the resource bundle that data belongs to.
     * @param adom Data source object.
     */
    public void includeInPageXML(String dsname, String resBundleName, ADOM adom) {
        if (forcedDatasources == null) {
            forcedDatasources = new Hashtable();
        }
        // The key joins the datasource name and bundle with '=', so "x" with bundle "a" and "x"
        // with bundle "b" are kept apart, while reusing both replaces the earlier ADOM.
        forcedDatasources.put(dsname + '=' + resBundleName, adom);
    }

    /**
     * @return The forced datasources which will be added to the output XML page
     *         source.
     */
    public Hashtable getForcedDatasources() {
        return forcedDatasources;
    }

    // Resolve operations

    /**
     * Resolves all the @xxxx format references in a string.
     * 
     * @param text String that incudes references.
     * @return Resolved string.
     */
    public String resolve(String text)
            throws MScriptException {

        // Text shorter than 4 characters or without '@' is returned unchanged without building a
        // resolver; null is returned as null.
        if (text != null
                && text.length() >= 4
                && text.indexOf('@') != -1) {

            MScriptResolver r = new MScriptResolver(text, getSymbolResolver());
            return r.resolve();

        } else {

            return text;

        }
    }

    // **************************************************************
    // *                                                            *
    // * Operations which are defined for both batch and http mode. *
    // *                                                            *
    // **************************************************************

    /**
     * Interface for retrieving parameter values from the request. All values
     * returned matches the exact value as is entered.
     * 
     * @param name Name of the parameter, string.
     * @return the parameter value.
     */
    public abstract String getPlainParameter(String name);

    /**
     * Interface for retrieving parameter values from the request. All values
     * returned matches the exact value as is entered.
     * 
     * @param name Name of the parameter, string.
     * @param defaultValue Default value string as a parameter.
     * @return the parameter value.
     */
    public abstract String getPlainParameter(String name, String defaultValue);

    /**
     * Interface for retrieving parameter values from the request. These values
     * are stripped: leading spaces and tailing spaces are deleted.
     * 
     * @param name Name of the parameter, string.
     * @return the parameter value.
     */
    public abstract String getParameter(String name);

    /**
     * Interface for retrieving parameter values from the request. These values
     * are stripped: leading spaces and tailing spaces are deleted.
     * 
     * @param name Name of the parameter, string.
     * @param defaultValue Default value string as a parameter.
     * @return the parameter value.
     */
    public abstract String getParameter(String name, String defaultValue);

    /**
     * Returns the parameter as an integer. If an error occurs then it returns
     * the default value.
     * 
     * @param parmName Name of the parameter, string.
     * @param defValue Default value integer as a parameter.
     * @return the parameter value.
     */
    public int getParameterAsInt(String parmName, int defValue) {
        // A missing parameter reaches parseInt as null, which throws NumberFormatException, so the
        // default is returned.
        int result = defValue;
        String resultStr = getParameter(parmName);

        try {
            result = Integer.parseInt(resultStr);
        } catch (NumberFormatException nfe) {
        }

        return result;
    }

    /**
     * Returns the parameter as a double. If an error occurs then it returns the
     * default value.
     * 
     * @param parmName Name of the parameter, string.
     * @param defValue Default value double as a parameter.
     * @return the parameter value.
     */
    public double getParameterAsDouble(String parmName, double defValue) {
        double result = defValue;
        String resultStr = getParameter(parmName);

        // Double.parseDouble throws NullPointerException on null rather than
        // NumberFormatException, hence both are caught for a missing parameter.
        try {
            result = Double.parseDouble(resultStr);
        } catch (NumberFormatException | NullPointerException nfe) {
        }

        return result;
    }

    /**
     * Returns the parameter as a boolean value. If the parameter is missing then
     * it returns the default value.
     * 
     * @param prmname Name of the parameter, string.
     * @param defVal Default value boolean as a parameter.
     * @return the parameter value.
     */
    public boolean getParameterAsBoolean(String prmname, boolean defVal) {
        boolean result = defVal;
        String resultStr = getParameter(prmname);

        // Any present value other than "true" (case-insensitive) yields false, not the default.
        if (resultStr != null) {
            result = Boolean.valueOf(resultStr).booleanValue();
        }

        return result;
    }

    /**
     * Returns the parameter names in the request.
     * 
     * @return the enumeration for the parameter names.
     */
    public abstract Enumeration getParameterNames();

    /**
     * Methods that sets http response no cache parameters.
     */
    public abstract void setNoCache();

    /**
     * Returns the parameter values for a given parameter name.
     * 
     * @param name A parameter name.
     * @return The values associated with the parameter name.
     */
    public abstract String[] getParameterValues(String name);

    /**
     * Returns the request information for the given name.
     */
    public abstract String getRequestInfo(String name);

    /**
     * @return The response object of the request.
     */
    public ObsaRaResponse getMMResponse() {
        return mmresponse;
    }

    /**
     * Builds a response from the given page.
     */
    public abstract void buildResponse(String pageName) throws ResponseBuildingException;

    /**
     * Builds an error response from the given page.
     */
    public abstract void buildErrorResponse(String pageName) throws ResponseBuildingException;

    /**
     * The request is in error response building state.
     */
    public abstract void buildingErrorResponse();

    /**
     * Generates a page within this request.
     */
    public void generatePage(String pageName) throws PageGenerationException {
        try {
            buildResponse(pageName);
        } catch (ResponseBuildingException ex) {
            throw new PageGenerationException(ex);
        }
    }

    /**
     * Generates the default error page using the default error page definitions
     */
    public void generateDefaultErrorPage() throws PageGenerationException {
        try {
            buildErrorResponse(null);
        } catch (ResponseBuildingException ex) {
            throw new PageGenerationException(ex);
        }
    }

    // ********************//
    // Session Operations. //
    // ********************//

    /**
     * Returns the ObsaRaSession associated with this request.
     */
    public ObsaRaSession getMMSession() {
        return mmsession;
    }

    /**
     * @return The session associated with this request.
     */
    public HttpSession getSession() {
        return httpSession;
    }

    public HttpServletResponse getResponse() {
        return servletResponse;
    }

    // *******************//
    // Context Operations. //
    // *******************//

    /**
     * Returns the context of this servlet.
     */
    public ServletContext getContext() {
        return SystemContext.servletContext();
    }

    public abstract String getContextPath();

    /**
     * Returns the real path of the given parameter within this servlet context.
     */
    public String getRealPath(String str) {
        return SystemContext.servletContext().getRealPath(str);
    }

    /**
     * Returns a relative path of a file path according to the servlet context
     * real path. Note that if the file not agree with the servlet context real
     * path then the full path will be returned as result.
     * 
     * @param file File object to convert.
     * @return Relative path of the given path for this application.
     */
    public String getRelativePath(File file) {
        String path = SystemContext.servletContext().getRealPath("/");
        String s = file.getAbsolutePath();

        // The context real path usually ends with a separator, so the remainder has no leading
        // separator; a file outside the context keeps its absolute path.
        if (s.startsWith(path)) {
            return s.substring(path.length());
        }

        return s;
    }

    /**
     * @return Application path of the obsaRa webapp context.
     */
    public abstract String getApplicationPath();

    // ***********************//
    // Attribute Operations. //
    // ***********************//

    /**
     * Sets an attribute.
     * 
     * @param name Attribute name.
     * @param value The object to assign.
     */
    public abstract void setAttribute(String name, Object value);

    /**
     * Gets the attribute of this attribute name. If not could be found returns
     * null. If found the given object is returned.
     * 
     * @param name The name string of the attribute.
     * @return The attribute object or null.
     */
    public abstract Object getAttribute(String name);

    /**
     * Removes an attribute by the given name.
     * 
     * @param name Name of the attribute that needs to be removed.
     */
    public abstract void removeAttribute(String name);

    // **************//
    // Cookie Ops. //
    // **************//

    /**
     * Sets a cookie to the user.
     * 
     * @param name Name of the cookie.
     * @param value Value of the cookie.
     * @param lifetime Lifetime of the cookie.
     */
    public abstract void setCookieValue(String name, String value, int lifetime);

    /**
     * Returns the value of a cookie.
     * 
     * @param name Name of the cookie.
     * @return Value of the cookie; null if there is no such cookie.
     */
    public abstract String getCookieValue(String name);

    /**
     * Returns the real file from the file path, relative to the application root.
     */
    public File getRealFile(String fileName) {
        return getRealFile(fileName, "/");
    }

    /**
     * Returns the real file from the file path by using the given path as a base path to retrieve the real.
     */
    public File getRealFile(String fileName, String path) {
        // Delegate responsibility immediately if it is an absolute path.
        if (fileName.startsWith("/") || fileName.startsWith("\\")) {

            return new File(fileName);

        } else if (fileName.length() > 2 && fileName.charAt(1) == ':') {

            if ("/\\".indexOf(fileName.charAt(2)) > -1) {
                return new File(fileName);
            }

            // v:... or f:...
            if (fileName.charAt(0) == 'v') {

                return (File) getVPool().getObject(fileName.substring(2));
            } else if (fileName.charAt(0) == 'f') {

                return (File) getSymbolResolver().peekProcessRecord()
                        .getObject(fileName.substring(2));
            }
        }

        // If a relative path is given:
        return new File(SystemContext.servletContext().getRealPath(path), fileName);
    }

    /**
     * Returns the real file to create from the file path.
     */
    public File getOutputFile(String fileName, String type) {
        // Delegate responsibility immediately if it is an absolute path.
        if (fileName.startsWith("/") || fileName.startsWith("\\")) {

            return new File(fileName);

        } else if (fileName.length() > 2 && fileName.charAt(1) == ':') {

            if ("/\\".indexOf(fileName.charAt(2)) > -1) {
                return new File(fileName);
            } else if (fileName.charAt(0) == 'f') {

                String sym = fileName.substring(2);
                // The argument 600 is passed unchanged to the temp file manager for every symbolic
                // output file.
                File file = SystemContext.getTempFileManager().getTempFile(600);

                ProcessRecord prec = getSymbolResolver().peekProcessRecord();
                if (prec != null) {
                    prec.setObject(sym, file);
                    prec.setField(sym, type);
                } else {
                    SystemContext.logger()
                            .print("getOutputFile-Error: No process record is available at the moment.");
                }

                return file;

            } else if (fileName.charAt(0) == 'v') {

                String sym = fileName.substring(2);
                File file = SystemContext.getTempFileManager().getTempFile(600);

                VariablePool vp = getVPool();
                vp.put(sym, type);
                vp.putObject(sym, file);

                return file;
            }
        }

        // If a relative path is given:
        File file = new File(SystemContext.servletContext().getRealPath("/"), fileName);
        // Parent directories are created so that writing the returned file does not fail on a
        // missing folder.
        file.getParentFile().mkdirs(); // Creates the directories if needed.
        return file;
    }

    // ***********************//
    // Request Scope ADOMS. //
    // ***********************//

    /**
     * Creates an ADOM for this request environment.
     * 
     * @param name Name of the newly created ADOM.
     * @return The newly created ADOM object.
     */
    public ADOM newRequestADOM(String name) {
        return ADOMManager.newRequestADOM(this, name);
    }

    // **********************//
    // Session Scope ADOMS. //
    // **********************//

    /**
     * Creates an ADOM for this user web session.
     * 
     * @param name Name of the newly created ADOM.
     * @return The newly created ADOM object.
     */
    public ADOM newSessionADOM(String name) {
        return ADOMManager.newSessionADOM(getMMSession(), name);
    }

    // ********************//
    // Application Scope ADOMS. //
    // ********************//

    /**
     * Creates an ADOM for this webapplication.
     * 
     * @param name Name of the newly created ADOM.
     * @return The newly created ADOM object.
     */
    public ADOM newApplicationADOM(String name) {
        return ADOMManager.newApplicationADOM(SystemContext.servletContext(), name);
    }

    /**
     * Returns the ADOM for the given name from the request scope.
     * 
     * @param name Name of the ADOM object to search.
     * @return An ADOM for the given name.
     */
    public ADOM getRequestADOM(String name) {
        return ADOMManager.getRequestADOM(this, name);
    }

    /**
     * Returns the ADOM for the given name from the session scope.
     * 
     * @param name Name of the ADOM object to search.
     * @return An ADOM for the given name.
     */
    public ADOM getSessionADOM(String name) {
        return ADOMManager.getSessionADOM(getMMSession(), name);
    }

    /**
     * Returns the ADOM for the given name from the application scope.
     * 
     * @param name Name of the ADOM object to search.
     * @return An ADOM for the given name.
     */
    public ADOM getApplicationADOM(String name) {
        return ADOMManager.getApplicationADOM(SystemContext.servletContext(), name);
    }

    /**
     * Removes the ADOM with the given id from the request scope.
     */
    public void removeRequestADOM(String name) {
        ADOMManager.removeRequestADOM(this, name);
    }

    /**
     * Removes the ADOM with the given id from the session scope.
     */
    public void removeSessionADOM(String name) {
        ADOMManager.removeSessionADOM(getMMSession(), name);
    }

    /**
     * Removes the ADOM with the given id from the application scope.
     */
    public void removeApplicationADOM(String name) {
        ADOMManager.removeApplicationADOM(SystemContext.servletContext(), name);
    }

    // ******************************************//
    // Foolproofness operations for connections. //
    // ******************************************//

    private ArrayList closables = null;

    /**
     * Registers an object to be closed when the closables of this request are
     * processed.
     */
    public void registerClosable(Closable object) {
        if (closables == null) {
            closables = new ArrayList();
        }
        closables.add(object);
    }

    /**
     * Releases the JDBC connections of this request and closes the registered
     * closables.
     */
    public void processClosables()
            throws Exception {
        // 1- Releases the connections.
        JdbcConnection.releaseRequestConnections(this);

        // 2- Processes post close actions:

        Exception exx = null;
        // Every closable is attempted even if an earlier one fails; each failure is logged and
        // only the last exception is rethrown after the loop.
        if (closables != null) {
            for (int i = 0; i < closables.size(); i++) {
                Closable o = (Closable) closables.get(i);
                try {
                    o.doClose();
                } catch (Exception ex) {
                    SystemContext.logger().printex("Error at request.closeConnections() ...", ex);
                    exx = ex;
                }
            }
        }

        if (exx != null) {
            throw exx;
        }
    }

    // ******************************************//
    // Stack operations. //
    // ******************************************//

    /**
     * @param stackName The stack name to receive the object.
     * @param o The object itself.
     */
    public void push(String stackName, Object o) {
        if (stacks == null) {
            stacks = new HashMap();
        }

        Stack stack = (Stack) stacks.get(stackName);
        if (stack == null) {
            stack = new Stack();
            stacks.put(stackName, stack);
        }

        stack.push(o);
    }

    /**
     * @return The top element of the stack.
     */
    public Object peek(String stackName) {
        if (stacks == null) {
            return null;
        }

        Stack stack = (Stack) stacks.get(stackName);
        if (stack == null || stack.isEmpty()) {
            return null;
        }

        return stack.peek();
    }

    /**
     * Pops an element from a stack.
     */
    public void pop(String stackName) {
        if (stacks == null) {
            return;
        }

        Stack stack = (Stack) stacks.get(stackName);
        if (stack == null || stack.isEmpty()) {
            return;
        }

        stack.pop();
    }

    /**
     * @return A stack by the given name. If the stack doesn't exist in the
     *         obsara request environment then it returns null.
     */
    public Stack getStack(String stackName) {
        if (stacks == null) {
            return null;
        }

        return (Stack) stacks.get(stackName);
    }

}
