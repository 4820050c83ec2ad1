/*
 * Implements the built-in functions of a small script language: string slicing, searching and
 * trimming, number, boolean, date and number-format conversion, XML escaping, parsing and XPath,
 * field encryption, accumulation over data nodes or tokens, named stacks, paging setup, messages
 * and shell commands. Each function checks its argument count first, then evaluates only the
 * arguments it needs, which is why ifte can skip the branch it does not take. Many functions cast
 * the resolver to MMSymbolResolver to reach the current request (language, configuration scope,
 * logger, messages) and its object store. Some functions share state through that resolver: push,
 * peek and pop share stacks, parsexml stores a DOM that xpath later reads, and setnextpage and
 * getnextpage share v:_nextpage. String positions are 1-based, and most numeric results are
 * Double.
 */
package org.obsara.evaluator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.adom.ADOMUtils;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigurationException;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.DataSourceManager;
import org.obsara.datasrc.Paging;
import org.obsara.log.Logger;
import org.obsara.page.PageDataRequest;
import org.obsara.page.PageGenerationException;
import org.obsara.page.PageManager;
import org.obsara.process.ProcessRecord;
import org.obsara.resource.Resource;
import org.obsara.resource.ResourceException;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.SystemConfig;
import org.obsara.servlet.SystemContext;
import org.obsara.util.StringParser;
import org.obsara.util.XString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds the script functions as static methods of one shape: unevaluated argument expressions in,
 * a result object out. An argument is read in four ways. eval gives its string, evaluate gives its
 * typed value, and evalNumber or evalBool give conversions. toString gives its written text, used
 * where a function needs a symbol or ADOM name rather than a value.
 */
public class Funcs {
	
	/**
	 * Passed as the message argument by several arity checks, in the place where other checks name
	 * the function.
	 */
	public static final String __uisign = "";

	
	/**
	 * Returns the first argument evaluated as a string and ignores the rest; the count check
	 * throws before anything is evaluated.
	 */
	public static Object vof(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		return params[0].eval(sr);
	}
	
	//get value of 的一个变种
	//vov根据第一个参数所给的字段名取其值
	public static Object vov(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		// The argument's value, not its text, is the field name, so a variable that holds another
		// field's name yields that other field's value. An empty name short-circuits to an empty
		// string without asking the resolver.
		String sym = params[0].eval(sr);
		return sym.length() == 0 ? "" : sr.getValue(sym);
	}
	
