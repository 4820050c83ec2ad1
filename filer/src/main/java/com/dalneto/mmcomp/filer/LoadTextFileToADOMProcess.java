/*
 * Loads a text file into an ADOM, one "item" node per accepted line. prepare runs first: it checks
 * the licence and reads the configuration, fixing the type and separator for the whole run. For
 * each record, processRecord resolves the file name, encoding, column mapping, ADOM name and
 * scope, finds or creates the ADOM and calls loadFile. loadFile reads the file line by line; each
 * line is split into fields, stored in the request variable pool through the mapping, tested
 * against the optional precondition, and turned into an item by addItem, which numbers items from
 * the ADOM's incr counter.
 */
package com.dalneto.mmcomp.filer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.cache.VariablePool;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.MScriptException;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.StringParser;

public class LoadTextFileToADOMProcess extends org.obsara.process.Process{
    private ConfigParameter fileParam;
    private ConfigParameter typeParam;
    private ConfigParameter sepParam;
    private ConfigParameter mapParam;
    private ConfigParameter precondParam;
    private ConfigParameter fieldsParam;
    private ConfigParameter adomParam;
    private ConfigParameter scopeParam;
    private ConfigParameter encParam;
    
    /**
     * Type '2' selects fixed-width lines; any other value keeps the configured separator.
     */
    private char typeCode;
    private String separator;
    private String fieldsToLoad;
    
    public void prepare() throws ProcessException {
        try {
            // The licence check comes before anything else, so without a licence no parameter is
            // read and the failure reaches the caller as a ProcessException.
            if (!Filer.checkLicence(request))
                throw new FilerExtraException("NO_LICENCE_AVAILABLE", new String[]{"mor.Filer.Extra"}, null);
            if (logger.LEVEL1)
                logger.print("Process started for step " + callDef.getStepCaption() + " ...");
            fileParam = processConfig.getParameter("file");
            typeParam = processConfig.getParameter("type");
            sepParam  = processConfig.getParameter("sep");
            mapParam  = processConfig.getParameter("map");
            precondParam = processConfig.getParameter("precond");
            fieldsParam = processConfig.getParameter("fields");
            adomParam = processConfig.getParameter("adom");
            scopeParam = processConfig.getParameter("scope");
            encParam = processConfig.getParameter("enc");

            // Type and separator are resolved once here; with type '2' the separator is cleared,
            // which makes splitLine return the whole line and setVariables cut columns by
            // position.
            typeCode = typeParam.resolve(request).charValue('1');
            separator = sepParam.resolve(request).stringValue("");
            // fieldsToLoad is kept unresolved; addItem resolves it for each line when it contains
            // '@', so it can use the variables set for that line.
            fieldsToLoad = fieldsParam.stringValue();
            
            if (typeCode == '2')
                separator = "";
            
            if (logger.LEVEL1) {
                logger.print (
                    "Process Parameters : -" +
                    "\n File Name        : " + fileParam +
                    "\n File Encoding    : " + encParam +
                    "\n Fields           : " + typeParam +
                    "\n Seperator        : " + sepParam +
                    "\n Mappings         : " + mapParam +
                    "\n Precondition     : " + precondParam +
                    "\n Fields to Load   : " + fieldsParam +
                    "\n ADOM Name        : " + adomParam +
                    "\n ADOM Scope       : " + scopeParam
                );
            }
        } catch (ConfigParameterException e){
            throw new ProcessException(e);
        } catch (FilerExtraException e){
            throw new ProcessException(e);
        }
    }
    
    public void processRecord(ProcessRecord prd) throws ProcessException {
        String fileName, enc, mapDef, adomName;
        char scope;
        try {
            // These parameters are resolved for every record, so they may differ between records;
            // the encoding defaults to iso-8859-1 and the scope to '2' (session).
            fileName = fileParam.resolve(request).stringValue();
            enc = encParam.resolve(request).stringValue("iso-8859-1");
            mapDef = mapParam.resolve(request).stringValue("");
            adomName = adomParam.resolve(request).stringValue();
            scope = scopeParam.resolve(request).charValue('2');
        } catch (ConfigParameterException e) {
            throw new ProcessException(e);
        }
        
        if (fileParam.hasMScript() && logger.LEVEL2)
            logger.print("File Name (after resolving) : " + fileName);
        if (mapParam.hasMScript() && logger.LEVEL2)
            logger.print("Column Mappings (after resolving) : " + mapDef);
        if (adomParam.hasMScript() && logger.LEVEL2)
            logger.print("ADOM Name (after resolving) : " + adomName);

        ADOM adom = getAdom(adomName, scope);
        
        File file = request.getRealFile(fileName);
        if (logger.LEVEL2)
            logger.print("Absolute Input File Name : " + file.getAbsolutePath());

        loadFile (prd, file, enc, separator, mapDef, fieldsToLoad, adom);
    }

