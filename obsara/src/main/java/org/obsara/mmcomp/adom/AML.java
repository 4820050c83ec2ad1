/*
 * Exposes scripted operations on named ADOMs (document trees kept in application, request or
 * session scope), such as reading values into variables, inserting, updating, deleting, sorting,
 * copying and XML load/save. The static syntax table declares each function's name and parameter
 * types, and executeFunction dispatches by id to one private method per operation. Most operations
 * look the ADOM up with ADOMUtils.findADOM and walk its child nodes named "item". Each candidate
 * item is pushed onto the symbol resolver sr while a match or value expression is evaluated
 * against it, then popped again. Within one operation getValues must run before getSymbols,
 * because getValues fills the asterisk counters that getSymbols then reads.
 */
package org.obsara.mmcomp.adom;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.adom.ADOMUtils;
import org.obsara.clang.CLException;
import org.obsara.clang.CustomLanguage;
import org.obsara.clang.FunctionSyntax;
import org.obsara.clang.LanguageSyntax;
import org.obsara.clang.ParameterSyntax;
import org.obsara.evaluator.ADOMName;
import org.obsara.evaluator.EvalUtils;
import org.obsara.evaluator.Evaluable;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.Symbol;
import org.obsara.log.Logger;
import org.obsara.process.ProcessRecord;

public class AML extends CustomLanguage {
	
    /**
     * Each id links one FunctionSyntax entry to one case in executeFunction, so the ids must stay
     * unique and be the same in both places.
     */
    private static final int __Get=1;
    private static final int __Delete=3;
    private static final int __Clear=4;
    private static final int __ToXML=5;
    private static final int __Save=6;
    private static final int __Load=7;
    private static final int __Insert=11;
    private static final int __Update=12;
    private static final int __Sort=13;
    private static final int __Copy=14;
    private static final int __ParseXML=15;
    