	/**
	 * Hands the evaluated string to MScriptResolver with the same resolver, so references inside
	 * it resolve against the current symbols; any other resolver kind fails the cast with
	 * ClassCastException.
	 */
	public static Object resolve(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"resolve()"}, null);
		}
		String str = params[0].eval(sr);
		MScriptResolver resolver=new MScriptResolver(str,(MMSymbolResolver)sr);
		return resolver.resolve();
	}
	
	/**
	 * Compiles the evaluated string as a new Expression at run time and evaluates it with the
	 * caller's resolver, so text a script builds can refer to the script's own variables.
	 */
	public static Object eval(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"eval()"}, null);
		}
		String str = params[0].eval(sr);
		Expression expr=new Expression(str);
		return expr.evaluate(sr);
	}
	
	public static Object debug(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"debug()"}, null);
		}
		String funcName=params[0].eval(sr);
		String levelStr=params[1].eval(sr);
		MMSymbolResolver mmsr=(MMSymbolResolver)sr;
		// The level text goes through new Integer, so a value such as 1.5 throws
		// NumberFormatException rather than an MScriptException.
		mmsr.setMScriptFunctionDebugLevel(funcName,new Integer(levelStr));
		return "";
	}
	
	//var = value, regular expression, return, default
	public static Object vore(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 4) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"vore()"}, null);
		}
		String val= params[0].eval(sr);
		String re = params[1].eval(sr);
		String sel= params[2].eval(sr);
		String def= params[3].eval(sr);
		// The pattern is compiled on each call and must match the whole value, since matches is
		// used, not find. Each ${n} in the template is replaced by group n, from 1 up to
		// groupCount. For example, value ab-12 with pattern ([a-z]+)-(\d+) and template ${2}:${1}
		// gives 12:ab. A value that does not fully match returns the fourth argument unchanged.
		Pattern p=Pattern.compile(re);
		Matcher m=p.matcher(val);
		if (m.matches()) {
			for (int i=1; i<=m.groupCount(); i++) {
				String s="${"+i+"}";
				String v=m.group(i);
				sel=XString.replace(sel,s,v);
			}
			return sel;
		}
		return def;
	}
	
	public static Object cdata(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"cdata()"}, null);
		}
		String value = params[0].eval(sr);
		// Only the wrapper is added; the value's characters are copied as they are.
		return "<![CDATA["+value+"]]>";
	}
	
	public static Object not(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"not()"}, null);
		}
		// evalBool decides the argument's truth, and the result is boxed as a Boolean so callers
		// such as ifte can cast it.
		return new Boolean(!params[0].evalBool(sr));
	}

	//get parameter and return as string. The second parameter is default value
	public static Object sysparam(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"sysparam()"}, null);
		}
		
		// The parameter name is the argument's written text, not its value. BOOT_TIME alone is
		// answered with a number; every other name goes to SystemConfig.getParameter.
		String sym = params[0].toString();
		if (sym.equals("BOOT_TIME")) {
			return new Double(SystemConfig.bootTime());
		}
		
		// A missing or null second argument makes the default an empty string.
		String defValue = (params.length>=2 && params[1]!=null) ? params[1].eval(sr) : "";
		
		return SystemConfig.getParameter(sym, defValue);
	}
	
	//cfgparam(config:scope:param-name, default)
	public static Object cfgparam(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"cfgparam()"}, null);
		}
		String paramName = params[0].eval(sr);
		
		String defValue = (params.length>=2 && params[1]!=null) ? params[1].eval(sr) : "";
		String value = defValue;
		
		// The name must split on ':' into exactly three parts: config name, scope and parameter.
		// Both a:b and a:b:c:d are rejected. The request's configuration scope is the third lookup
		// key, and a missing config leaves the default in place.
		String[] names=XString.split(paramName,':');
		if (names.length!=3){
			throw new MScriptException("MSCRIPT_ERROR_INVALID_CONFIG_PARAMETER", new String[] {paramName}, null);
		}
		ObsaRaRequest request=((MMSymbolResolver)sr).getRequest();
		try {
			Config config=ConfigManager.getConfig(names[0],names[1],request.getConfigurationScope());
			if (config!=null){
				value = config.getParameter(names[2]).resolve(request).stringValue(defValue);
			}
			return value;		
		}catch(ConfigurationException ex){
			throw new MScriptException(ex); 
		}
	}
	
	//param, start ,len(optional)
	public static Object sstr(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		String s = params[0].eval(sr);
		// Both position arguments must evaluate to a Double, since they are cast directly. Start
		// is 1-based and the optional length counts from it. sstr(abcdef, 2, 3) gives start 1 and
		// end 4, so bcd. sstr(abcdef, 5, 10) gives end 14, past the string, so the tail ef is
		// returned. A length of zero or less also yields the whole tail, because end is then not
		// above start.
		Double d = (Double)params[1].evaluate(sr);
		int start = d.intValue() - 1;
		// A start at or past the string's length returns an empty string.
		if (start >= s.length()) {
			return (new String(""));
		}
		
		if (params.length < 3) {
			return (new String(s.substring(start)));
 		}
		
		d = (Double)params[2].evaluate(sr);
		int end = d.intValue()+start;
		if (end > start && end < s.length()) {
			return (new String(s.substring(start, end)));
		}
		return (new String(s.substring(start)));
	}
	
	public static Object dspaging(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException, ConfigurationException, PageGenerationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"dspaging()"}, null);
		}
		// The data set name is the argument's written text and must pass isADOMName.
		String dsname=params[0].toString();
		if (!EvalUtils.isADOMName(dsname)){
			throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_ADOM_NAME",new String[]{"dspaging()",dsname},null);
		}
		ObsaRaRequest request=((MMSymbolResolver)sr).getRequest();
		PageDataRequest pdr=null;
		String pageName=request.getConfigurationScope();
		try{
			// If the current page, named by the configuration scope, defines a data request under
			// that name, its data source name replaces the written one. Any failure in this lookup
			// is swallowed, leaving pdr null, so the written name is used directly as the data
			// source name.
			pdr=PageManager.getPageInfo(request,pageName).getPageConfig().getDataRequests().getDataRequest(dsname,request);
		}catch(Exception ex){}
		if (pdr!=null){
			dsname=pdr.getDataSourceName(request);
		}
		DataSourceConfig dsconfig=DataSourceManager.getDataSourceConfig(request,dsname);
		if (dsconfig==null){
			throw new MScriptException("MSCRIPT_ERROR_DATASOURCE_IS_NULL_OR_INVALID", new String[] {"dspaging()"}, null);
		}
		// Paging receives the request, the source name, its config and the data request, which may
		// be null.
		Paging paging=new Paging(request,dsname,dsconfig,pdr);
		
		// The numeric settings must evaluate to Double. A non-number, or any exception from the
		// setters, is reported as one invalid-paging error. Current page is set only when the
		// second argument is non-null; items per page and pages per block are set only when given.
		try {
			if (params[1]!=null) {
				Double Dval = (Double)params[1].evaluate(sr);				
				paging.setCurrentPage(Dval.intValue());
			}
			if (params.length > 2 && params[2] != null) {
				Double Dval = (Double)params[2].evaluate(sr);
				paging.setItemsPerPage(Dval.intValue());
			}
			if (params.length > 3 && params[3] != null) {
				Double Dval = (Double)params[3].evaluate(sr);				
				paging.setPagesPerBlock(Dval.intValue());
			}
		} catch (Exception e) {
			throw new MScriptException("MSCRIPT_ERROR_INVALID_VALUE_FOR_PAGING", new String[] {"dspaging()"}, null);
		}
		return "";
	}

	public static Object setnextpage(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"setnp()"}, null);
		}
		((MMSymbolResolver)sr).setValue("v:_nextpage", (params[0].eval(sr)));
		return "";
	}

	public static Object getnextpage(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		String s = ((MMSymbolResolver)sr).getValue("v:_nextpage");
		return (new String(s));
	}
	public static Object rsstr(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		String s = params[0].eval(sr);
		// Positions count from the right, 1-based, and end is the index just past the chosen
		// character. For abcdef, position 2 gives end 5 and returns abcde. With a length, the
		// slice ends there and reaches back that many characters, so rsstr(abcdef, 2, 3) gives
		// start 2 and returns cde. A length longer than the prefix is clamped at index 0.
		Double d = (Double)params[1].evaluate(sr);
		int end = s.length() - d.intValue() + 1;
		// A position beyond the left edge, such as 7 for a six-character string, gives end 0 and
		// an empty result.
		if (end < 1) {
			return (new String(""));
		}

		if (params.length < 3) {
			return (new String(s.substring(0, end)));
 		}
		d = (Double)params[2].evaluate(sr);
		int start = end - d.intValue();
		if (start < 0) {
			start = 0;
		} 
		return (new String(s.substring(start, end)));
	}
	public static Object sstra(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"sstra()"}, null);
		}
		String s = params[0].eval(sr);
		String a = params[1].eval(sr);
		// The third argument, or an empty string when it is absent, becomes XString.after's third
		// argument. sstral, sstrb and sstrbl follow the same pattern with afterLast, before and
		// beforeLast.
		String d= params.length>2? params[2].eval(sr) : "";
		return XString.after(s,a,d);
	}
	public static Object sstral(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"sstral()"}, null);
		}
		String s = params[0].eval(sr);
		String a = params[1].eval(sr);
		String d= params.length>2? params[2].eval(sr) : "";
		return XString.afterLast(s,a,d);
	}	
	public static Object sstrb(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		String s = params[0].eval(sr);
		String b = params[1].eval(sr);
		String d = params.length>2? params[2].eval(sr) : "";
		return XString.before(s,b,d);
	}	
	public static Object sstrbl(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		String s = params[0].eval(sr);
		String b = params[1].eval(sr);
		String d = params.length>2? params[2].eval(sr) : "";
		return XString.beforeLast(s,b,d);
	}	
	public static Object max(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"max()"}, null);
		}
		
		// Both arguments go through evalNumber and the result is a Double; min below differs only
		// in using Math.min.
		double d0 = params[0].evalNumber(sr);
		double d1 = params[1].evalNumber(sr);
		return new Double(Math.max(d0,d1));
	}
	
	public static Object min(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"max()"}, null);
		}
		
		double d0 = params[0].evalNumber(sr);
		double d1 = params[1].evalNumber(sr);
		return new Double(Math.min(d0,d1));
	}

	public static Object swi(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		String s = params[0].eval(sr);
		String b = params[1].eval(sr);
		// Case-sensitive prefix test; ewi below is the matching suffix test.
		return (new Boolean(s.startsWith(b)));
	}
	public static Object ewi(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		String s = params[0].eval(sr);
		String b = params[1].eval(sr);
		return (new Boolean(s.endsWith(b)));
	}
	public static Object chr(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		double d = params[0].evalNumber(sr);
		// The number is truncated to an int and then to a 16-bit char, so chr(65.9) gives the
		// one-character string A.
		return (char)((int)d) + "";
	}
	public static Object chrcode(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"chrcode()"}, null);
		}
		String s = params[0].eval(sr);
		if (s.length() != 1) {
			throw new MScriptException("MSCRIPT_ERROR_SINGLE_CHAR_EXPECTED", new String[] { s }, null);
		}
		// Returns an Integer, unlike the Double of len and pos. The input must be exactly one
		// char, so a character stored as a surrogate pair, which is two chars, is rejected.
		return (new Integer(s.charAt(0)));
	}
	public static Object nl(Expression[] params, SymbolResolver sr) {
		return ("\n");
	}
	public static Object len(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"len()"}, null);
		}
		String s = params[0].eval(sr);
		// Counts UTF-16 chars and returns the count as a Double.
		return new Double((s.length()));
	}
	public static Object pos(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"pos()"}, null);
		}
		// The substring comes first and the searched text second. The result is 1-based, with 0
		// meaning not found, and the optional start is also 1-based. pos(b, abcb) finds index 1
		// and returns 2; pos(b, abcb, 3) searches from index 2 and returns 4.
		String ss = params[0].eval(sr);
		String s =  params[1].eval(sr);
		int start=0;
		if (params.length > 2) {
			Double d=(Double)params[2].evaluate(sr);
			start=d.intValue()-1;
		}
		return new Double((s.indexOf(ss,start)+1));
	}
	public static Object lpos(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"lpos()"}, null);
		}
		String ss = params[0].eval(sr);
		String s =  params[1].eval(sr);
		// Searches backward, from the end by default or from the given 1-based start. lpos(b,
		// abcb) returns 4; lpos(b, abcb, 3) searches back from index 2 and returns 2.
		int start=s.length();
		if (params.length > 2) {
			Double d=(Double)params[2].evaluate(sr);
			start=d.intValue()-1;
		}
		return new Double((s.lastIndexOf(ss,start)+1));
	}
	public static Object trim(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "trim()" }, null);
		}
		// String.trim strips every char up to U+0020, including tabs and newlines, whereas triml
		// and trimr strip only the space character.
		return params[0].eval(sr).trim();
	}
	public static Object triml(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "triml()" }, null);
		}
		String s=params[0].eval(sr);
		// Scans for the first non-space char. When that is at index 0 the original string is
		// returned unchanged; a string of only spaces yields an empty string.
		for (int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if (c!=' '){
				if (i==0){ 
					return s;
				}else{
					return s.substring(i);
				}						
			}
		}
		return "";
	}
	public static Object trimr(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "triml()" }, null);
		}
		String s=params[0].eval(sr);
		// Mirrors triml from the right: the loop stops at the last non-space char and keeps
		// everything up to it.
		for (int i=s.length()-1;i>=0;i--){
			char c = s.charAt(i);
			if (c!=' '){
				if (i==s.length()-1){ 
					return s;
				}else{
					return s.substring(0,i+1);
				}						
			}
		}
		return "";
	}
	public static Object isnull(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "isnull()" }, null);
		}
		// The argument must be written as a symbol. Its text, not its value, goes to isNull, so
		// the resolver is asked about the named symbol itself. exists below returns the negation.
		String s=params[0].toString();
		if (!EvalUtils.isSymbol(s)){
			throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_SYMBOL", new String[] { "isnull()", s }, null);
		}
		return new Boolean(((MMSymbolResolver)sr).isNull(s));
	}
	public static Object isnum(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "isnum()" }, null);
		}
		String s = params[0].eval(sr);
		return (new Boolean(EvalUtils.isNumber(s)));
	}
	public static Object num(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "num()" }, null);
		}
		// A Double result passes through unchanged. Otherwise the trimmed text is converted:
		// empty, false or False give 0, and true or True give 1. Anything else is parsed by new
		// Double, so 2.50 gives 2.5. For abc, the second argument's number is returned, or an
		// invalid-number error is raised when there is no second argument.
		Object o=params[0].evaluate(sr);
		if (o instanceof Double){
			return o;
		}
		String s = o.toString().trim();
		if (s.length()==0 || s.equals("false") || s.equals("False")){
			return new Double(0);
		}else if (s.equals("true") || s.equals("True")){
			return new Double(1);
		}
		try{
			return new Double(s);
		}catch(Exception e){
			if (params.length>1){
				double defvalue=params[1].evalNumber(sr);
				return new Double(defvalue);
			}else{
				throw new MScriptException("MSCRIPT_ERROR_INVALID_NUMBER_ENCOUNTERED", new String[] { "num()",s }, null);
			}
		}
	}
	
	/**
	 * Scales by 10 to the power places, rounds with Math.round (which sends halves toward positive
	 * infinity) and scales back. So 3.14159 with places 2 becomes 314.159, then 314, then 3.14.
	 * The result is still a binary double.
	 */
	private static double _round(double val, int places) {
	    long factor = (long)Math.pow(10,places);
	    val = val * factor;
	    long tmp = Math.round(val);
	    return (double)tmp/factor;
	}
	
	public static Object round(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "round()" }, null);
		}
		double val=params[0].evalNumber(sr);
		// places is truncated to an int, so 2.9 acts as 2.
		int places = (int)params[1].evalNumber(sr);
		return new Double(_round(val,places));
	}
	
	public static Object bool(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "bool()" }, null);
		}
		String s = params[0].eval(sr);
		// Text accepted by isBoolean is converted by new Boolean, which is true only for true in
		// any letter case. Numeric text is true only when above zero, so 0 and -1 are false. Other
		// text takes the second argument as a boolean default, or raises an error when there is
		// none.
		boolean isbool=EvalUtils.isBoolean(s);
		if (isbool){
			return new Boolean(s);
		}
		if (EvalUtils.isNumber(s)){
			double num=EvalUtils.getNumber(s);
			return new Boolean(num>0);	
		}
		//if the second parameter is given, return it as default value
		if (params.length>1){
			boolean defvalue=params[1].evalBool(sr);
			return new Boolean(defvalue);
		}else{
			throw new MScriptException("MSCRIPT_ERROR_INVALID_BOOELAN_ENCOUNTERED", new String[] { "bool()",s }, null);
		}
	}
	
