/*
 * Resolves script symbols to string or object values and writes values back, sending each symbol
 * to a store chosen by its source letter: the variable pool, request parameters, page and session
 * variables, ADOM trees, process records or call parameters. Context comes from four stacks (ADOM
 * nodes, process records, call parameter maps and assistant resolvers), which callers push before
 * evaluating and pop afterwards; unprefixed and depth-0 symbols see only the top entries. A pushed
 * assistant is asked first by getValue and getType. getValue and getObjectValue keep the symbols
 * being resolved on recurseStack, so a symbol that leads back to itself throws instead of looping.
 * Unprefixed symbols are searched across the stores in a fixed order, while writes go to one store
 * only.
 */
package org.obsara.evaluator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.adom.ADOMUtils;
import org.obsara.cache.VariablePool;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.CallInstance;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemConfig;
import org.obsara.util.MiscUtils;
import org.obsara.util.XString;

public class MMSymbolResolver implements SymbolResolver
{
    /**
     * These modes set where the current ADOM node sits in the lookup order for unprefixed symbols:
     * FIRST reads it before process fields and variables, LAST reads it only after session
     * variables, and IGNORE, like any other value, leaves it out of unprefixed lookups.
     */
    public static final int ADOM_NODE_PROCESSING_MODE_IGNORE = 0;
    public static final int ADOM_NODE_PROCESSING_MODE_FIRST = 1;
    public static final int ADOM_NODE_PROCESSING_MODE_LAST = 2;

    private ObsaRaRequest request = null;
    /**
     * Stack of ADOM context nodes, created on first push; its top is the node that unprefixed and
     * a: symbols read from and write to.
     */
    private Stack adomNodeStack = null;
    private VariablePool vpool = null;
    /**
     * When true, doubleTheQuotes doubles backslashes as well as single quotes; otherwise it copies
     * backslashes unchanged.
     */
    private boolean doubleBackSlashes = false;
    private int adomNodeProcessingMode = ADOM_NODE_PROCESSING_MODE_FIRST;
    /**
     * When true, _getValue returns q-typed values without doubling their quotes.
     */
    private boolean disableQSpecifier = false;
    /**
     * Value of the special symbol "."; setValue and _getValue use it, while setObjectValue and
     * _getObject use the separate dotObject, so each of the two can be set without changing the
     * other.
     */
    private String dotValue = "";
    private Object dotObject = null;

    /**
     * Debug level per function name, or per "prefix.*" pattern, created on the first
     * setMScriptFunctionDebugLevel call.
     */
    private HashMap debuggedFuncs = null;
    /**
     * Named objects for putObject, getObject and removeObject; symbol resolution never reads this
     * map.
     */
    private HashMap objects = null;
    /**
     * Mirrors the top of precStack and is null when the stack is empty; pushProcessRecord and
     * popProcessRecord keep the two in step.
     */
    private ProcessRecord prec;
    private Stack precStack;
    /**
     * After pushTCall this holds the map as passed in, while the stack holds its resolved copy;
     * after popTCall it holds the copy now on top of the stack, or null.
     */
    private HashMap tcall;
    private Stack tcallStack;
    private Stack recurseStack; // Used to detect circular references.

    /**
     * When set, _maxcc and _maxlcc read and write this instance's completion codes instead of the
     * variable pool.
     */
    private CallInstance processCallInstance = null;
    public boolean bypassRIE = false;

    /**
     * Resolvers that are asked before this one; only the top entry is consulted, and lower ones
     * take effect again once the upper ones are popped.
     */
    private Stack assistantStack = null;

    private HashMap embeddedFuncs = null;
    
    protected boolean clearUISigns = false;

    /**
     * The variable pool is fetched once here and the resolving methods use this reference, whereas
     * getVPool asks the request again on every call.
     */
    public MMSymbolResolver(ObsaRaRequest request)
    {
        this.request = request;
        vpool = request.getVPool();
        recurseStack = new Stack();
    }

    public void setProcessCallInstance(CallInstance ci)
    {
        processCallInstance = ci;
    }

    public CallInstance getProcessCallInstance()
    {
        return processCallInstance;
    }

    /**
     * The key can be an exact function name or a pattern ending in ".*", which
     * getMScriptFunctionDebugLevel uses for every function directly under that prefix.
     */
    public void setMScriptFunctionDebugLevel(String funcName, int level)
    {
        if (debuggedFuncs == null)
            debuggedFuncs = new HashMap();
        debuggedFuncs.put(funcName, new Integer(level));
    }

    /**
     * The exact name is looked up first; if it is missing and contains a dot, the part before the
     * last dot plus ".*" is tried. For example, "lib.util.fmt" falls back to "lib.util.*" but
     * never to "lib.*". With no map or no match the level is 0.
     */
    public int getMScriptFunctionDebugLevel(String funcName)
    {
        if (debuggedFuncs == null)
            return 0;
        Integer level = (Integer) debuggedFuncs.get(funcName);
        if (level == null)
        {
            if (funcName.indexOf('.') > -1)
            {
                funcName = XString.beforeLast(funcName, '.') + ".*";
                level = (Integer) debuggedFuncs.get(funcName);
            }
        }
        if (level == null)
            return 0;
        return level.intValue();
    }

