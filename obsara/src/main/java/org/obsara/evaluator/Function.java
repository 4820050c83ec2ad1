/*
 * Represents one script function call, parsed lazily from text such as 'pos(a, b)' into a name, an
 * optional result-type prefix and parameter Expressions. evaluate dispatches the name to a
 * built-in in Funcs, or else to customFunc, which tries an embedded function from the resolver,
 * then a class found through MScriptFunctionManager configuration. Exceptions such as IOException
 * or ConfigurationException are wrapped in EvaluationException, and an 'n' or 'b' prefix converts
 * the result to Double or Boolean.
 */
package org.obsara.evaluator;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.obsara.config.ConfigurationException;
import org.obsara.log.LoggerException;
import org.obsara.page.PageGenerationException;
import org.obsara.resource.ResourceException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class Function implements Evaluable {
 private String name = null;
 private Expression[] params;
 private String text;
 /**
  * Result type taken from the name prefix: 'n' for Double, 'b' for Boolean, ' ' for no conversion.
  */
 private char dt = ' ';
 /**
  * True once name and params are set, either by the second constructor or by parse.
  */
 private boolean parsed = false;

 public Function(String text) {
  this.text = text;
 }

 public Function(String name, Expression[] params) {
  this.name = name;
  this.params = params;
  parsed = true;
 }
 
 public Object evaluate(SymbolResolver sr) throws EvaluationException {
  Object result = null;
  MMSymbolResolver mmsr = null;
  boolean clearUISigns = false;
  try {
   parse();

   // With an MMSymbolResolver, its clearUISigns flag is saved locally and set to false, so calls
   // made during this evaluation see it cleared.
   if (sr instanceof MMSymbolResolver) {
    mmsr = (MMSymbolResolver)sr;
    clearUISigns = mmsr.clearUISigns;
    mmsr.clearUISigns = false;    
   }

   // Built-in names are checked in order and the first match wins; an unmatched name falls through
   // to customFunc.
   if (name.equals("")) {
    result = Funcs.vof(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.sstr(params, sr);
   }
   else if (name.equals("set")) {
    result = Funcs.set(params, sr);
   }
   else if (name.equals("trim")) {
    result = Funcs.trim(params, sr);
   }
   else if (name.equals("not")) {
    result = Funcs.not(params, sr);
   }
   else if (name.equals("pos")) {
    result = Funcs.pos(params, sr);
   }
   else if (name.equals("lpos")) {
    result = Funcs.lpos(params, sr);
   }
   else if (name.equals("len")) {
    result = Funcs.len(params, sr);
   }
   else if (name.equals("ismodified")) {
    result = Funcs.ismodified(params, sr);
   }
   else if (name.equals("sstra")) {
    result = Funcs.sstra(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.sstrb(params, sr);
   }
   else if (name.equals("max")) {
    result = Funcs.max(params, sr);
   }
   else if (name.equals("min")) {
    result = Funcs.min(params, sr);
   }
   else if (name.equals("repl")) {
    result = Funcs.repl(params, sr);
   }
   else if (name.equals("triml")) {
    result = Funcs.triml(params, sr);
   }
   else if (name.equals("trimr")) {
    result = Funcs.trimr(params, sr);
   }
   else if (name.equals("encr")) {
    result = Funcs.encr(params, sr);
   }
   else if (name.equals("decr")) {
    result = Funcs.decr(params, sr);
   }
   else if (name.equals("isnull")) {
    result = Funcs.isnull(params, sr);
   }
   else if (name.equals("isnum")) {
    result = Funcs.isnum(params, sr);
   }
   else if (name.equals("num")) {
    result = Funcs.num(params, sr);
   }
   else if (name.equals("round")) {
    result = Funcs.round(params, sr);
   }
   else if (name.equals("bool")) {
    result = Funcs.bool(params, sr);
   }
   else if (name.equals("exists")) {
    result = Funcs.exists(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.rsstr(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.acc(params, sr);
   }
   else if (name.equals("lcase")) {
    result = Funcs.lcase(params, sr);
   }
   else if (name.equals("ucase")) {
    result = Funcs.ucase(params, sr);
   }
   else if (name.equals("accfa")) {
    result = Funcs.accfa(params, sr);
   }
   else if (name.equals("accfs")) {
    result = Funcs.accfs(params, sr);
   }
   else if (name.equals("sstral")) {
    result = Funcs.sstral(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.sstrbl(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.swi(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.ewi(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.nl(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.chr(params, sr);
   }
   else if (name.equals("chrcode")) {
    result = Funcs.chrcode(params, sr);
   }
   else if (name.equals("echo")) {
    result = Funcs.echo(params, sr);
   }
   else if (name.equals("filepath")) {
    result = Funcs.filepath(params, sr);
   }
   else if (name.equals("res")) {
    result = Funcs.res(params, sr);
   }
   else if (name.equals("del")) {
    result = Funcs.del(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.dq(params, sr);
   }
   else if (name.equals("now")) {
    result = Funcs.now(params, sr);
   }
   else if (name.equals("push")) {
    result = Funcs.push(params, sr);
   }
   else if (name.equals("peek")) {
    result = Funcs.peek(params, sr);
   }
   else if (name.equals("pop")) {
    result = Funcs.pop(params, sr);
   }
   else if (name.equals("incrdate")) {
    result = Funcs.incrdate(params, sr);
   }
   else if (name.equals("parsedate")) {
    result = Funcs.parsedate(params, sr);
   }
   else if (name.equals("fmtdate")) {
    result = Funcs.fmtdate(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.fmtnum(params, sr);
   }
   else if (name.equals("parsenum")) {
    result = Funcs.parsenum(params, sr);
   }
   else if (name.equals("shellexec")) {
    result = Funcs.shellexec(params, sr);
   }
   else if (name.equals("msg")) {
    result = Funcs.msg(params, sr);
   }
   else if (name.equals("escape")) {
    result = Funcs.escape(params, sr);
   }
   else if (name.equals("dspaging")) {
    result = Funcs.dspaging(params, sr);
   }
   else if (name.equals("setnp")) {
    result = Funcs.setnextpage(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.getnextpage(params, sr);
   }
   else if (name.equals("")) {
    result = Funcs.vov(params, sr);
   }
   else if (name.equals("cdata")) {
    result = Funcs.cdata(params, sr);
   }
   else if (name.equals("vore")) {
    result = Funcs.vore(params, sr);
   }
   else if (name.equals("sysparam")) {
    result = Funcs.sysparam(params, sr);
   }
   else if (name.equals("cfgparam")) {
    result = Funcs.cfgparam(params, sr);
   }
   else if (name.equals("resolve")) {
    result = Funcs.resolve(params, sr);
   }
   else if (name.equals("eval")) {
    result = Funcs.eval(params, sr);
   }
   else if (name.equals("debug")) {
    result = Funcs.debug(params, sr);
   }
   else if (name.equals("parsexml")) {
    result = Funcs.parsexml(params, sr);
   }
   else if (name.equals("xpath")) {
    result = Funcs.xpath(params, sr);
   }
   else {
    // Names not matched above, including dotted names, are resolved as embedded or configured
    // functions.
    result = customFunc(name, params, sr);
   }
  }
  catch (RemoveInstructionException ex) {
   // The exception propagates when the resolver's bypassRIE is set; otherwise this call yields an
   // empty string as its result.
   if (((MMSymbolResolver)sr).bypassRIE) {
    throw ex;
   }
   result = "";
  }
  catch (ConfigurationException ex) {
   throw new EvaluationException(ex);
  }
  catch (ResourceException ex) {
   throw new EvaluationException(ex);
  }
  catch (MScriptException ex) {
   throw new EvaluationException(ex);
  }
  catch (IOException ex) {
   throw new EvaluationException(ex);
  }
  catch (ParseException ex) {
   throw new EvaluationException(ex);
  }
  catch (InterruptedException ex) {
   throw new EvaluationException(ex);
  }
  catch (PageGenerationException ex) {
   throw new EvaluationException(ex);
  }
  catch (ClassCastException cce) {
   // A wrong argument type inside a built-in shows up as ClassCastException and is reported with
   // the function name as the message parameter.
   throw new EvaluationException("MSCRIPT_ERROR_INVALID_PARAMETER_TYPE", new String[] {name}, cce);
  }
  finally {
   if (mmsr != null && clearUISigns && result != null && result.equals("")) {
    result = "";
   }
  }
  // Conversion follows the finally block; with 'n' a String result '3' becomes Double 3.0, and
  // with 'b' any text other than 'true' (any case) becomes false.
  if (dt == 'n') {
   if (result instanceof Double) {
    return result;
   }
   return new Double(result.toString());
  }
  else if (dt == 'b') {
   if (result instanceof Boolean) {
    return result;
   }
   return new Boolean(result.toString());
  }
  return result;
 }

 /**
  * Scans the text before ':' for type letters: 'n' or 'b' set dt, the last one wins and other
  * letters are ignored; 'n:len' gives dt 'n' and name 'len'.
  */
 private void parseName(String s) {
  String pfx = XString.before(s, ':', "");
  name = XString.after(s, ':');
  for (int i = 0; i < pfx.length(); i++) {
   char c = pfx.charAt(i);
   switch (c) {
   case 'n':
   case 'b':
    dt = c;
    break;
   }
  }
 }
 
 public char getDataType() {
  return dt;
 }
 
 /**
  * Expects text containing '(' and ending in ')': the name ends at the first '(' or space, spaces
  * before '(' are skipped, and the text between '(' and the last character is split on commas into
  * trimmed items.
  */
 public void parse() {
  if (parsed) {
   return;
  }
  parsed = true;
  int i = 0;
  while (true) {
   if (text.charAt(i) == '(') {
    parseName(text.substring(0, i));
    break;
   }
   else if (text.charAt(i) == ' ') {
    parseName(text.substring(0, i));
    ++i;
    while (text.charAt(i) != '(') ++i;
    break;
   }
   ++i;
  }
  text = text.substring(i+1, text.length()-1);
  StringParser p = new StringParser(text, ',');
  p.trimmed();
  ArrayList a = new ArrayList();
  while (!p.eos()) {
   String prm = p.nextItem();
   // An item that StringParser returns empty is stored as a null parameter; 'max(a, , b)' would
   // give a, null and b.
   if (prm.length() == 0) {
    a.add(null);
   }
   else {
    a.add(new Expression(prm));
   }
  }
  params = new Expression[a.size()];
  a.toArray(params);
 }

 public String toString() {
  // Parses first so a Function built from text can be printed; a parse failure is only printed as
  // a stack trace.
  try {
   parse();
  }
  catch (Exception e) {
   e.printStackTrace();
  }
  StringBuffer sb = new StringBuffer();
  if (dt != ' ') {
   sb.append(dt);
  }
  sb.append(name);
  sb.append('(');
  for (int i = 0; i < params.length; i++) {
   sb.append((i > 0 ? ", " : "")+params[i].toString());
  }
  sb.append(')');
  return sb.toString();
 }
 
 /**
  * Resolution order: an embedded function on the resolver; a configuration entry for the exact
  * name; for a dotted name, the entry '<prefix>.*' with the last segment appended to its class,
  * e.g. 'a.b.c' looks up 'a.b.*' and loads '<class>.c'; with no class found, the name itself is
  * loaded.
  */
 private Object customFunc(String funcName, Expression[] params, SymbolResolver sr) throws ConfigurationException, MScriptFunctionException {
  MMSymbolResolver mmsr = (MMSymbolResolver)sr;
  MScriptFunction msfunc = mmsr.getEmbeddedFunc(funcName);
  // Embedded functions get a context with only the request set, without config or logger.
  if (msfunc != null) {
   MScriptFunctionContext msfc = new MScriptFunctionContext();
   msfc.setRequest(mmsr.getRequest());
   return msfunc.execute(params, msfc);
  }
  MScriptFunctionContext msfc = new MScriptFunctionContext();
  String className = null;
  ObsaRaRequest request = mmsr.getRequest();
  MScriptFunctionConfig msfconfig = MScriptFunctionManager.getMScriptFunctionConfig(funcName);
  if (msfconfig != null) {
   className = msfconfig.getClassName();
  }
  else if (funcName.indexOf('.') > -1) {
   String lastName = XString.afterLast(funcName, '.');
   String langName = XString.beforeLast(funcName, '.');
   msfconfig = MScriptFunctionManager.getMScriptFunctionConfig(langName+".*");
   if (msfconfig != null) {
    className = msfconfig.getClassName()+"."+lastName;
   }
  }
  // A found config supplies a logger named after the function, using its log definition, unit name
  // as resource bundle, and the resolver's debug level for the function.
  if (msfconfig != null) {
   msfc.setMScriptFunctionConfig(msfconfig);
   try {
    msfc.setLogger(funcName, msfconfig.getLogDefinition(request), msfconfig.getUnitName(request), mmsr.getMScriptFunctionDebugLevel(funcName));
   }
   catch (LoggerException ex) {
    throw new MScriptFunctionException(ex);
   }
  }
  if (className == null) {
   className = funcName;
  }
  msfc.setRequest(request);
  msfunc = MScriptFunctionManager.loadFunction(className);
  // The logger is finalized in finally, whether execute returns or throws.
  try {
   return msfunc.execute(params, msfc);
  }
  finally {
   if (msfc.logger != null) {
    msfc.logger.finalize();
   }
  }
 }
}