// args are: plaintext, field
	public static Object encr(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		String s = params[0].eval(sr);
		// The key prefix r is the second argument's value; failing that, the first argument's
		// written text when it is a symbol; otherwise an empty string. Joined with the system
		// request-parameter key, it ties the ciphertext to a field name, and decr must derive the
		// same prefix to reverse it.
		String r=null;
		if (params.length>1){
			r = params[1].eval(sr);
		}else{
			String n=params[0].toString();
			if (EvalUtils.isSymbol(n)){
				r=n;
			}else{
				r="";
			}
		}
		String key =r + SystemConfig.requestParametersEncryptionKey();
		return new String(SystemContext.encryptor().encrypt(s,key));
	}
	
// args are: encrypted text, field
	public static Object decr(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {"dec()"}, null);
		}
		String s = params[0].eval(sr);
		String r=null;
		if (params.length>1){
			r = params[1].eval(sr);
		}else{
			String n=params[0].toString();
			if (EvalUtils.isSymbol(n)){
				r=n;
			}else{
				r="";
			}
		}
		// Any exception from key building or decryption is wrapped as an MScriptException.
		try{
			String key = r + SystemConfig.requestParametersEncryptionKey();
			return new String(SystemContext.encryptor().decrypt(s,key));
		}catch(Exception e){
			throw new MScriptException(e);
		}
	}
	public static Object exists(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "exists()" }, null);
		}
		String s=params[0].toString();
		if (!EvalUtils.isSymbol(s)){
			throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_SYMBOL", new String[] { "exists()", s }, null);
		}
		// Negation of isnull, with the same symbol check on the written text.
		return new Boolean (!((MMSymbolResolver)sr).isNull(s));
	}
	//shellexec(path, bWait)
	//shellexec(path, parameters[], bWait)
	//shellexec(path, parameters[], environments[], bWait)
	// Without waiting the command goes on running and the result is 0.
	public static Object shellexec(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException, IOException, InterruptedException {
		// The argument count picks the form: two means a single command string, three adds an
		// argument array, and four or more also add an environment array. Other counts fall
		// through to the error at the end. In the two-argument form, Runtime.exec(String) splits
		// the command on whitespace, so a path with spaces is not kept whole.
		if(params.length==2){
			String cmd = params[0].eval(sr).trim();
			boolean wait = params[1].evalBool(sr);
			Process pro = drained(Runtime.getRuntime().exec(cmd));
			if (wait){
				// waitFor can throw InterruptedException, which propagates to the caller as
				// declared.
				pro.waitFor();
			}
			return new Double(wait ? pro.exitValue() : 0);
		}else if (params.length==3){
			String cmd =params[0].eval(sr).trim();
			// The second argument must evaluate to an Array; anything else fails the cast with
			// ClassCastException.
			Array array = (Array)params[1].evaluate(sr);
			Expression[]  parms= array.getItems();
			boolean wait = params[2].evalBool(sr);
			
			// The command is element 0 and each array item is evaluated and trimmed into the
			// following slots. Nothing is split on whitespace in this form, so one item may
			// contain spaces.
			String[] cmdarr=new String[1+parms.length];
			cmdarr[0]=cmd;
			for (int i=0;i<parms.length;i++){
				cmdarr[i+1]=parms[i].eval(sr).trim();
			}
			Process pro = drained(Runtime.getRuntime().exec(cmdarr));
			if (wait){
				pro.waitFor();
			}
			return new Double(wait ? pro.exitValue() : 0);
		}else if (params.length>=4){
			String cmd =params[0].eval(sr).trim();
			Array array = (Array)params[1].evaluate(sr);
			Expression[] parms=array.getItems();
			String[] cmdarr=new String[1+parms.length];
			cmdarr[0]=cmd;
			for (int i=0;i<parms.length;i++){
				cmdarr[i+1]=parms[i].eval(sr).trim();
			}
			// Each environment entry is evaluated and trimmed and should be name=value. A non-null
			// environment array gives the process only these variables instead of the server's
			// own.
			Array envp_a = (Array)params[2].evaluate(sr);
			Expression[] envp_e = envp_a.getItems();
			String[] envp=new String[envp_e.length];
			for (int i=0;i<envp.length;i++){
				envp[i]=envp_e[i].eval(sr).trim();
			}
			
			boolean wait = params[3].evalBool(sr);
			Process pro = drained(Runtime.getRuntime().exec(cmdarr,envp));
			if (wait){
				pro.waitFor();
			}
			return new Double(wait ? pro.exitValue() : 0);

		}
		throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "shellexec()" }, null);
	}

	// The command's input is closed and its output and errors are read to their end and dropped,
	// so no pipe stays open and a command that writes much does not stop on a full pipe.
	private static Process drained(Process pro) throws IOException {
		// Closing stdin first means a command that reads input sees end of input instead of
		// waiting for it.
		pro.getOutputStream().close();
		for (InputStream in : new InputStream[] { pro.getInputStream(), pro.getErrorStream() }) {
			// One reader thread per stream. try-with-resources closes each stream once it is
			// drained, and a read error ends the thread quietly.
			Thread t = new Thread(() -> {
				try (in) { in.transferTo(OutputStream.nullOutputStream()); }
				catch (IOException ex) {}
			});
			// Daemon threads do not keep the JVM running if a command is still going at shutdown.
			t.setDaemon(true);
			t.start();
		}
		return pro;
	}
	
	public static Object ifte(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		// The condition must evaluate to a Boolean object, since it is cast and unboxed. Only the
		// chosen branch is evaluated, so side effects in the other branch never happen. With no
		// third argument, a false condition gives an empty string.
		Boolean b = (Boolean)params[0].evaluate(sr);
		if (b) {
			return new String(params[1].eval(sr));
		} else if (params.length > 2){
			return new String(params[2].eval(sr));
		}else{
			return new String("");
		}
	}
	
	//acc(fieldname, value, delimiter)
	public static Object acc(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "" }, null);
		}
		// The target is the argument's written text and must be a symbol; its current value is
		// read, combined and written back.
		String sym=params[0].toString();
		if (!EvalUtils.isSymbol(sym)){
			throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_SYMBOL", new String[] { "", sym }, null);
		}
		String accby = params[1].eval(sr);
		String dlm=null;
		if (params.length >2){
			dlm = params[2].eval(sr);
		}
		String currValue=sr.getValue(sym);
		String newValue="";
		// Numbers add only when there is no delimiter, the current value is empty or numeric, and
		// the addend is numeric: 3 plus 4 stores 7, and empty plus 4 stores 4. Otherwise text is
		// joined: a plus 4 stores a4 without a delimiter. With delimiter , an empty value stores 4
		// and a value of a stores a,4. accfa and accfs apply the same four cases.
		if ( dlm == null && (currValue.length()==0 || EvalUtils.isNumber(currValue)) && EvalUtils.isNumber(accby)){ //数值相加
			double result=EvalUtils.getNumber(currValue) + EvalUtils.getNumber(accby);
			newValue=EvalUtils.toStr(result);
		}else if(dlm == null){ //无分隔符的 累加
			newValue=currValue + accby;
		}else if (currValue.length()==0){ //初始值 参数
			newValue=accby;
		}else{ //带分隔符的 累加
			newValue=currValue + dlm + accby;
		}		
		sr.setValue(sym,newValue);
		return "";
	}
	public static Object del(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "del()" }, null);
		}
		String sym=params[0].toString();
		if (!EvalUtils.isSymbol(sym)){
			throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_SYMBOL", new String[] { "del()", sym }, null);
		}
		// Clears the symbol by storing null through setValue.
		sr.setValue(sym,null);
		return "";
	}
	public static Object set(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "set()" }, null);
		}
		String sym=params[0].toString();
		if (!EvalUtils.isSymbol(sym)){
			throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_SYMBOL", new String[] { "set()", sym }, null);
		}
		// The value is converted with EvalUtils.toStr, so numbers are stored as text, not as
		// Double.
		String val = EvalUtils.toStr(params[1].evaluate(sr));
		if (sym.startsWith("")){
			sym=sr.getValue(sym);
		}
		sr.setValue(sym,val);
		return "";
	}
	public static Object push(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "push()" }, null);
		}
		String sym=params[0].toString();
		if (!EvalUtils.isSymbol(sym)){
			throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_SYMBOL", new String[] { "push()", sym }, null);
		}
		Object o=params[1].evaluate(sr);
		// Stacks live in the resolver's object store under the symbol text, apart from string
		// values, and are created on the first push. The pushed object keeps its evaluated type,
		// so non-strings can be pushed.
		Stack stack=(Stack)((MMSymbolResolver)sr).getObject(sym);
		if (stack==null){
			stack=new Stack();
			((MMSymbolResolver)sr).putObject(sym,stack);
		}
		stack.push(o);
		return "";
		
	}
	public static Object peek(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "peek()" }, null);
		}
		String sym=params[0].toString();
		if (!EvalUtils.isSymbol(sym)){
			throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_SYMBOL", new String[] { "peek()", sym }, null);
		}
		Stack stack=(Stack)((MMSymbolResolver)sr).getObject(sym);
		// A missing or empty stack gives an empty string, which cannot be told apart from a pushed
		// empty string. peek leaves the stack as it is, while pop below removes the top.
		if (stack==null || stack.isEmpty()){
			return "";
		}else{
			return stack.peek();
		}

	}
	public static Object pop(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "pop()" }, null);
		}
		String sym=params[0].toString();
		if (!EvalUtils.isSymbol(sym)){
			throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_SYMBOL", new String[] { "pop()", sym }, null);
		}
		Stack stack=(Stack)((MMSymbolResolver)sr).getObject(sym);
		if (stack==null || stack.isEmpty()){
			return "";
		}else{
			return stack.pop();
		}
	}
	

		
	public static Object fmtdate(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "fmtdate()" }, null);
		}
		String dteStr = params[0].eval(sr);
		// The first argument is epoch milliseconds as text, parsed through Double and truncated to
		// long, so non-numeric text throws NumberFormatException. The pattern follows
		// SimpleDateFormat and is applied in the JVM's default time zone and locale.
		Double dbl = new Double(dteStr);
		long dte=dbl.longValue();
		String fmt = params[1].eval(sr);
		SimpleDateFormat format=new SimpleDateFormat(fmt);
		Date d=new Date(dte);
		return format.format(d);
	}

	public static Object now(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		Calendar cal=GregorianCalendar.getInstance();
		// Current time in epoch milliseconds as a Double, the same form fmtdate and incrdate take.
		return new Double(cal.getTime().getTime());
	}

	
	public static Object incrdate(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 3) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "incrdate()" }, null);
		}
		String dteStr = params[0].eval(sr);
		Double dbl = new Double(dteStr);
		long dte=dbl.longValue();
		String typ = params[1].eval(sr);
		String amtStr = params[2].eval(sr);
		dbl = new Double(amtStr);
		int amt=dbl.intValue();
		GregorianCalendar cal=new GregorianCalendar();
		cal.setTimeInMillis(dte);
		// Unit names match exactly and case-sensitively, and an unknown unit leaves the time
		// unchanged. Calendar.add carries into larger fields and keeps the day of month valid, so
		// 1 MONTH added to the 31st lands on the last day of a shorter month. Negative amounts
		// move backward, and the amount is truncated to int, so 1.7 DAY adds one day.
		if (typ.equals("YEAR")){
			cal.add(Calendar.YEAR,amt);
		}else if (typ.equals("MONTH")){
			cal.add(Calendar.MONTH,amt);
		}else if (typ.equals("DAY")){
			cal.add(Calendar.DATE,amt);
		}else if (typ.equals("HOUR")){
			// Calendar.HOUR is the 12-hour field, but add on it still moves by whole hours.
			cal.add(Calendar.HOUR,amt);
		}else if (typ.equals("MINUTE")){
			cal.add(Calendar.MINUTE,amt);
		}else if (typ.equals("SECOND")){
			cal.add(Calendar.SECOND,amt);
		}else if (typ.equals("MILLISECOND")){
			cal.add(Calendar.MILLISECOND,amt);
		}
		return new Double(cal.getTimeInMillis());
	}

	
	public static Object parsedate(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException, ParseException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "parsedate()" }, null);
		}
		String value = params[0].eval(sr);
		String fmt = params[1].eval(sr);
		SimpleDateFormat f=new SimpleDateFormat(fmt);
		// SimpleDateFormat is lenient by default and parse reads only a leading match, so trailing
		// text is ignored. Text whose start does not match throws ParseException, which propagates
		// as declared.
		Date d = f.parse(value);
		return new Double(d.getTime());
	}
	
	
	public static Object fmtnum(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "" }, null);
		}
		String numStr = params[0].eval(sr);
		Double d = new Double(numStr);
		String fmt = params[1].eval(sr);
		String lang=null;
		if (params.length>2){
			lang=params[2].eval(sr);
		}else{
			lang=((MMSymbolResolver)sr).getRequest().getLanguage();
		}	
		// The locale comes from the third argument or the request language, and only its symbols
		// are used. So fmtnum(1234.5, #,##0.00, de) gives 1.234,50, and with en it gives 1,234.50.
		// The number arrives as text and goes through new Double.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(new Locale(lang));
		DecimalFormat f = new DecimalFormat(fmt,dfs);
		return f.format(d);
	}
	public static Object parsenum(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException, ParseException {
		if (params.length < 2) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "parsenum()" }, null);
		}
		String value = params[0].eval(sr);
		String fmt = params[1].eval(sr);
		String lang=null;
		if (params.length>2){
			lang=params[2].eval(sr);
		}else{
			lang=((MMSymbolResolver)sr).getRequest().getLanguage();
		}
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(new Locale(lang));
		DecimalFormat f = new DecimalFormat(fmt,dfs);
		// DecimalFormat.parse reads the longest leading number and ignores the rest, so with en
		// symbols 12.5kg gives 12.5. Text with no leading number throws ParseException.
		Number n=f.parse(value);
		return new Double(n.doubleValue());
	}
	
	
	public static Object echo(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "echo()" }, null);
		}
		String s = params[0].eval(sr);
		// A logger stored on the request under logger takes precedence; otherwise the system
		// logger is used.
		Logger logger=(Logger)((MMSymbolResolver)sr).getRequest().peek("logger");
		if (logger==null) logger=SystemContext.logger();
		logger.echo(s);
		return "";	
	}
	
	public static Object ismodified(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "ismodified()" }, null);
		}
		String s=params[0].toString();
		// The argument's written text is parsed as a Symbol. When its STS is f, only its bare name
		// is compared, so the field form and the plain name match the same entry.
		Symbol sym=new Symbol(s);
		if (sym.getSTS()=='f'){
			s=sym.getName();
		}
		ProcessRecord prec = ((MMSymbolResolver)sr).peekProcessRecord();
		if (prec!=null){
			// The current process record lists modified field names in _modified_fields, separated
			// by spaces. No record, or no such field, means false.
			String fields = prec.getField("_modified_fields",null);
			if (fields!=null){
				StringParser parser = new StringParser(fields,' ');
				while (parser.hasMore()){
					if (parser.nextItem().equals(s)){
						return new Boolean(true);
					}
				}
			}	
		}
		return new Boolean(false);		
	}
	
	
	public static Object filepath(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "filepath()" }, null);
		}
		String s = params[0].eval(sr);
		// Blank input short-circuits to an empty string; otherwise the request maps the path to a
		// file and its absolute path is returned.
		if (s.trim().length()==0){
			return "";
		}
		return ((MMSymbolResolver)sr).getRequest().getRealFile(s).getAbsolutePath();
	}

	public static Object ucase(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "ucase()" }, null);
		}
		String s = params[0].eval(sr);
		String lang;
		if (params.length>1){
			lang=params[1].eval(sr);
		}else{
			lang=((MMSymbolResolver)sr).getRequest().getLanguage();
		}
		s=s.toUpperCase(new Locale(lang));
		return s;
	}
	public static Object lcase(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "ucase()" }, null);
		}
		String s = params[0].eval(sr);
		String lang;
		if (params.length>1){
			lang=params[1].eval(sr);
		}else{
			lang=((MMSymbolResolver)sr).getRequest().getLanguage();
		}
		s=s.toLowerCase(new Locale(lang));
		return s;
	}
	
	public static Object dq(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] {__uisign}, null);
		}
		String s = params[0].eval(sr);
		s=EvalUtils.doubleTheQuotes(s);
		return s;		
	}
	
	//escape xml special characters
	//String xml escape(Vov xml, String includes)
	public static Object escape(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 1) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "escape()" }, null);
		}
		String source = params[0].eval(sr);
		if (source==null || source.length()==0) return source;
			
		boolean quot = true;	// "	&#34;
		boolean apos = true;	// '	&#39;
		boolean lt = true;		// <	&#60;
		boolean gt = true;		// >	&#62;
		boolean amp = true;		// &	&#38;
		
		// By default all five characters are escaped. A second argument switches to escaping only
		// the characters it lists, so escape(x, <>) leaves quotes and ampersands alone. Any other
		// characters in that list are ignored.
		if (params.length > 1) {
			quot = apos = lt = gt = amp = false;
			String s = params[1].eval(sr);
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
					case '"' : quot = true; break;
					case '\'' : apos = true; break;
					case '<' : lt = true; break;
					case '>' : gt = true; break;
					case '&' : amp = true; break;
				}
			}
		}
		
		StringBuffer buffer = null;
		int i = 0;

		// 找第一个转换点
		for (; i < source.length(); ++i) {
			char c = source.charAt(i);

			if ((c == '&' && amp) || (c == '<' && lt) || (c == '>' && gt) ||
				(c == '"' && quot) || (c == '\'' && apos)) {
				buffer = new StringBuffer(source.length() + 10);
				buffer.append(source.substring(0, i));
				break;
			}
		}

		if (buffer == null)
			return source;

		// 逐个替换
		for (; i < source.length(); ++i) {
			char c = source.charAt(i);
			switch (c) {
				case '&':
					if (amp)
						buffer.append("");
					else
						buffer.append(c);
					break;
				case '\'':
					if (apos)
						buffer.append("&apos;");
					else
						buffer.append(c);
					break;
				case '>':
					if (gt) 
						buffer.append("");
					else
						buffer.append(c);
					break;
				case '<':
					if (lt)
						buffer.append("");
					else
						buffer.append(c);
					break;
				case '"':
					if (quot)
						buffer.append("&quot;");
					else
						buffer.append(c);
					break;
				default:
					buffer.append(c);
			}
		}

		return buffer.toString();
	}
	
	//String xml*repl(Vov xml, String find, String replace)
	//String xml*repl(Vov xml, Array find, Array replace)
	public static Object repl(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length < 3) {
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "repl()" }, null);
		}
		String source = params[0].eval(sr);
		if (source == null || source.length()==0) {
			return source;
		}
		
		// Both find and replace are first evaluated as objects. If neither is an Array, they are
		// evaluated again as strings for a plain replace, so any side effects in them run twice.
		Object o1= params[1].evaluate(sr);
		Object o2= params[2].evaluate(sr);
		if (!(o1 instanceof Array) && !(o2 instanceof Array)){
			String f=params[1].eval(sr);
			String t=params[2].eval(sr);
			return XString.replace(source,f,t);
			
		}
		
		// Array mode needs two arrays of equal length; a single pair is handled by the plain
		// replace.
		Expression[] fr = ((Array)o1).getItems();
		Expression[] to = ((Array)o2).getItems();
		int frl = fr.length;
		if (frl != to.length) {
			throw new MScriptException("MSCRIPT_ERROR_NUMBER_OF_ARRAY_ELEMENTS_INCONSISTENT", new String[] { "repl()" }, null);
		}
		if (frl == 1) { // 只有一组时直接替换
			String f = fr[0].eval(sr);
			String t = to[0].eval(sr);
			return XString.replace(source, f, t);
		}

		String[] frs = new String[fr.length];
		String[] tos = new String[to.length];
		for (int i = 0; i < frl; ++i) {
			frs[i] = fr[i].eval(sr);
			tos[i] = to[i].eval(sr);
		}

		// 是否为字符替换(不是字符串替换)
		char[] frc = new char[frl];
		// Character mode applies when every find string is exactly one char. Each source char is
		// then mapped through the list, and the first matching entry wins. Output comes only from
		// source chars, so replacement text is never scanned again.
		boolean charMode = true; // assume yes
		for (int i = 0; i < frl; ++i) {
			if (frs[i].length() != 1) {
				charMode = false;
				frc = null;
				break;
			}
			frc[i] = frs[i].charAt(0);
		}
		
		StringBuffer buffer = new StringBuffer(source.length() * 2);
		if (charMode) { // 字符替换
			for (int i = 0; i < source.length(); ++i) { // 逐个字符匹配
				char c = source.charAt(i);
				boolean done = false;
				for (int j = 0; j < frl; ++j) { // 是否要替换
					if (c == frc[j]) {
						buffer.append(tos[j]);
						done = true;
						break;
					}
				}
				
				if (!done) { // 没被替换
					buffer.append(c);
				}
			}
		}
		else { // 字符串替换
			int sl = source.length();
			// At each position the find strings are tried in array order, and the first full match
			// wins, not the longest. With finds ab and a, replacements X and Y, and source aab: at
			// 0, ab fails and a matches, giving Y; at 1, ab matches, giving X. The result is YX.
			// Empty find strings never match.
			for (int i = 0; i < sl; ++i) { // 逐个字符(或子串)匹配
				boolean found = false;
				for (int j = 0; j < frl; ++j) { // 找替换
					String s = frs[j];
					int le = s.length();
					int k = i, l = 0;
					while ((k < sl) && (l < le) && (source.charAt(k) == s.charAt(l))) {
						k++;
						l++;
					}
					found = le > 0 && l == le;
					if (found) { // 找到, 替换 [i..--k]
						buffer.append(tos[j]);
						// i is set to the last matched index, so the loop's increment resumes just
						// after the match.
						i = k - 1;	// 跳过已匹配的子串
						break;
					}
				}
				if (!found) { // 没被替换
					buffer.append(source.charAt(i));
				}
			}
		}

		return buffer.toString();
	}

	//res(msg, args[], unit, language)
	public static Object res(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException, ResourceException {
		if (params.length<3){
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "res()" }, null);
		}
		String msg=params[0].eval(sr);
		Expression[] prms=null;
		// A null second argument means no message arguments; an empty array also leaves them null.
		// The language is the fourth argument, or the request language.
		if (params[1] != null) {
			Array a=(Array)params[1].evaluate(sr);
			prms = a.getItems();			
		}
		String unit=params[2].eval(sr);
		
		String[] resprms=null;
		if (prms!=null && prms.length>0){
			resprms=new String[prms.length];
			for (int i=0;i<prms.length;i++){
				resprms[i]=prms[i].eval(sr);
			}
		}			
		String lang;
		if (params.length>3){
			lang=params[3].eval(sr);
		}else{
			lang=((MMSymbolResolver)sr).getRequest().getLanguage();
		}
		Resource res=new Resource(msg,resprms,unit);
		return res.format(lang);
	}
	
	public static Object msg(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException{
		//msg(msg, args[], details, unit)
		if (params.length<1){
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[] { "msg()" }, null);
		}
		String msg=params[0].eval(sr);
		String[] resprms=null;
		// Only the message key is required: arguments, details and unit default to null or empty.
		// The message is attached to the request through createMessage, and the function returns
		// an empty string.
		if (params.length>1){
			Array a=(Array)params[1].evaluate(sr);
			Expression[] prms = a.getItems();
			
			if (prms!=null && prms.length>0){
				resprms=new String[prms.length];
				for (int i=0;i<prms.length;i++){
					resprms[i]=prms[i].eval(sr);
				}
			}
		}
		String dets="";
		if (params.length>2){
			dets=params[2].eval(sr);
		}
		String unit="";
		if (params.length>3){
			unit=params[3].eval(sr);
		}
		MMSymbolResolver mmsr=(MMSymbolResolver)sr;
		ObsaRaRequest request=mmsr.getRequest();
		request.createMessage(unit,msg,resprms,dets);
		return "";
	}
	public static Object accfa(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		if (params.length<3){
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[]{"accfa()"},null);
		}
		// The ADOM name is written text. When the ADOM is missing, the result is 0 if the
		// accumulator argument's written text is numeric, and an empty string otherwise, matching
		// the empty-result rule at the end.
		String adomName=params[0].toString();
		if (!EvalUtils.isADOMName(adomName)){
			throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_ADOM",new String[]{"accfa()",adomName},null);
		}
		Expression precond = (params[1]==null) ? null : params[1];
		MMSymbolResolver mmsr=(MMSymbolResolver)sr;
		ObsaRaRequest request=mmsr.getRequest();
		ADOM adom=ADOMUtils.findADOM(request,adomName);
		if (adom==null){
			if (EvalUtils.isNumber(params[2].toString())){
				return new Double(0);
			}else{
				return "";
			}
		}
		Expression dlm = (params.length>3) ? params[3] : null;
		
		String accstr="";
		// Only nodes named item are visited. Each one is pushed on the resolver so that the
		// condition, accumulator and delimiter expressions read that node's fields, and it is
		// popped afterward.
		Iterator it=adom.getNodes();
		while (it.hasNext()){
			ADOMNode node=(ADOMNode)it.next();
			if (node.getName().equals("item")){
				mmsr.pushADOMNode(node);
				// A null second argument means every item counts.
				boolean satisfied = (precond == null) || precond.evalBool(mmsr); //不满足前置条件的节点不累加
				if (satisfied){
					String accbyValue=params[2].eval(mmsr);
					String dlmValue = (dlm==null) ? null : dlm.eval(mmsr);				
					if (dlmValue == null && (accstr.length()==0 || EvalUtils.isNumber(accstr)) && EvalUtils.isNumber(accbyValue)){ //数值相加
						double result=EvalUtils.getNumber(accstr) + EvalUtils.getNumber(accbyValue);
						accstr=EvalUtils.toStr(result);
					}else if(dlmValue == null){ //无分隔符的 累加
						accstr=accstr + accbyValue;
					}else if (accstr.length()==0){ //初始值 参数
						accstr=accbyValue;
					}else{ //带分隔符的 累加
						accstr=accstr + dlmValue + accbyValue;
					}	
				}
				mmsr.popADOMNode();
			}
		}
		// A numeric total is returned as a Double. An empty total with a numeric literal
		// accumulator gives 0; otherwise the joined text is returned.
		if (accstr.length()>0 && EvalUtils.isNumber(accstr)){
			return new Double(accstr);
		}else if (accstr.length()==0 && EvalUtils.isNumber(params[2].toString())){
			return new Double(0);
		}else{
			return accstr;
		}
	}
	
	public static Object accfs(Expression[] params,SymbolResolver sr) throws MScriptException, EvaluationException {
		// The string and accumulator arguments must be present and non-null; the separator and
		// condition may be null.
		if (params.length<4 || params[0]==null || params[3]==null){
			throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[]{"accfs()"},null);
		}
		String str=params[0].eval(sr);
		String spr=(params[1]==null) ? "" : params[1].eval(sr);
		Expression precond = (params[2]==null) ? null : params[2];
		Expression acc=params[3];
		Expression dlm = (params.length>4 && params[4]!=null) ? params[4] : null;
		
		MMSymbolResolver mmsr=(MMSymbolResolver)sr;
		String[] tokens=null;
		// With no separator, each character is a token, so abc gives a, b and c. Otherwise only
		// the separator's first char goes to StringParser, so a separator of ,; splits on commas
		// alone.
		if (spr.length()==0){
			tokens=new String[str.length()];
			for (int i=0;i<str.length();i++){
				tokens[i]=str.charAt(i) + "";
			}
		}else{
			ArrayList a=new ArrayList();
			StringParser p=new StringParser(str,spr.charAt(0));
			p.trimmed();
			while (p.hasMore()){
				a.add(p.nextItem());
			}
			tokens=new String[a.size()];
			a.toArray(tokens);
		}
		String accstr="";
		for (int i=0;i<tokens.length;i++){
			// Each token is stored in the variable named . before the condition and accumulator
			// run, so they read the current token through it, and . still holds the last token
			// after the loop. With tokens 1, 2 and 3 and an accumulator that yields the token, the
			// total is 6, returned as a Double.
			sr.setValue(".",tokens[i]);
			boolean satisfied = (precond == null) || precond.evalBool(sr); 
			if (satisfied){
				String accbyValue=acc.eval(mmsr);
				String dlmValue = (dlm==null) ? null : dlm.eval(mmsr);				
				if (dlmValue == null && (accstr.length()==0 || EvalUtils.isNumber(accstr)) && EvalUtils.isNumber(accbyValue)){ 
					double result=EvalUtils.getNumber(accstr) + EvalUtils.getNumber(accbyValue);
					accstr=EvalUtils.toStr(result);
				}else if(dlmValue == null){ //无分隔符的 累加
					accstr=accstr + accbyValue;
				}else if (accstr.length()==0){ //初始值 参数
					accstr=accbyValue;
				}else{ //带分隔符的 累加
					accstr=accstr + dlmValue + accbyValue;
				}	
			}
		}
		// Same result rule as accfa, tested against the accumulator's written text.
		if (accstr.length()>0 && EvalUtils.isNumber(accstr)){
			return new Double(accstr);
		}else if (accstr.length()==0 && params[3]!=null && EvalUtils.isNumber(params[3].toString())){
			return new Double(0);
		}else{
			return accstr;
		}
	}
	
	public static Object parsexml(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		//parsexml(xmlstr,opaque_xml_var,encoding,nsAwareness)
		try{
			if (params.length<2) throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[]{"parsexml"},null);
			MMSymbolResolver mmsr=(MMSymbolResolver)sr;

			String xml=params[0].eval(sr);
			// The second argument's written text names the variable that receives the parsed
			// Document as an object value; xpath can later read it by the same name.
			String s=params[1].toString();
			Symbol sym = new Symbol(s);
			if (sym==null) throw new MScriptException("MSCRIPT_ERROR_PARAMETER_IS_NOT_SYMBOL", new String[]{"parsexml()",s},null);
		
			// The string becomes bytes in this charset before parsing. An unknown charset name
			// throws UnsupportedEncodingException, which is caught below as an IOException.
			String encoding="UTF-8";
			if (params.length>2){
				Expression param=params[2];
				if (param!=null){
					String str=param.eval(sr).trim();
					if (!str.equalsIgnoreCase("")){
						encoding=str;
					}
				}
			}
			// Namespace awareness defaults to on; a fourth argument can turn it off.
			boolean nsAware=true;
			if (params.length>3) nsAware=params[3].evalBool(mmsr);
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(nsAware);
			// no external entities or DTDs
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(encoding));
			Document doc = builder.parse(bais);
			mmsr.setObjectValue(sym.toString(),doc);
		}catch (SAXException ex){
			throw new MScriptException(ex);
		}catch (IOException ex){
			throw new MScriptException(ex);
		}catch (ParserConfigurationException ex){
			throw new MScriptException(ex);
		}
		        return "";
	}
	
	public static Object xpath(Expression[] params, SymbolResolver sr) throws MScriptException, EvaluationException {
		//xpath(xmlstr,xpath,encoding)
		//xpath(var, xpath)
		try{
			if (params.length<2) throw new MScriptException("MSCRIPT_ERROR_LESS_PARAMETERS_THAN_EXPECTED", new String[]{"xpath"},null);
			MMSymbolResolver mmsr=(MMSymbolResolver)sr;
			org.w3c.dom.Node node=null;
			// The first argument's written text is first tried as a variable holding a DOM node,
			// as parsexml stores one. Only when that yields no Node is the argument evaluated as
			// XML text and parsed.
			Symbol sym=new Symbol(params[0].toString());
			if (sym!=null){
				Object o = mmsr.getObjectValue(sym.toString());
				if (o!=null && o instanceof org.w3c.dom.Node){
					node=(org.w3c.dom.Node)o;
				}
			}
			
			String xpathStr=params[1].eval(sr);
			// Namespace handling is on only when the expression contains a colon, as a prefixed
			// step does. Prefixes are then resolved through NSContext, built from the document's
			// root element or from the stored node itself.
			boolean nsAware=xpathStr.indexOf(":")>-1;
			if (node==null){
				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				domFactory.setNamespaceAware(nsAware);
				// no external entities or DTDs
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				String xml=params[0].eval(sr);
				String encoding="UTF-8";
				if (params.length>2) encoding=params[2].eval(mmsr);
				ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes(encoding));
				node = builder.parse(bais);
			}
	      XPath xpath = XPathFactory.newInstance().newXPath(); 
	      if (nsAware){
	      	  Element elm=(Element)((node instanceof Document)?((Document) node).getDocumentElement():node);
		      xpath.setNamespaceContext(new NSContext(elm));
	      }
	      // XPath.evaluate without a return type yields the result's string value, so for a
	      // node-set only the first node's text is returned.
	      return xpath.evaluate(xpathStr, node);
		}catch(Exception ex){
			throw new MScriptException(ex);
		}
	}
	
	/**
	 * Tries a parse, a ten-month Calendar add and a format, printing each result; any exception is
	 * printed instead of thrown.
	 */
	public static void main(String[] args){ 
		try{
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm");
			Date d = f.parse(""); 
			GregorianCalendar cal=new GregorianCalendar(); 
			cal.setTimeInMillis(d.getTime());
			System.out.println("" + cal.getTimeInMillis());
			cal.add(Calendar.MONTH,10);
			System.out.println("" + cal.getTimeInMillis());
			System.out.println(f.format(cal.getTime()));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