	/**
	 * Parameters are listed in the order executeFunction reads them from parms, so any reordering
	 * here must be matched by the casts there. The boolean marks a required parameter. Insert's
	 * match and Replace, and the match of Update and Delete, are optional, and the methods below
	 * treat a null for them as no match expression or no replace flag.
	 */
	private static LanguageSyntax lang=new LanguageSyntax("AML",new FunctionSyntax[]{
				new FunctionSyntax(__Get,"Get",new ParameterSyntax[]{
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true),
					new ParameterSyntax(ParameterSyntax.PT_LIST,"Value List",true),
					new ParameterSyntax(ParameterSyntax.PT_LIST,"Target Symbol List",true),
					new ParameterSyntax(ParameterSyntax.PT_TEST_EXPRESSION,"Match Expression",true)
				}),
				new FunctionSyntax(__Insert,"Insert",new ParameterSyntax[]{
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true),
					new ParameterSyntax(ParameterSyntax.PT_LIST,"Node List",true),
					new ParameterSyntax(ParameterSyntax.PT_LIST,"Value List",true),
					new ParameterSyntax(ParameterSyntax.PT_TEST_EXPRESSION,"Match Expression",false),
					new ParameterSyntax(ParameterSyntax.PT_BOOLEAN,"Replace",false)
				}),
				new FunctionSyntax(__Update,"Update",new ParameterSyntax[]{
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true),
					new ParameterSyntax(ParameterSyntax.PT_LIST,"Node List",true),
					new ParameterSyntax(ParameterSyntax.PT_LIST,"Value List",true),
                    new ParameterSyntax(ParameterSyntax.PT_TEST_EXPRESSION,"Match Expression",false),
				}),
				new FunctionSyntax(__Delete,"Delete",new ParameterSyntax[]{
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true),									
					new ParameterSyntax(ParameterSyntax.PT_TEST_EXPRESSION,"Match Expression",false)
				}),
				new FunctionSyntax(__Clear,"Clear",new ParameterSyntax[]{
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true)					
				}),
				new FunctionSyntax(__Load,"Load",new ParameterSyntax[]{
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true),
					new ParameterSyntax(ParameterSyntax.PT_STRING,"File Name",true)
				}),
				new FunctionSyntax(__Save,"Save",new ParameterSyntax[]{					
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true),
					new ParameterSyntax(ParameterSyntax.PT_STRING,"File Name",true)
				}),
				new FunctionSyntax(__ToXML,"ToXML",new ParameterSyntax[]{
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true),
					new ParameterSyntax(ParameterSyntax.PT_SYMBOL,"Symbol Name",true)
				}),
				new FunctionSyntax(__ParseXML,"ParseXML",new ParameterSyntax[]{
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true),
					new ParameterSyntax(ParameterSyntax.PT_STRING,"XML String",true)
				}),
				new FunctionSyntax(__Sort,"Sort",new ParameterSyntax[]{
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true),
					new ParameterSyntax(ParameterSyntax.PT_STRING,"Sort Definition",true)
				}),
				new FunctionSyntax(__Copy,"Copy",new ParameterSyntax[]{
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"ADOM Name",true),
					new ParameterSyntax(ParameterSyntax.PT_ADOM,"New ADOM Name",true)
				})	
	});
		
	/**
	 * Scratch state passed from getValues to getSymbols: getValues resets and refills these
	 * counters, and getSymbols reads them straight after it.
	 */
	private int impliedSymbolCount=0;
    private int symbolCount=0;
    private int asterixIndex=-1;
		
	/**
	 * The resolver's request is passed to the superclass and is also stored here, so this class
	 * and CustomLanguage work on the same request.
	 */
	public AML(MMSymbolResolver sr,Logger parent) {
		super(sr.getRequest(),parent);
		this.sr=sr;
		this.request=sr.getRequest();			
	}

    /**
     * When set, its block's field names are what a "*" value expands to if there is no item node
     * to take child names from.
     */
    public void setProcessRecord(ProcessRecord prec) {
        this.prec=prec;
    }
		
	public int execute(String str) throws CLException {		
		return super.execute(str);
	}
		
	/**
	 * Casts parms by position as laid down in the syntax table. Any exception, including a
	 * ClassCastException from a mismatched argument or an AMLException from an operation, is
	 * rethrown wrapped in CLException. An unknown funcid matches no case and returns 0.
	 */
	public int executeFunction(int funcid,Object[] parms) throws CLException {
		int result=0;
		try {
			switch(funcid) {
				case __Get:
					result=Get((ADOMName) parms[0],(Object[]) parms[1],(Object[]) parms[2],(Expression) parms[3]);
					break;
				case __Insert:
					result=Insert((ADOMName) parms[0],(Object[]) parms[1],(Object[]) parms[2],
										(Expression) parms[3],(Boolean) parms[4]);
					break;
				case __Copy:
					result=Copy((ADOMName) parms[0],(ADOMName) parms[1]);
					break;					
				case __Update:
					result=Update((ADOMName) parms[0],(Object[]) parms[1],(Object[]) parms[2],(Expression) parms[3]);
					break;
				case __Delete:
					result=Delete((ADOMName) parms[0],(Expression) parms[1]);                        
					break;
				case __Clear:
					result=Clear((ADOMName) parms[0]);
					break;
				case __Load:
					result=Load((ADOMName) parms[0],(String) parms[1]);
					break;
				case __Save:
					result=Save((ADOMName) parms[0],(String) parms[1]);
					break;
				case __ToXML:
					result=ToXML((ADOMName) parms[0],(Symbol) parms[1]);
					break;
                case __ParseXML:
					result=ParseXML((ADOMName) parms[0],(String) parms[1]);
					break; 
                case __Sort:
					result=Sort((ADOMName) parms[0],(String) parms[1]);
					break;                                                      				
			}
		}
		catch(Exception e) {
			throw new CLException(e);
		}
		return result;
	}
		
	public LanguageSyntax getSyntax() {
		return lang;
	}
		
	/**
	 * If the ADOM does not exist, the symbol is left unchanged and 0 is still returned.
	 */
	private int ToXML(ADOMName adomName,Symbol sym) throws AMLException {		
		ADOM adom=ADOMUtils.findADOM(request,adomName.toString());		// try finding ADOM
		if (adom!=null) {			
            try {
                sr.setValue(sym.toString(),adom.toXml(null));           // convert and store XML string in variable
            }
            catch(Exception e) {
                throw new AMLException(e);
            }
		}
		return 0;
	}
            
    /**
     * An existing ADOM is reused after being cleared. Otherwise one is created in the scope given
     * by its scope letter: 'a' for application, 'r' for request, 's' for session.
     */
    private int ParseXML(ADOMName adomName,String xml) throws AMLException {		
		ADOM adom=ADOMUtils.findADOM(request,adomName.toString());		// try finding ADOM
		if (adom==null) {          
            switch(adomName.getScope()) {
                case 'a':
                    adom=request.newApplicationADOM(adomName.getName());
                    break;	
                case 'r':
                    adom=request.newRequestADOM(adomName.getName());                    
                    break;
                case 's':
                    adom=request.newSessionADOM(adomName.getName());                    
                    break;                
            }                                              
        }
        else {
            adom.clear();
        }
        // Null or empty input skips parsing, so ParseXML with an empty string simply creates or
        // empties the ADOM.
        if (xml!=null && xml.length()>0)
        {
            try {
                adom.parseXML(xml);               
            }
            catch(Exception e) {
                throw new AMLException(e);
            }
        }
		return 0;
	}                
    
    /**
     * A missing ADOM makes this do nothing. How sortDefinition is read is left to ADOM.sort.
     */
    private int Sort(ADOMName adomName,String sortDefinition) throws AMLException {		
		ADOM adom=ADOMUtils.findADOM(request,adomName.toString());		// try finding ADOM
		if (adom!=null) {			
            try {
                adom.sort(sortDefinition);
            }
            catch(Exception e) {
                throw new AMLException(e);
            }
		}
		return 0;
	}
    
	/**
	 * The ADOM is created or cleared before the file is checked. Loading a file that does not
	 * exist therefore leaves an empty ADOM, not the previous contents.
	 */
	private int Load(ADOMName adomName,String fileName) throws AMLException {		
		ADOM adom=ADOMUtils.findADOM(request,adomName.toString());		// try finding ADOM
		if (adom==null) {          
            switch(adomName.getScope()) {
                case 'a':
                    adom=request.newApplicationADOM(adomName.getName());
                    break;	
                case 'r':
                    adom=request.newRequestADOM(adomName.getName());                    
                    break;
                case 's':
                    adom=request.newSessionADOM(adomName.getName());                    
                    break;                
            }                                              
        }
        else {
            adom.clear();
        }
		// The path is resolved through request.getRealFile. A file that does not exist is not
		// treated as an error.
		File f=request.getRealFile(fileName);		
		if (f.exists()) {
            try {
                adom.loadFromFile(f);
            }
            catch(Exception e) {
                throw new AMLException(e);
            }
		}		
		return 0;
	}
		
	/**
	 * Writes to the file returned by getOutputFile with an XML content type, then logs the
	 * absolute path when level 2 logging is on.
	 */
	private int Save(ADOMName adomName,String fileName) throws AMLException {
		ADOM adom=ADOMUtils.findADOM(request,adomName.toString());		// try finding ADOM				
		File f=request.getOutputFile(fileName,"text/xml");	
        try {
            adom.saveToFile(f);
        }
        catch(Exception e) {
            throw new AMLException(e);
        }
		if (logger.LEVEL2) logger.print("XML is saved to file "+f.getAbsolutePath());
		return 0;
	}
								
	/**
	 * Takes the first item that matches where, evaluates each value with that item pushed, and
	 * stores the result in the target symbol at the same index.
	 */
	private int Get(ADOMName adomName,Object[] vlist,Object[] slist,Expression where) throws AMLException {
		ADOM adom=ADOMUtils.findADOM(request,adomName.toString());		// try finding ADOM
		if (adom==null) 
			throw new AMLException("ADOM_MISSING",new String[]{adomName.getName()},null);
		// With createNew true, finding no match gives a new empty item that is not attached to the
		// ADOM. Values are then evaluated against that empty node.
		ADOMNode item=selectNode(adom,where,true);						// select item
		Evaluable[] values=getValues(vlist,item);						// get values
		Symbol[] symbols=getSymbols(slist);								// get symbols
		// The lengths compared are those after expansion, so a "*" value needs a "*" target at the
		// same list position.
		if (symbols.length!=values.length)
			throw new AMLException("AML_EXCEPTION:SYMBOL_AND_VALUE_ARRAYS_INCONSISTENT");						
        try {
            try {
                // The finally pops the item even if an evaluation throws, which keeps the
                // resolver's node stack balanced.
                sr.pushADOMNode(item);
                for(int j=0;j<symbols.length;j++) {
                    Symbol s=symbols[j];
                    Evaluable e=values[j];                                            					
                    // A "?" target comes from an expanded "*" and needs the paired value to be a
                    // Symbol. The result is stored under the target's getSTS() prefix, a ':' and
                    // the value symbol's name, e.g. value symbol price becomes <prefix>:price.
                    if (s.getName().equals("?"))										// store all
                    {
                        sr.setValue(s.getSTS()+":"+((Symbol) e).getName(),EvalUtils.toStr(e.evaluate(sr)));		// store it here
                    }
                    else
                    {
                        String val=EvalUtils.toStr(e.evaluate(sr));
                        // Mode 0 covers only the store into the named symbol; the value was
                        // already evaluated above.
                        sr.setAdomNodeProcessingMode(0);
                        sr.setValue(s.toString(),val);
                        sr.resetAdomNodeProcessingMode();
                    }
                }
            }
            finally {
                sr.popADOMNode();
            }
        }
        catch(Exception e) {
            throw new AMLException(e);
        }
		return 0;
	}

	/**
	 * When there is no match expression, every item is removed. Matches are collected in full
	 * before any removal, so removing nodes does not disturb the walk over adom.getNodes().
	 */
	private int Delete(ADOMName adomName,Expression where) throws AMLException {
		ADOM adom=ADOMUtils.findADOM(request,adomName.toString());		// try finding ADOM
		if (adom==null) 
			throw new AMLException("ADOM_MISSING",new String[]{adomName.getName()},null);
		ADOMNode[] items=findItems(adom,where);							// select items
        try {
            for(int i=0;i<items.length;i++) {
                ADOMNode item=items[i];      
                adom.removeNode(item);                                
            }
        }
        catch(Exception e) {
            throw new AMLException(e);
        }
		return 0;
	}

	/**
	 * The source must exist; the target need not. An existing target is first removed from its
	 * scope, then a clone of the source is stored under the key "ADOM_" plus the target name in
	 * the target's scope.
	 */
	private int Copy(ADOMName adomName,ADOMName newADOMName) throws AMLException {
		ADOM adom=ADOMUtils.findADOM(request,adomName.toString());		// try finding ADOM
		if (adom==null) 
			throw new AMLException("ADOM_MISSING",new String[]{adomName.getName()},null);		
        ADOM newADOM=ADOMUtils.findADOM(request,newADOMName.toString());
        // This reference is dropped afterwards, because newADOM is overwritten by the clone below.
        if (newADOM!=null) Clear(newADOMName);  // clear the ADOM
        try {
            newADOM=(ADOM) adom.clone();
        }
        catch(CloneNotSupportedException ex) {
            throw new AMLException(ex);
        }
        // need to set it to the scope
		switch(newADOMName.getScope()) {
			case 'a':
				request.getContext().setAttribute("ADOM_"+newADOMName.getName(),newADOM);
				break;
			case 'r':
				request.setAttribute("ADOM_"+newADOMName.getName(),newADOM);
				break;								
			case 's':
				request.getSession().setAttribute("ADOM_"+newADOMName.getName(),newADOM);
				break;
		}		
		return 0;
	}
		
	/**
	 * slist comes before vlist here, following the syntax table's order of Node List then Value
	 * List. Values are expanded with a null item, so a "*" takes its names from the process
	 * record's field names.
	 */
	private int Insert(ADOMName adomName,Object[] slist,Object[] vlist,Expression match,Boolean replace) throws AMLException {
        ADOM adom=ADOMUtils.findADOM(request,adomName.toString());		// try finding ADOM
		if (adom==null) {          
            switch(adomName.getScope()) {
                case 'a':
                    adom=request.newApplicationADOM(adomName.getName());
                    break;	
                case 'r':
                    adom=request.newRequestADOM(adomName.getName());                    
                    break;
                case 's':
                    adom=request.newSessionADOM(adomName.getName());                    
                    break;                
            }                                              
        }                
		Evaluable[] values=getValues(vlist,null);						// get values
		Symbol[] symbols=getSymbols(slist);								// get symbols
		if (symbols.length!=values.length)
			throw new AMLException("AML_EXCEPTION:SYMBOL_AND_VALUE_ARRAYS_INCONSISTENT");						
        try {
            ADOMNode item=null;            
		    if (match!=null)
            {
                item=selectNode(adom,match,false);						// select item
                // Only an explicit false skips a matched item; a null or true Replace overwrites
                // it.
                if (item!=null && replace!=null && replace==false) return 0;            // don't overwrite existing...                
		    }            
            if (item==null) {
                item=new ADOMNode("item");
                adom.addNode(item);
                // increment counter
                int nodeid=0;
                try {
                    nodeid=Integer.parseInt(adom.getNodeValue("incr"));
                    nodeid++;
                }
                catch(Exception e) {
                }
                adom.setNodeValue("incr",""+nodeid);
                item.addAttribute("id",""+nodeid);                
            }
            updateItem(item,symbols,values);
        }
        catch(Exception e) {
            throw new AMLException(e);
        }
		return 0;
	}
		
	/**
	 * Every matching item, or every item when where is null, gets the same list of assignments.
	 * Each value is evaluated separately for each item.
	 */
	private int Update(ADOMName adomName,Object[] slist,Object[] vlist,Expression where) throws AMLException {
		ADOM adom=ADOMUtils.findADOM(request,adomName.toString());		// try finding ADOM
		if (adom==null) 
			throw new AMLException("ADOM_MISSING",new String[]{adomName.getName()},null);
		ADOMNode[] items=findItems(adom,where);					// find items (more than 1 allowed here)
		Evaluable[] values=getValues(vlist,null);						// get values
		Symbol[] symbols=getSymbols(slist);								// get symbols
		if (symbols.length!=values.length)
			throw new AMLException("AML_EXCEPTION:SYMBOL_AND_VALUE_ARRAYS_INCONSISTENT");						
        try {
            for(int i=0;i<items.length;i++) {
                // update each items
                ADOMNode item=items[i];
                updateItem(item,symbols,values);
            }
        }
        catch(Exception e) {
            throw new AMLException(e);
        }
		return 0;
	}
		
	/**
	 * Copies only the child nodes' names and values into a new "item" node. Attributes and
	 * anything below those children are not copied.
	 */
	private ADOMNode cloneItem(ADOMNode item) {
		ADOMNode clone=new ADOMNode("item");
		Iterator itr=item.getNodes();
		while(itr.hasNext()) {
			ADOMNode snode=(ADOMNode) itr.next();
			ADOMNode tnode=new ADOMNode(snode.getName(),snode.getValue());
			clone.addNode(tnode);
		}
		return clone;
	}

	private void updateItem(ADOMNode item,Symbol[] symbols,Evaluable[] values) throws Exception
    {
		// Expressions read from this snapshot while writes go to the real item. A later assignment
		// in the same call therefore sees the old value: assigning a from b and b from a swaps the
		// two.
		ADOMNode clone=cloneItem(item);
        try {
            sr.pushADOMNode(clone);
            for(int j=0;j<symbols.length;j++) {
                Symbol s=symbols[j];
                // For a "?" target, the name of the node written comes from the value symbol. For
                // example, an expanded field named price writes the node price.
                if (s.getName().equals("?"))
                {
                    // implied target: the value symbol's own name is the node name
                    Symbol e=(Symbol) values[j];
                    // Mode 2 is in force only while the value is evaluated, and is reset before
                    // the write.
                    sr.setAdomNodeProcessingMode(2);
                    String val=EvalUtils.toStr(e.evaluate(sr));
                    sr.resetAdomNodeProcessingMode();
                    setItemNodeValue(item,e.getName(),val);
                }
                else                                        
                {
                    Evaluable e=values[j];
                    sr.setAdomNodeProcessingMode(2);
                    String val=EvalUtils.toStr(e.evaluate(sr));
                    sr.resetAdomNodeProcessingMode();                                
                    setItemNodeValue(item,s.getName(),val);
                }
            }
        }
        finally {
            sr.popADOMNode();
        }
	}
		
	private void setItemNodeValue(ADOMNode item,String sym,String value) {
		if (sym.charAt(0)=='@') 
			item.addAttribute(sym.substring(1),value);
		else 
			item.setNodeValue(sym,value);
	}
		
	/**
	 * True when any entry in slist has exactly this name. Every entry must be a Symbol, or the
	 * cast throws ClassCastException.
	 */
	private boolean overriden(String name,Object[] slist) {
		for(int i=0;i<slist.length;i++) {
			Symbol s=(Symbol) slist[i];
			if (s.getName().equals(name)) return true;
		}
		return false;
	}
		
	/**
	 * Removes the ADOM from its scope rather than emptying it. An unknown scope letter does
	 * nothing.
	 */
	private int Clear(ADOMName adomName) throws AMLException {
		adomName.getScope();
		switch(adomName.getScope()) {
			case 'a':
				request.removeApplicationADOM(adomName.getName());
				break;
			case 'r':
				request.removeRequestADOM(adomName.getName());
				break;								
			case 's':
				request.removeSessionADOM(adomName.getName());
				break;
		}
		return 0;
	}
		
	/**
	 * Replaces a single "*" with one Symbol per child node of item, or per field name of the
	 * process record's block when item is null. Any other entry passes through unchanged. Example:
	 * vlist [price, *] with item children a and b gives [price, a, b], asterixIndex 1, symbolCount
	 * 3 and impliedSymbolCount 2.
	 */
	private Evaluable[] getValues(Object[] vlist,ADOMNode item) throws AMLException {
		boolean already=false;
		ArrayList a=new ArrayList();		
        asterixIndex=-1;
		symbolCount=0;
		impliedSymbolCount=0;
		for(int i=0;i<vlist.length;i++) {
			Object o=vlist[i];
            boolean done=false;                    
			// A second "*" in the same value list throws, because only one expansion can be
			// matched against the targets.
			if ((o instanceof Symbol) && ((Symbol) o).getName().equals("*")) {
				if (already)
					throw new AMLException("AML_EXCEPTION:ASTERIX_USED_MORE_THAN_ONCE");
				asterixIndex=i;
				already=true;                                    
                // The item's child nodes take priority over the record's fields. If both are
                // missing, "*" expands to nothing.
                if (item!=null) {
                    Iterator itr=item.getNodes();				
                    while(itr.hasNext()) {
                        ADOMNode n=(ADOMNode) itr.next();
                        impliedSymbolCount++;
                        symbolCount++;
                        a.add(new Symbol(n.getName()));					
                    }
                }
                else if (prec!=null) {
                    String[] fnames=prec.getBlock().getFieldNames();
                    for(int x=0;x<fnames.length;x++) {
                        String sn=fnames[x];
                        impliedSymbolCount++;
                        symbolCount++;                        
                        a.add(new Symbol(sn));					
                    }
                }
			}
			else {
				symbolCount++;
				a.add((Evaluable) o);
			}
		}
		Evaluable[] result=new Evaluable[a.size()];
		a.toArray(result);		
		return result;
	}
		
	/**
	 * Each entry must be a Symbol. A "*" becomes "v:?" targets, numbering impliedSymbolCount when
	 * the values expanded a "*", and symbolCount otherwise. Continuing the getValues example,
	 * [total, *] gives [total, v:?, v:?], whose length 3 matches the values. [*, total] fails
	 * because index 0 differs from asterixIndex 1.
	 */
	private Symbol[] getSymbols(Object[] slist) throws AMLException {
		boolean already=false;
		ArrayList a=new ArrayList();
		for(int i=0;i<slist.length;i++) {
			Object o=slist[i];
			if (!(o instanceof Symbol)) 
				throw new AMLException("AML_EXCEPTION:INVALID_SYMBOL",new String[]{o.toString()},null);
			Symbol sym=(Symbol) o;
			if (sym.getName().equals("*")) {
				if (already) 
					throw new AMLException("AML_EXCEPTION:ASTERIX_USED_MORE_THAN_ONCE");							
				already=true;
				if (impliedSymbolCount>0 && i!=asterixIndex) 
					throw new AMLException("AML_EXCEPTION:ASTERIX_POSITIONS_MISMATCH");							
				// expand the asterisk into one implied target per value
				int cnt=(impliedSymbolCount>0 ? impliedSymbolCount : symbolCount);
				for(int j=0;j<cnt;j++)
					a.add(new Symbol("v:?"));
			}
			else
				a.add(sym);
		}
		Symbol[] result=new Symbol[a.size()];
		a.toArray(result);		
		return result;
	}
	
	/**
	 * Only children named "item" are checked. It returns the first one for which where is true, or
	 * the first item at all when where is null. The finally pops the pushed item even when
	 * returning from inside the try.
	 */
	private ADOMNode selectNode(ADOM adom,Expression where,boolean createNew) throws AMLException {
		Iterator i=adom.getNodes();
		while(i.hasNext()) 
		{
			ADOMNode item=(ADOMNode) i.next();
			if (item.getName().equals("item"))
			{
                try {
                    sr.pushADOMNode(item);
                    try {
                        if (where==null) return item;
                        if (where.evalBool(sr)) return item;					                
                    }
                    catch(Exception e) {
                        throw new AMLException(e);
                    }
                }
                finally {
                    sr.popADOMNode();
                }
			}
		}
		// The node created here is not added to the ADOM; the caller decides whether to attach it.
		if (createNew)  {
			return new ADOMNode("item");
		}
		else 
			return null;
	}
	
	/**
	 * Walks the items the same way as selectNode but keeps every match in document order. If
	 * nothing matches, it returns an empty array, not null.
	 */
	private ADOMNode[] findItems(ADOM adom,Expression where) throws AMLException {
		ArrayList a=new ArrayList();
		Iterator i=adom.getNodes();
		while(i.hasNext()) 
		{
			ADOMNode item=(ADOMNode) i.next();
			if (item.getName().equals("item"))
			{
                try {
                    sr.pushADOMNode(item);
                    try {
                        if (where==null) {
                            a.add(item);
                        }
                        else {
                            if (where.evalBool(sr)) {
                                a.add(item);
                            }
                        }
                    }
                    catch(Exception e) {
                        throw new AMLException(e);
                    }
                }
                finally {
                    sr.popADOMNode();
                }
			}
		}
		ADOMNode[] result=new ADOMNode[a.size()];
		a.toArray(result);		
		return result;
	}
	
}