    /**
     * Scope '1' is the request ADOM, '2' the session and '3' the application. A new ADOM gets its
     * incr counter set to "0"; an existing one keeps its counter, so ids continue from earlier
     * loads.
     */
    private ADOM getAdom (String adomName, char scope){
        ADOM adom = null;
        if (scope == '1')
            adom = request.getRequestADOM(adomName);    
        else if (scope == '2')
            adom = request.getSessionADOM(adomName);    
        else if (scope == '3')
            adom = request.getApplicationADOM(adomName);    
            
        if (adom == null){
            if (logger.LEVEL2)
                logger.print("ADOM " + adomName + " not found. Creating new... ");
            if (scope == '1')
                adom = request.newRequestADOM(adomName);
            else if (scope == '2')
                adom = request.newSessionADOM(adomName);
            else if (scope == '3')
                adom = request.newApplicationADOM(adomName);
            adom.setNodeValue("incr", "0");
        } else
            if (logger.LEVEL2)
                logger.print("ADOM already exists.");
        return adom;
    }
        
    /**
     * With an empty separator the whole line is the single field. Otherwise only the first
     * character of seperator splits the line, and an item longer than two characters that is
     * wrapped in quotes loses them, with each doubled quote turned into one: the item "a""b" with
     * its outer quotes gives a"b. An item of exactly two quotes is kept as it is.
     */
    private String [] splitLine(String line, String seperator){
        if (seperator.length() == 0){
            String result[] = new String[1];
            result[0] = new String(line);
            return result;
        } else {
            StringParser parser = new StringParser(line, seperator.charAt(0));
            LinkedList li = new LinkedList();
            while(parser.hasMore()){
                String cItm = parser.nextItem();
                if (cItm.length() > 2 && cItm.startsWith("\"") && cItm.endsWith("\""))
                    cItm = cItm.substring(1, cItm.length() - 1).replaceAll("\"\"", "\"");
                li.addLast(cItm);
            }
            String result[] = new String[li.size()];
            li.toArray(result);
            return result;
        }
    }
    
    /**
     * For each mapping, a positive end means a fixed-width column: characters of line[0] from
     * start up to end, cut short at the line's end, or empty when start is past it. With line
     * "ABCDEFG", start 2 and end 5 give "CDE", end 10 gives "CDEFG", and start 9 gives "". An end
     * of zero or less makes start a field index into line, with an empty value when that field is
     * missing.
     */
    private void setVariables(VariablePool vpool, FieldMapX f, String line[] ) throws ProcessException{
        String name;
        String value;
        int from, to;
        for (int i = 0; i < f.names.length; i++){
            name = f.names[i];
            from = f.starts[i];
            to = f.ends[i];
            if (to > 0) {
                value = "";
                String sline = line[0];
                if (from < sline.length()){
                    if (to > sline.length())
                        value = sline.substring((from));
                    else
                        value = sline.substring((from), to);
                }
                vpool.put(name, value);
                if (logger.LEVEL3)
                    logger.print("Varpool variable " + padLabel(name) + ":" +  value); 
            } else {
                value = "";
                if (from < line.length){
                    value = line[from];
                }
                vpool.put(name, value);
                if (logger.LEVEL3)
                    logger.print("Varpool variable " + padLabel(name) + ":" +  value); 
            }
        }
    }

