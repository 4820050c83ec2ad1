/*
 * Runs as a query process over an ADOM, producing one record per "item" node that passes an
 * optional query expression. prepare reads the configuration and gets the symbol resolver.
 * processRecord then locates the ADOM and starts an iterator over the root's children.
 * getNextResultRecord is called repeatedly, returning null when the items run out. Each candidate
 * item is pushed on the resolver so the query expression can read its fields. Columns come from
 * fieldsToInclude, either a comma list with optional aliases or every field of the first item.
 */
package org.obsara.mmcomp.adom;

import java.util.ArrayList;
import java.util.Iterator;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.adom.ADOMUtils;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.process.MemoryProcessRecord;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.process.QueryProcess;
import org.obsara.util.StringParser;

public class ADOMQueryProcess
  extends QueryProcess
{
  private ConfigParameter cpAdomName;
  private ConfigParameter cpScope;
  private ConfigParameter cpQuery;
  private ConfigParameter cpFieldsToInclude;
  private ArrayList colNames;
  private ArrayList colNamesAs;
  private MMSymbolResolver mmsr;
  private ADOM adom;
  private Iterator itr;

  public void prepare()
    throws ProcessException
  {
    if (logger.LEVEL1)
      logger.print("Process started. " + callDef.getStepCaption());
    try {
      cpAdomName        = processConfig.getParameter("adomName");
      cpScope           = processConfig.getParameter("adomScope");
      cpQuery           = processConfig.getParameter("query");
      cpFieldsToInclude = processConfig.getParameter("fieldsToInclude");
    } catch (ConfigParameterException ex) {
      throw new ProcessException(ex);
    }
    if (logger.LEVEL2)
      logger.print("PROCESS PARAMETERS \n ADOM Name          : " + cpAdomName + "\n ADOM Scope         : " +
                   cpScope + "\n ADOM Query Expr.   : " + cpQuery + "\n Fields to Include  : " +
		   cpFieldsToInclude);
    mmsr = request.getSymbolResolver();
  }

  /**
   * Turns the configured scope digit into the one-letter prefix that findADOM takes, for example
   * '3' becomes "a:". Any unrecognised character is treated like '2'.
   */
  private char getScope()
    throws ConfigParameterException
  {
    char scope = cpScope.resolve(request).charValue('2');
    switch (scope) {
      case '1': return 'r';
      case '2': return 's';
      case '3': return 'a';
      default:  return 's';
    }
  }
  
  public void processRecord(ProcessRecord prec)
    throws ProcessException
  {
    try {

      if (logger.LEVEL2)
        logger.print("Record Index : " + prec.getIndex());

      String adomName = cpAdomName.resolve(request).stringValue();

      if (logger.LEVEL2 && cpAdomName.hasMScript())
        logger.print("ADOM Name after resolving : " + adomName);

      // The lookup key is the scope letter, a colon and the resolved name, for example "s:cart".
      adom = ADOMUtils.findADOM(request,getScope() + ":" + adomName);

      // When the ADOM is not found, itr is set to null and getNextResultRecord returns no records.
      if (adom == null) {
	      itr = null;
	      return;
      }

      itr = adom.getRootNode().getNodes();

      // A placeholder item is pushed so the resolver holds exactly one node from this process.
      // Each later getNextResultRecord pops one node and pushes one, or only pops at the end,
      // which keeps that count balanced.
      mmsr.pushADOMNode(new ADOMNode("item"));
    }
    catch (Exception ex) {
      if (logger.LEVEL1)
        logger.print("Exception occured. Message: " + ex.getMessage());
      throw new ProcessException(ex);
    }
  }

  /**
   * Returns the output names, meaning aliases where given, in the same order as the record fields.
   * The lists are rebuilt on every call.
   */
  public String[] getFieldNames()
    throws ProcessException
  {
    prepareFieldNames();
    String[] result = new String[colNamesAs.size()];
    colNamesAs.toArray(result);

    return result;
  }

  private void prepareFieldNames()
    throws ProcessException
  {
    String fieldList;
    try {
      fieldList = cpFieldsToInclude.resolve(request).stringValue("");
    } catch (ConfigParameterException ex) {
      throw new ProcessException(ex);
    }

    if (logger.LEVEL2 && cpFieldsToInclude.hasMScript())
      logger.print("Fields after resolving : " + fieldList);

    colNames = new ArrayList();
    colNamesAs = new ArrayList();
    
    // Column names are the child names of the node that adom.findNode returns for "item", so every
    // column follows that one item's layout.
    if (fieldList.equals("ALL_ADOM_FIELDS")) {
      if (logger.LEVEL2)
        logger.print("ALL_ADOM_FIELDS requested");
      ADOMNode item = adom.findNode("item");
      if (item != null) {
        Iterator it = item.getNodes();
        while (it.hasNext()) {
          ADOMNode node = (ADOMNode)it.next();
          String name = node.getName();
          colNames.add(name);
          colNamesAs.add(name);
        }
      }
    }
    else {
      String fieldName;
      int colpos;
      StringParser sp = new StringParser(fieldList,',');
      while (sp.hasMore()) {
        fieldName = sp.nextItem().trim();
        if (logger.LEVEL3)
          logger.print("  Field Name : " + fieldName);
	// "alias:field" maps the ADOM field to a different output name
	colpos = fieldName.indexOf(':');
	// For example, "Qty:quantity" reads the field quantity and reports it as Qty. colNames and
	// colNamesAs stay index-aligned.
	if (colpos>-1) {
	  colNames.add(fieldName.substring(colpos+1).trim());
	  colNamesAs.add(fieldName.substring(0,colpos).trim());
	}
	else {
	  colNames.add(fieldName);
	  colNamesAs.add(fieldName);
	}
      }
    }
  }
  
  public MemoryProcessRecord getNextResultRecord()
    throws ProcessException
  {
    if (itr == null)
      return null;

    // Field names are built lazily on the first record if getFieldNames was not called.
    if (colNames == null)
      prepareFieldNames();
    
    if (!itr.hasNext())
      {
	mmsr.popADOMNode();
	return null;
      }
    ADOMNode item = (ADOMNode)itr.next();
    // Non-"item" children are skipped. If the last child is not an item, iteration ends.
    while (itr.hasNext() && !item.getName().equals("item"))
      item = (ADOMNode)itr.next();
    if (!item.getName().equals("item"))
      {
	mmsr.popADOMNode();
	return null;
      }

    // The previous item, or the placeholder, is swapped for the current one, so the query and any
    // MScript resolve against this item.
    mmsr.popADOMNode();
    mmsr.pushADOMNode(item);

    try {
      boolean doit;
      try {
        // An empty query accepts every item.
        doit = cpQuery.isEmpty() ? true : cpQuery.resolve(request).expressionValue().evalBool(mmsr);
      } catch (Exception ex) {
        throw new ProcessException(ex);
      }

      if (doit) {
        MemoryProcessRecord result = new MemoryProcessRecord();

        result.fields = new String[colNames.size()];

        for (int ci=0; ci<colNames.size(); ci++) {
          String colName = (String)colNames.get(ci);
          String colNameAs = (String)colNamesAs.get(ci);
          String colValue = null;
          // "id" is read from the attribute that the insert service assigns, not from a child
          // field.
          if (colName.equals("id")) {
            colValue = item.getAttribute("id");
          }
          else {
            colValue = item.getNodeValue(colName);
          }
        
        if (logger.LEVEL3)
          logger.print("  " + fixedWidth(colNameAs) +
                       " : " + colValue);

          result.fields[ci] = colValue;
        }

        return result;
      }
      else {
        // A rejected item moves on to the next one by recursion, adding one stack level for each
        // consecutive rejection.
        return getNextResultRecord();
      }
    }
    finally {
    }
  }
  
  public void finalizeProcess()
    throws ProcessException
  {
  }


  /**
   * Pads or truncates a name to 20 characters so logged values line up in a column.
   */
  private String fixedWidth(String s) {
    return (s+"                   ").substring(0,20);
  }

}