    public void setDisableQSpecifier(boolean value)
    {
        disableQSpecifier = value;
    }

    public boolean getDisableQSpecifier()
    {
        return disableQSpecifier;
    }

    /**
     * Also sets prec, so depth-0 field lookups see the new record at once; each push must be
     * paired with popProcessRecord.
     */
    public void pushProcessRecord(ProcessRecord prec)
    {
        if (precStack == null)
            precStack = new Stack();
        precStack.push(prec);
        this.prec = prec;
    }

    /**
     * Popping an empty or never-created stack only clears prec; otherwise prec becomes the new
     * top, or null when nothing is left.
     */
    public void popProcessRecord()
    {
        if (precStack == null || precStack.isEmpty())
        {
            prec = null;
            return;
        }
        precStack.pop();
        if (precStack.isEmpty())
            prec = null;
        else
            prec = (ProcessRecord) precStack.peek();
    }

    public ProcessRecord peekProcessRecord()
    {
        if (precStack == null || precStack.isEmpty())
            return null;
        return (ProcessRecord) precStack.peek();
    }

    /**
     * Registers an embedded MoreScript function under the given name.
     */
    public void registerEmbeddedFunc(String funcName, MScriptFunction msfunc)
    {
        if (embeddedFuncs == null)
            embeddedFuncs = new HashMap();
        // A second registration under the same name replaces the first.
        embeddedFuncs.put(funcName, msfunc);
    }

    /**
     * Removing a name that was never registered does nothing.
     */
    public void unregisterEmbeddedFunc(String funcName)
    {
        if (embeddedFuncs == null)
            return;
        embeddedFuncs.remove(funcName);
    }

    public MScriptFunction getEmbeddedFunc(String funcName)
    {
        if (embeddedFuncs == null)
            return null;
        return (MScriptFunction) embeddedFuncs.get(funcName);
    }

    /**
     * The pushed resolver is asked before this one until popAssistant removes it.
     */
    public void pushAssistant(SymbolResolver sr)
    {
        if (assistantStack == null)
            assistantStack = new Stack();
        assistantStack.push(sr);
    }

    public void popAssistant()
    {
        if (assistantStack == null || assistantStack.isEmpty())
            return;
        assistantStack.pop();
    }

    public SymbolResolver peekAssistant()
    {
        if (assistantStack == null || assistantStack.isEmpty())
            return null;
        return (SymbolResolver) assistantStack.peek();
    }

    /* Copies the tcall map, resolving its ConfigParameter values; String values are copied as they are.
     */
    private HashMap getResolvedParams(HashMap tcall)
            throws ConfigParameterException
    {
        // A null map gives null, which pushTCall still pushes; getTCallParam skips null levels, so
        // that call level contributes no parameters.
        if (tcall == null)
            return null;
        HashMap copy = new HashMap(tcall.size());
        for (Iterator itr = tcall.entrySet().iterator(); itr.hasNext();)
        {
            Map.Entry entry = (Map.Entry) itr.next();
            String key = (String) entry.getKey();
            Object valueObject = entry.getValue();
            if (valueObject instanceof String)
            {
                copy.put(key, valueObject);
                continue;
            }
            // Each value that is not a String must be a ConfigParameter; the copy stores what it
            // resolves to for the current request.
            ConfigParameter value = (ConfigParameter) valueObject;
            copy.put(key, value.resolve(request));
        }
        return copy;
    }

    /**
     * Pushes the parameters of a call; used for symbols prefixed with c:.
     */
    public void pushTCall(HashMap tcall)
            throws ConfigParameterException
    {
        if (tcallStack == null)
            tcallStack = new Stack();
        // Values are resolved once, here, so deeper-level c: lookups see them as they were at push
        // time. If resolving throws, nothing is pushed and tcall is left as it was.
        tcallStack.push(getResolvedParams(tcall));
        this.tcall = tcall;
    }

    /**
     * Works like popProcessRecord: tcall follows the new top of the stack, or becomes null when
     * the stack is empty.
     */
    public void popTCall()
    {
        if (tcallStack == null || tcallStack.isEmpty())
        {
            tcall = null;
            return;
        }
        tcallStack.pop();
        if (tcallStack.isEmpty())
            tcall = null;
        else
            tcall = (HashMap) tcallStack.peek();
    }

    /**
     * The pushed node becomes the current node for unprefixed and a: symbols until popADOMNode
     * removes it.
     */
    public void pushADOMNode(ADOMNode node)
    {
        if (adomNodeStack == null)
            adomNodeStack = new Stack();
        adomNodeStack.push(node);
    }

    public void popADOMNode()
    {
        if (adomNodeStack == null || adomNodeStack.isEmpty())
            return;
        adomNodeStack.pop();
    }

    public ADOMNode peekADOMNode()
    {
        if (adomNodeStack == null || adomNodeStack.isEmpty())
            return null;
        return (ADOMNode) adomNodeStack.peek();
    }

    /**
     * Values other than FIRST and LAST act like IGNORE in both _getValue and _getObject.
     */
    public void setAdomNodeProcessingMode(int value)
    {
        adomNodeProcessingMode = value;
    }