    /**
     * Parses fields as definitions separated by ';' or newlines, each name=value, skipping blank
     * ones. The text is cut at the first '=', so a value may itself contain '='. The name must be
     * a symbol to MScriptResolver and the value goes through MScriptResolver.getConstant; each
     * failure throws a ProcessException whose cause carries INVALID_FIELD_DETAILS with the whole
     * definition text.
     */
    private void addItem (ProcessRecord prd, ADOM adom, String fields) 
        throws MScriptException, ProcessException{
        ADOMNode rnode = new ADOMNode("item");
        adom.addNode(rnode);
        String fieldsA = fields;
        if (fieldsA.indexOf('@') > -1){
            fieldsA = resolve(fieldsA);
            if (logger.LEVEL3)
                logger.print("ADOM Fields (after resolving) : \n" + fieldsA);
        }
        StringParser parser = new StringParser(fieldsA.replace('\n', ';'), ';');
        while (!parser.eos()){
            String def = parser.nextItem().trim();
            if (def.length() == 0)
                continue;
            String field, value;
            int eqPos;
            String result = null;
            eqPos = def.indexOf('=');
            if (eqPos == -1){
                ProcessException e = new ProcessException(this, "INVALID_FIELD_DETAILS", 
                    new String[] {fieldsA}, null);
                if (logger.LEVEL1)
                    logger.print("Exception occured. Message: INVALID_FIELD_ASSIGNMENT");
                throw new ProcessException(this, "INVALID_FIELD_ASSIGNMENT", 
                    new String[] {def, fieldsA}, e);
            } else {
                field = def.substring(0, eqPos).trim();
                value = def.substring(eqPos + 1).trim();
            }
            if (!MScriptResolver.isSymbol(field)){
                if (logger.LEVEL1)
                    logger.print("Exception occured. Message: INVALID_FIELD_NAME");
                ProcessException e = new ProcessException (this, "INVALID_FIELD_DETAILS", 
                    new String[] {fieldsA}, null);
                throw new ProcessException(this, "INVALID_FIELD_NAME", 
                    new String[] {field, def}, e);
            } try {
                result = MScriptResolver.getConstant(value);
            } catch (Exception e){
                if (logger.LEVEL1)
                    logger.print("Exception occured. Message: INVALID_FIELD_VALUE");
                ProcessException pe = new ProcessException(this, "INVALID_FIELD_DETAILS", 
                    new String[] {fieldsA}, null);
                throw new ProcessException(this, "INVALID_FIELD_VALUE", new String[] {field, def}, pe);
            }
            if (logger.LEVEL3)
                logger.print(padLabel(field)+ " : " + result);
            rnode.setNodeValue(field, result);
        }
        // The item id comes from the ADOM's incr counter: "0" becomes 1 and the item gets id "1".
        // A missing or non-numeric counter leaves incr at 0, so that item gets id "0" and the
        // counter restarts from "0".
        int incr = 0;
        try {
            incr = Integer.parseInt(adom.getNodeValue("incr"));
            incr ++;
        } catch (Exception e){
        }
        adom.setNodeValue("incr", "" + incr);
        rnode.addAttribute("id", "" + incr);
    }
    
    /**
     * Pads a name with spaces to exactly 20 characters for aligned log lines, and cuts longer
     * names to 20.
     */
    private String padLabel(String name){
        String pd = "                   ";
        return (name + pd).substring(0, 20);
    }
    private void loadFile (
        ProcessRecord prd, 
        File file, 
        String enc, 
        String sep, 
        String mapDef, 
        String fieldsToLoad, 
        ADOM adom
        ) throws ProcessException {
        try {
            // FieldMapX is built from the mapping text and from whether a separator is in use.
            FieldMapX fmap = new FieldMapX(mapDef, sep.length() > 0);
            FileInputStream fin = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader (fin, enc);
            BufferedReader freader = new BufferedReader(reader);
            int ircount = 0;
            VariablePool vpool = request.getVPool();
            String oline = freader.readLine();
            while (oline != null){
                ircount ++;
                // _IRCOUNT holds the 1-based number of the line being read and also counts lines
                // that the precondition rejects.
                vpool.put("_IRCOUNT", ircount + "");
                setVariables(vpool, fmap, splitLine(oline, sep));
                // The precondition is evaluated after setVariables so it can test this line's
                // values; a false result skips the line without adding an item.
                if (!precondParam.isEmpty()){
                    if (!precondParam.expressionValue().evalBool(request.getSymbolResolver())){
                        oline = freader.readLine();
                        continue;
                    }
                }
                addItem(prd, adom, fieldsToLoad);
                oline = freader.readLine();
            }
            freader.close();
            reader.close();
            fin.close();
        } catch (Exception e){
            if (e instanceof ProcessException)
                throw (ProcessException)e;
            else
                throw new ProcessException(e);
        }
    }
    
    /**
     * No work is left after the records, since loadFile closes its own reader.
     */
    public void finalizeProcess() throws ProcessException {
    }
}