    public void resetAdomNodeProcessingMode()
    {
        adomNodeProcessingMode = ADOM_NODE_PROCESSING_MODE_FIRST;
    }

    public ObsaRaRequest getRequest()
    {
        return request;
    }

    public VariablePool getVPool()
    {
        return request.getVPool();
    }

    public boolean getBoolValue(String symbol)
            throws EvaluationException
    {
        // Only "true" in any letter case gives true; an empty or any other value gives false.
        return getValue(symbol).equalsIgnoreCase("true");
    }

    /**
     * Parse failures are swallowed, so an empty, unset or non-numeric value such as "abc" gives 0
     * rather than an error.
     */
    public double getNumberValue(String symbol)
            throws EvaluationException
    {
        double result = 0;
        try
        {
            result = Double.parseDouble(getValue(symbol));
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    public String getStringValue(String symbol)
            throws EvaluationException
    {
        return getValue(symbol);
    }

    public int getType(String symbol)
            throws EvaluationException
    {
        // A negative result from the assistant means it has no opinion, and the checks below are
        // used instead.
        SymbolResolver assistant = peekAssistant();
        if (assistant != null)
        {
            int result = assistant.getType(symbol);
            if (result > -1)
                return result;
        }

        if (symbol == null || symbol.trim().equals(""))
            return DT_STRING;

        // Without a process call instance "_maxcc" and "_maxlcc" are not caught by the "_cc" test
        // below, since they end in "xcc" and "lcc", and so get their type from the scope letters.
        if (symbol.equals("_maxcc") && processCallInstance != null)
            return DT_NUMBER;
        if (symbol.equals("_maxlcc") && processCallInstance != null)
            return DT_NUMBER;
        if (symbol.equals("_modified"))
            return DT_BOOL;
        if (symbol.equals("_selected"))
            return DT_BOOL;

        // Names such as "_step1_cc" are completion codes; _getValue reads them from the variable
        // pool with a default of "0".
        if (symbol.startsWith("_") && symbol.endsWith("_cc"))
        {
            return DT_NUMBER;
        }

        // The type is taken from the scope letters before ':'
        String scope = XString.before(symbol, ':', " ").toLowerCase();
        // 'n' is tested before 'b', so a scope holding both letters gives DT_NUMBER.
        if (scope.indexOf('n') > -1)
            return DT_NUMBER;
        if (scope.indexOf('b') > -1)
            return DT_BOOL;

        return DT_STRING;
    }

    public String getValue(String symbol)
            throws EvaluationException
    {
        // A non-null answer from the assistant is returned at once and skips the
        // circular-reference check below.
        SymbolResolver assistant = peekAssistant();
        if (assistant != null)
        {
            String result = assistant.getValue(symbol);
            if (result != null)
                return result;
        }

        // The symbol is still on the stack if resolving it has led back to getValue for the same
        // symbol before the outer call returned.
        if (recurseStack.contains(symbol))
        {
            throw new EvaluationException("MSCRIPT_SYMBOL_CIRCULAR_REFERENCE", new String[] { symbol }, null);
        }

        recurseStack.push(symbol);
        String result;
        try
        {
            result = _getValue(symbol);
        }
        finally
        {
            // Popping in finally keeps recurseStack balanced when _getValue throws, so a failed
            // lookup does not make later lookups of the same symbol report a circular reference.
            recurseStack.pop();
        }

        // Callers never get null from getValue; isNull tells an unset symbol apart from an empty
        // one.
        if (result == null)
            result = "";

        return result;
    }

    /**
     * Unlike getValue, assistants are not consulted and the result can be null.
     */
    public Object getObjectValue(String symbol)
            throws EvaluationException
    {
        if (recurseStack.contains(symbol))
        {
            throw new EvaluationException("MSCRIPT_SYMBOL_CIRCULAR_REFERENCE", new String[] { symbol }, null);
        }

        recurseStack.push(symbol);
        Object result;
        try
        {
            result = _getObject(symbol);
        }
        finally
        {
            recurseStack.pop();
        }

        return result;
    }

    /**
     * Returns true if the value of this symbol would be null.
     */
    public boolean isNull(String symbol)
            throws SymbolResolvingException
    {
        // getValue would turn null into "", so this check would always be false; calling _getValue
        // directly also skips the assistants and the circular-reference guard.
        return _getValue(symbol) == null; // We DON'T call: getValue(symbol)
    }

    /**
     * Special names are handled first: ".", a few underscore names and LANG. Everything else is
     * parsed as a Symbol and routed by its source letter; a letter with no branch here leaves the
     * result null. Other underscore names fall through to that parsing.
     */
    private String _getValue(String symbol)
            throws SymbolResolvingException
    {
        if (symbol.equals("."))
            return dotValue;
        else
        if (symbol.charAt(0) == '_')
        {
            if (symbol.equals("_maxcc"))
            {
                // With a process call instance this is its maximum completion code; without one, a
                // pool variable named "_maxcc" is read, defaulting to "0".
                if (processCallInstance != null)
                    return "" + processCallInstance.getMaxCompletionCode();
                else // Try & find a _maxcc var
                    return vpool.get(symbol, "0");
            }
            else if (symbol.equals("_maxlcc") && processCallInstance != null)
            {
                return "" + processCallInstance.getMaxLevelCompletionCode();
            }
            else if (symbol.endsWith("_cc"))
            {
                // For example, "_build_cc" with no such pool variable gives "0".
                return vpool.get(symbol, "0");
            }

            // Exit page target hooks
            else if (symbol.equals("_nextpage") || symbol.equals("_errorpage") || symbol.equals("_continuepage"))
            {
                return vpool.get(symbol, "");
            }

        }
        else if (symbol.equals("LANG"))
        {
            return request.getLanguage();
        }

        String result = null;
        // A malformed symbol throws with the parser's error key and the symbol as argument.
        Symbol sym = new Symbol(symbol);
        String error = sym.getError();
        if (error != null)
        {
            throw new SymbolResolvingException(error, new String[] { symbol }, null);
        }
        char src = sym.getSTS();
        String symn = sym.getName();
        // ADOM-named symbols are passed on as raw text; getADOMValue does its own path conversion.
        if (sym.isAdomName())
        {
            result = getADOMValue(symbol);
        }
        else if (src == ' ')
        {
            // Unprefixed lookup order: the current ADOM node (mode FIRST only), a process field,
            // the variable pool, call parameters, then request parameters, page and session
            // variables, and last the ADOM node again in mode LAST. Each store is tried only while
            // the result is still null. If iSymbolFirst is true, the request parameter is tried
            // right after call parameters; if false, it is tried after the session variable.
            if (peekADOMNode() == null || adomNodeProcessingMode != ADOM_NODE_PROCESSING_MODE_FIRST
                    || (result = getADOMNodeValue(sym)) == null)
            {
                if (prec == null || (result = getProcessFieldValue(sym)) == null)
                {
                    // Try local scope
                    result = vpool.get(symn);

                    if (result == null)
                    {
                        result = getTCallSymbolValue(sym);
                        if (result == null && (SystemConfig.iSymbolFirst() ? (result = request.getParameter(symn)) == null : true))
                        {
                            result = request.getVars().getPageVar(symn);
                            if (result == null)
                            {
                                result = request.getVars().getSessionVar(symn);
                                // The ternary mirrors the one above: if iSymbolFirst is true the
                                // parameter was already tried, otherwise it is read here, and the
                                // LAST-mode node is used only if the parameter is also null.
                                if (result == null && (SystemConfig.iSymbolFirst() ? true : (result = request.getParameter(symn)) == null)
                                        && peekADOMNode() != null && adomNodeProcessingMode == ADOM_NODE_PROCESSING_MODE_LAST)
                                {
                                    result = getADOMNodeValue(sym);
                                }
                            }
                        }
                    }
                }
            }
        }
        else if (src == 'v')
        {
            result = vpool.get(symn);
        }
        else if (src == 'a')
        {
            // Explicit a: and f: symbols throw when their context is missing, instead of returning
            // null as unprefixed lookups do.
            if (peekADOMNode() == null)
                throw new SymbolResolvingException("MSCRIPT_ERROR_SOURCE_UNAVAILABLE", new String[] { "" + src, symbol }, null);
            result = getADOMNodeValue(sym);
        }
        else if (src == 'f')
        {
            if (prec == null)
                throw new SymbolResolvingException("MSCRIPT_ERROR_SOURCE_UNAVAILABLE", new String[] { "" + src, symbol }, null);
            result = getProcessFieldValue(sym);
        }
        else if (src == 'i')
        {
            result = request.getParameter(symn); // Will be null if not defined (i.e., an unchecked check box.)
        }
        else if (src == 'p')
        {
            result = request.getVars().getPageVar(symn);
        }
        else if (src == 's')
        {
            result = request.getVars().getSessionVar(symn);
        }
        else if (src == 'c')
        {
            // The symbol's depth chooses which pushed call level is read.
            result = getTCallSymbolValue(sym);
        }
        // Quote doubling applies only to the 'q' type specifier and can be switched off with
        // setDisableQSpecifier. A value without a single quote is returned untouched, even if it
        // contains backslashes.
        if (!disableQSpecifier && result != null && sym.getDataType() == 'q' && result.indexOf('\'') > -1)
        { // value contains a single quote --> double them.
            // For example "it's" becomes "it''s"; with setDoubleBackSlashes(true) any backslashes
            // in such a value are doubled too.
            return doubleTheQuotes(result);
        }
        else
            return result;
    }

    /**
     * Returns the object value of the symbol, or null if there is none. Request parameters (i:) and call
     * parameters (c:) have no object values.
     */
    private Object _getObject(String symbol)
            throws SymbolResolvingException
    {
        // Returns dotObject, which is independent of the string dotValue.
        if (symbol.equals("."))
            return dotObject;

        Object result = null;
        Symbol sym = new Symbol(symbol);
        String error = sym.getError();
        if (error != null)
        {
            throw new SymbolResolvingException(error, new String[] { symbol }, null);
        }
        char src = sym.getSTS();
        String symn = sym.getName();
        if (sym.isAdomName())
        {
            result = getADOMObject(symbol);
        }
        else if (src == ' ')
        {
            // Object lookup order for unprefixed symbols: ADOM node in mode FIRST, process field
            // object, pool object, page object, session object, ADOM node in mode LAST. Unlike
            // _getValue there are no underscore or LANG specials, and neither call nor request
            // parameters are searched.
            if (peekADOMNode() != null && adomNodeProcessingMode == ADOM_NODE_PROCESSING_MODE_FIRST)
            {
                result = getItemNodeObject(peekADOMNode(), symn);
                if (result != null)
                    return result;
            }
            if (prec != null)
            {
                result = getProcessFieldObject(sym);
                if (result != null)
                    return result;
            }
            result = vpool.getObject(symn);
            if (result == null)
            {
                result = request.getVars().getPageObject(symn);
                if (result == null)
                {
                    result = request.getVars().getSessionObject(symn);
                    if (result == null && peekADOMNode() != null && adomNodeProcessingMode == ADOM_NODE_PROCESSING_MODE_LAST)
                    {
                        result = getItemNodeObject(peekADOMNode(), symn);
                    }
                }
            }
        }
        else if (src == 'v')
        {
            result = vpool.getObject(symn);
        }
        else if (src == 'a')
        {
            if (peekADOMNode() == null)
                throw new SymbolResolvingException("MSCRIPT_ERROR_SOURCE_UNAVAILABLE", new String[] { "" + src, symbol }, null);
            result = getItemNodeObject(peekADOMNode(), symn);
        }
        else if (src == 'f')
        {
            if (prec == null)
                throw new SymbolResolvingException("MSCRIPT_ERROR_SOURCE_UNAVAILABLE", new String[] { "" + src, symbol }, null);
            result = getProcessFieldObject(sym);
        }
        else if (src == 'i')
        {
            result = null;
        }
        else if (src == 'p')
        {
            result = request.getVars().getPageObject(symn);
        }
        else if (src == 's')
        {
            result = request.getVars().getSessionObject(symn);
        }
        else if (src == 'c')
        {
            result = null;
        }

        return result;
    }

    private void setProcessFieldValue(Symbol sym, String value)
    {
        // If no record exists at the symbol's depth the write is silently dropped.
        ProcessRecord _prec = getProcessRecord(sym);
        if (_prec != null)
            _prec.setField(sym.getName(), value);
    }

    private void setProcessFieldObject(Symbol sym, Object value)
    {
        ProcessRecord _prec = getProcessRecord(sym);
        if (_prec != null)
            _prec.setObject(sym.getName(), value);
    }

    /**
     * Depth 0 and below, including -1, map to the current record. A positive depth counts down
     * from the top: with three records, depth 1 picks index 1, and depth 3 gives index -1 and so
     * null.
     */
    private ProcessRecord getProcessRecord(Symbol sym)
    {
        if (precStack == null || precStack.isEmpty())
            return null;

        ProcessRecord _prec = null;
        if (sym.getDepth() <= 0)
            _prec = prec;
        else
        {
            int idx = precStack.size() - 1 - sym.getDepth();
            if (idx < 0)
                return null;
            _prec = (ProcessRecord) precStack.get(idx);
        }
        return _prec;
    }

    /**
     * Depth 0 reads the current record; -1 searches from the top of the stack down and returns the
     * first non-null field; a positive depth reads exactly that level. prec is non-null here,
     * since the stack is not empty and the push and pop methods keep prec equal to its top.
     */
    private String getProcessFieldValue(Symbol sym)
    {
        if (precStack == null || precStack.isEmpty())
            return null;

        ProcessRecord _prec = null;
        if (sym.getDepth() == 0)
            return prec.getField(sym.getName(), null);
        else if (sym.getDepth() == -1) // any: param
        {
            for (int idx = precStack.size() - 1; idx >= 0; idx--)
            {
                _prec = (ProcessRecord) precStack.get(idx);
                String val = _prec.getField(sym.getName(), null);
                if (val != null)
                    return val;
            }
            return null;
        }
        int idx = precStack.size() - 1 - sym.getDepth();
        if (idx < 0)
            return null;
        _prec = (ProcessRecord) precStack.get(idx);
        return _prec.getField(sym.getName(), null);
    }

    /**
     * Same depth rules as getProcessFieldValue, applied to field objects.
     */
    private Object getProcessFieldObject(Symbol sym)
    {
        if (precStack == null || precStack.isEmpty())
            return null;

        ProcessRecord _prec = null;
        if (sym.getDepth() == 0)
            return prec.getObject(sym.getName());
        else if (sym.getDepth() == -1) // any: param
        {
            for (int idx = precStack.size() - 1; idx >= 0; idx--)
            {
                _prec = (ProcessRecord) precStack.get(idx);
                Object val = _prec.getObject(sym.getName());
                if (val != null)
                    return val;
            }
            return null;
        }
        int idx = precStack.size() - 1 - sym.getDepth();
        if (idx < 0)
            return null;
        _prec = (ProcessRecord) precStack.get(idx);
        return _prec.getObject(sym.getName());
    }

    /**
     * Strings are returned as they are; a ConfigParameter is resolved on each lookup and its
     * ConfigParameterException rethrown as a SymbolResolvingException; any other type gives null.
     */
    private String getTCallSymbolValue(Symbol sym)
            throws SymbolResolvingException
    {
        Object o = getTCallParam(sym);
        if (o == null)
            return null;
        if (o instanceof String)
            return (String) o;
        if (o instanceof ConfigParameter)
        {
            ConfigParameter p = (ConfigParameter) o;
            try
            {
                return p.resolve(request).stringValue(null);
            }
            catch (ConfigParameterException ex)
            {
                throw new SymbolResolvingException(ex);
            }
        }
        return null;
    }

    /**
     * Depth 0 reads the tcall field, which after pushTCall is the map as passed in, so its values
     * may still be ConfigParameter objects that getTCallSymbolValue resolves. Depth -1 searches
     * the stored copies from the top down and skips null levels; a positive depth reads that one
     * level.
     */
    private Object getTCallParam(Symbol sym)
    {
        if (tcallStack == null || tcallStack.isEmpty())
            return null;

        if (sym.getDepth() == 0)
            return tcall == null ? null : tcall.get(sym.getName());
        else if (sym.getDepth() == -1) // any: param
        {
            for (int idx = tcallStack.size() - 1; idx >= 0; idx--)
            {
                HashMap map = (HashMap) tcallStack.get(idx);
                if (map != null)
                {
                    Object o = map.get(sym.getName());
                    if (o != null)
                        return o;
                }
            }
            return null;
        }
        int idx = tcallStack.size() - 1 - sym.getDepth();
        if (idx < 0)
            return null;
        HashMap map = (HashMap) tcallStack.get(idx);
        return map == null ? null : map.get(sym.getName());
    }

    /**
     * The first loop looks for the first quote or backslash; if there is none, the same instance
     * is returned without copying. Otherwise the text before it is copied and the rest is escaped:
     * "O'Brien" gives "O''Brien", and with doubleBackSlashes on, "a\b'" gives "a\\b''". The extra
     * 10 characters are only initial buffer room.
     */
    public String doubleTheQuotes(String source)
    {
        if (source == null)
            return null;
        StringBuffer buffer = null;
        int i;
        char c;
        for (i = 0; i < source.length(); i++)
        {
            c = source.charAt(i);
            if (c == '\'' || c == '\\')
            {
                buffer = new StringBuffer(source.length() + 10);
                buffer.append(source.substring(0, i));
                break;
            }
        }
        if (buffer == null)
            return source;
        for (; i < source.length(); i++)
        {
            c = source.charAt(i);
            switch (c)
            {
                case '\'':
                    buffer.append("''");
                    break;
                case '\\':
                    if (doubleBackSlashes)
                        buffer.append("\\\\");
                    else
                        buffer.append(c);
                    break;
                default:
                    buffer.append(c);
            }
        }
        return buffer.toString();
    }

    public void setValue(String symbol, String value)
            throws SymbolResolvingException
    {
        // "." stores into dotValue, which is separate from the object that setObjectValue keeps
        // for ".".
        if (symbol.equals("."))
        {
            dotValue = value;
            return;
        }
        if (symbol.length() > 0 && symbol.charAt(0) == '_')
        {
            // Both names reset the same completion code on the call instance. Without an instance
            // they, like "_x_cc" names, fall through and are written as ordinary symbols.
            if ((symbol.equals("_maxcc") || symbol.equals("_maxlcc")) && processCallInstance != null)
            {
                int maxlcc = XString.create(value).i(0);
                processCallInstance.resetCompletionCode(maxlcc);
                return;
            }
            else if (symbol.equals("_nextpage") || symbol.equals("_errorpage") || symbol.equals("_continuepage"))
            {
                vpool.put(symbol, value);
                return;
            }
        }
        Symbol sym = new Symbol(symbol);
        // Target errors are checked only for non-ADOM symbols; ADOM writes go straight to
        // setADOMValue.
        if (sym.isAdomName())
        {
            setADOMValue(symbol, value);
        }
        else
        {
            String error = sym.getErrorForTargetSymbol();
            if (error != null)
            {
                throw new SymbolResolvingException(error, new String[] { symbol }, null);
            }
            char tar = sym.getSTS();
            String symn = sym.getName();
            // An unprefixed write goes to one store only: the current ADOM node, else the current
            // process record, else the pool. Unlike reads, adomNodeProcessingMode is not
            // consulted, and page and session variables are written only with their prefixes. A
            // target letter with no branch below writes nothing.
            if (tar == ' ')
            {
                if (peekADOMNode() != null)
                {
                    setItemNodeValue(peekADOMNode(), symn, value);
                }
                else if (prec != null)
                {
                    setProcessFieldValue(sym, value);
                }
                else
                {
                    vpool.put(symn, value);
                }
            }
            else if (tar == 'v')
                vpool.put(symn, value);
            else if (tar == 'p')
                request.getVars().setPageVar(symn, value);
            else if (tar == 's')
                request.getVars().setSessionVar(symn, value);
            else if (tar == 'f')
            {
                if (prec == null)
                    throw new SymbolResolvingException("MSCRIPT_ERROR_TARGET_UNAVAILABLE", new String[] { "" + tar, symbol }, null);
                setProcessFieldValue(sym, value);
            }
            else if (tar == 'a')
            {
                if (peekADOMNode() == null)
                    throw new SymbolResolvingException("MSCRIPT_ERROR_TARGET_UNAVAILABLE", new String[] { "" + tar, symbol }, null);

                setItemNodeValue(peekADOMNode(), symn, value);
            }
        }
    }

    public void setObjectValue(String symbol, Object value)
            throws SymbolResolvingException
    {
        if (symbol.equals("."))
        {
            dotObject = value;
            return;
        }
        // Here any symbol containing '/' is treated as an ADOM path, while setValue asks
        // Symbol.isAdomName.
        if (symbol.indexOf('/') > -1)
        {
            setADOMObject(symbol, value);
        }
        else
        {
            Symbol sym = new Symbol(symbol);
            String error = sym.getErrorForTargetSymbol();
            if (error != null)
                throw new SymbolResolvingException(error, new String[] { symbol }, null);

            char tar = sym.getSTS();
            String symn = sym.getName();

            if (tar == ' ')
            {
                if (peekADOMNode() != null)
                {
                    setItemNodeObject(peekADOMNode(), symn, value);
                }
                else if (prec != null)
                {
                    setProcessFieldObject(sym, value);
                }
                else
                {
                    vpool.putObject(symn, value);
                }
            }
            else if (tar == 'v')
                vpool.putObject(symn, value);
            else if (tar == 'p')
                request.getVars().setPageObject(symn, value);
            else if (tar == 's')
                request.getVars().setSessionObject(symn, value);
            else if (tar == 'f')
            {
                if (prec == null)
                    throw new SymbolResolvingException("MSCRIPT_ERROR_TARGET_UNAVAILABLE", new String[] { "" + tar, symbol }, null);
                setProcessFieldObject(sym, value);
            }
            else if (tar == 'a')
            {
                if (peekADOMNode() == null)
                    throw new SymbolResolvingException("MSCRIPT_ERROR_TARGET_UNAVAILABLE", new String[] { "" + tar, symbol }, null);
                setItemNodeObject(peekADOMNode(), symn, value);
            }
        }
    }

    private void setItemNodeValue(ADOMNode item, String sym, String value)
    {
        // A leading '@' names an attribute of the item; the name must be non-empty, because its
        // first character is read.
        if (sym.charAt(0) == '@')
        {
            item.addAttribute(sym.substring(1), value);
        }
        else
        {
            item.setNodeValue(sym, value);
        }
    }

    private void setItemNodeObject(ADOMNode item, String sym, Object value)
    {
        if (sym.charAt(0) == '@')
        {
            // Attributes store the value's text, so a null value with an '@' name fails on
            // toString.
            item.addAttribute(sym.substring(1), value.toString());
        }
        else
        {
            ADOMNode targetNode = item.getNode(sym);
            targetNode.setValue(value);
        }
    }

    private String getItemNodeValue(ADOMNode item, String sym)
    {
        if (sym.charAt(0) == '@')
        {
            return item.getAttribute(sym.substring(1));
        }

        // A child that is not found gives null, which lets the callers' null checks fall through
        // to the next store.
        ADOMNode node = item.findNode(sym);
        if (node != null)
            return node.getValue();
        return null;
    }

    /**
     * Same depth rules as getProcessFieldValue: 0 is the top node, -1 searches from the top down
     * skipping null entries, and a positive depth counts down from the top.
     */
    private String getADOMNodeValue(Symbol sym)
    {
        if (adomNodeStack == null || adomNodeStack.isEmpty())
            return null;

        ADOMNode _node = null;
        if (sym.getDepth() == 0)
            return getItemNodeValue(peekADOMNode(), sym.getName());
        else if (sym.getDepth() == -1) // any: param
        {
            for (int idx = adomNodeStack.size() - 1; idx >= 0; idx--)
            {
                _node = (ADOMNode) adomNodeStack.get(idx);
                if (_node != null)
                {
                    String val = getItemNodeValue(_node, sym.getName());
                    if (val != null)
                        return val;
                }
            }
            return null;
        }
        int idx = adomNodeStack.size() - 1 - sym.getDepth();
        if (idx < 0)
            return null;
        _node = (ADOMNode) adomNodeStack.get(idx);
        return getItemNodeValue(_node, sym.getName());
    }

    private Object getItemNodeObject(ADOMNode item, String sym)
    {
        if (sym.charAt(0) == '@')
        {
            // Attributes come back as Strings even in object lookups.
            return item.getAttribute(sym.substring(1));
        }

        ADOMNode node = item.findNode(sym);
        if (node != null)
            return node.getValueAsObject();
        return null;
    }

    private String getADOMValue(String symbol)
    {
        String result = null;
        // '^' becomes '_' and '.' becomes '/', so "myadom.a.b" is handled as "myadom/a/b".
        symbol = symbol.replace('^', '_').replace('.', '/');
        String nodePath = ADOMUtils.getNodePath(symbol);
        // Without a node path, an existing ADOM yields the non-null marker "[name]" so existence
        // tests succeed; a missing one yields null.
        if (nodePath == null)
            return ADOMUtils.findADOM(request, symbol) == null ? null : ("[" + symbol + "]"); // if ADOM; return a non-null value.

        String adomName = ADOMUtils.getPureADOMName(symbol);
        // "request" and "servertime" are answered from the request info and the clock rather than
        // from a stored ADOM.
        if (adomName.equals("request"))
        {
            return request.getRequestInfo(ADOMUtils.getNodePath(symbol));
        }
        else if (adomName.equals("servertime"))
        {
            return getTimeInfo(ADOMUtils.getNodePath(symbol));
        }
        ADOM adom = ADOMUtils.findADOM(request, symbol);
        if (adom != null)
        {
            ADOMNode node = adom.findNode(nodePath);
            if (node != null)
            {
                result = node.getValue();
            }
        }
        return result;
    }

    private Object getADOMObject(String symbol)
    {
        symbol = symbol.replace('^', '_').replace('.', '/');
        String nodePath = ADOMUtils.getNodePath(symbol);
        // Unlike getADOMValue, a bare ADOM name gives null here, with no marker.
        if (nodePath == null)
            return null;
        String adomName = ADOMUtils.getPureADOMName(symbol);

        if (adomName.equals("request"))
        {
            return request.getRequestInfo(ADOMUtils.getNodePath(symbol));
        }
        else if (adomName.equals("servertime"))
        {
            return getTimeInfo(ADOMUtils.getNodePath(symbol));
        }

        ADOM adom = ADOMUtils.findADOM(request, symbol);
        if (adom != null)
        {
            ADOMNode node = adom.findNode(nodePath);
            if (node != null)
            {
                return node.getValueAsObject();
            }
        }
        return null;
    }

    /**
     * "time" gives the current epoch milliseconds and "zoneoffset" the raw zone offset in
     * milliseconds without daylight saving, e.g. 3600000 for UTC+1. "date" is formatted as
     * yyyy.MM.dd, and "intdate" gives the epoch milliseconds of today's local midnight. Any other
     * name gives "".
     */
    private String getTimeInfo(String sym)
    {
        Calendar cal = GregorianCalendar.getInstance();
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);

        Date dt = cal.getTime();
        if (sym.equals("time"))
            return ("" + dt.getTime());
        else if (sym.equals("timestamp"))
            return MiscUtils.timeStamp();
        else if (sym.equals("zoneoffset"))
            return ("" + zoneOffset);
        else if (sym.equals("date"))
        {
            SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyy.MM.dd");
            return yyyymmdd.format(new Date());
        }
        else if (sym.equals("intdate"))
        {
            Calendar calx = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

            dt = calx.getTime();
            return ("" + dt.getTime());
        }

        return "";
    }

    private void setADOMValue(String symbol, String value)
    {
        if (symbol == null || symbol.length() == 0)
            return;
        // Uses the same '^' and '.' conversion as getADOMValue, so reads and writes address the
        // same path.
        symbol = symbol.replace('^', '_').replace('.', '/');

        ADOM adom = ADOMUtils.findADOM(request, symbol);
        if (adom == null)
        {
            // A missing ADOM is created in the scope its name selects: 'r' for request, 'a' for
            // application, and session for any other letter.
            char scope = ADOMUtils.getADOMScope(symbol);
            String adomKey = ADOMUtils.getPureADOMName(symbol);

            if (scope == 'r')
                adom = request.newRequestADOM(adomKey);
            else if (scope == 'a')
                adom = request.newApplicationADOM(adomKey);
            else
                // session scope
                adom = request.newSessionADOM(adomKey);
        }
        String nodePath = ADOMUtils.getNodePath(symbol);
        // With no node path, a missing ADOM is still created above, but no value is set.
        if (nodePath != null)
        {
            adom.setNodeValue(nodePath, value);
        }
    }

    private void setADOMObject(String symbol, Object value)
    {
        if (symbol == null || symbol.length() == 0)
            return;
        symbol = symbol.replace('^', '_').replace('.', '/');
        ADOM adom = ADOMUtils.findADOM(request, symbol);
        if (adom == null)
        {
            char scope = ADOMUtils.getADOMScope(symbol);
            String adomKey = ADOMUtils.getPureADOMName(symbol);

            if (scope == 'r')
                adom = request.newRequestADOM(adomKey);
            else if (scope == 'a')
                adom = request.newApplicationADOM(adomKey);
            else
                // session scope
                adom = request.newSessionADOM(adomKey);
        }
        String nodePath = ADOMUtils.getNodePath(symbol);
        if (nodePath != null)
        {
            // The node is fetched with getNode, whereas reads use findNode, and its value is set
            // as an object.
            ADOMNode targetNode = adom.getNode(nodePath);
            targetNode.setValue(value);
        }
    }

    public void setDoubleBackSlashes(boolean value)
    {
        doubleBackSlashes = value;
    }

    public boolean doubleTheBackSlashes()
    {
        return doubleBackSlashes;
    }

    /**
     * These named objects are separate from symbol values: _getObject and getObjectValue never
     * read them.
     */
    public void putObject(String name, Object o)
    {
        if (objects == null)
            objects = new HashMap();
        objects.put(name, o);
    }

    public Object getObject(String name)
    {
        if (objects == null)
            return null;
        return objects.get(name);
    }

    public void removeObject(String name)
    {
        if (objects == null)
            return;
        objects.remove(name);
    }

    public static void main(String[] args)
            throws Exception
    {
    }
}
