/*
 * Fills a result document with one "item" node per line of a text file, after an optional
 * precondition and optional paging. doService resolves the file, encoding, separator and mapping
 * parameters, builds a RecordMap and opens the file. readRecord then splits each line into
 * fieldValues and evaluates every field expression with this object pushed as a symbol-resolver
 * assistant, so LINE, _COLNR_n and column letters resolve against the current line. The fields
 * line, fieldValues, lineCount, matchCount and reader are shared between these helpers and change
 * for each line read.
 */
package com.dalneto.mmcomp.filer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.cache.VariablePool;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.Paging;
import org.obsara.evaluator.EvalUtils;
import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.SymbolResolver;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class RecordQueryDataService implements DataService,SymbolResolver
{

  private ConfigParameter fileParam;
  private ConfigParameter typeParam;
  private ConfigParameter separatorParam;
  private ConfigParameter mappingParam;
  private ConfigParameter preconditionParam;
  private ConfigParameter encodingParam;
  /**
   * '2' means whole-line records: the separator is cleared, so each line becomes a single field.
   */
  private char type;
  private BufferedReader reader=null;
  private RecordMap recordMap=null;
  private VariablePool variables=null;
  private int lineCount=0;
  private MMSymbolResolver symbolResolver=null;
  private String separator=null;
  private Paging paging;
  private DataServiceContext context;
  private ADOM adom;
  private String line;
  private String[] fieldValues;
  private int matchCount=0;  

  private DataSourceConfig dataSourceConfig;
  
	public  void doService(ADOM _adom, DataServiceContext _context) throws ServiceException 
  {
    if (!Filer.checkLicence(_context.getRequest())) 
    {
      // Refuses to run without the extra filer licence, before any parameter or file is touched.
      throw new FilerExtraException("NO_LICENCE_AVAILABLE",new String[]{"mor.Filer.Extra"},null);
    }
    context=_context;
    adom=_adom;
    if (context.logger.LEVEL1) 
      context.logger.print("Record Query Data Service started...\n");
    
    dataSourceConfig=context.getDataSourceConfig();
      
    ObsaRaRequest request=context.getRequest();
    variables=request.getVPool();      
    symbolResolver=request.getSymbolResolver();
    fileParam=dataSourceConfig.getParameter("file");
    typeParam=dataSourceConfig.getParameter("type");
    separatorParam=dataSourceConfig.getParameter("sep");
    mappingParam=dataSourceConfig.getParameter("map");
    preconditionParam=dataSourceConfig.getParameter("rsp");
    encodingParam=dataSourceConfig.getParameter("enc");
    // Defaults to '1' when no type is configured.
    type=typeParam.resolve(request).charValue('1');          
    separator=separatorParam.resolve(request).stringValue("");
    if (type=='2') 
    {
      separator="";
    }
    
    if (context.logger.LEVEL1)   
    {
      context.logger.print("Process Parameters : -\n"+
                           "\t File Name        : "+fileParam+"\n"+
                           "\t File Encoding    : "+encodingParam+"\n"+
                           "\t Fields           : "+typeParam+"\n"+
                           "\t Seperator        : "+separator+"\n"+
                           "\t Mappings         : "+mappingParam+"\n"+
                           "\t Precondition     : "+preconditionParam           
                          );
    }


    String fileName;
    String enc;
    String mapping;
    try
    {
      fileName=fileParam.resolve(request).stringValue();
      // Files are decoded as ISO-8859-1 unless an encoding is configured.
      enc=encodingParam.resolve(request).stringValue("iso-8859-1");
      mapping=mappingParam.resolve(request).stringValue("");
    }
    catch (ConfigParameterException cpe) 
    {
      throw new ServiceException(cpe);
    }
    if (fileParam.hasMScript()) 
    {
      if (context.logger.LEVEL2) 
      {
        context.logger.print("File Name (after resolving) : "+fileName);
      }
    }        
    
    try 
    {      
      // The assistant must be pushed before any field or precondition is evaluated; the finally
      // block pops it even when reading fails.
      symbolResolver.pushAssistant(this);
      try 
      {
        // A non-empty separator marks separated records, so bare column numbers in the mapping
        // become _COLNR_ references.
        recordMap=new RecordMap(mappingParam.resolve(request).stringValue(""),separator.length()>0);
        lineCount=0;
        if (mappingParam.hasMScript())
        {
          if (context.logger.LEVEL2)
          {
            context.logger.print("Column Mappings (after resolving) : "+mapping);
          }
        }
        File file=request.getRealFile(fileName);
        if (context.logger.LEVEL2)
        {
          context.logger.print("Absolute Input File Name : "+file.getAbsolutePath());
        }          
        // Closes a reader left from an earlier call on the same instance before a new one is
        // opened.
        if (reader!=null) reader.close();
        FileInputStream fis=new FileInputStream(file);
        InputStreamReader is=new InputStreamReader(fis,enc);
        reader=new BufferedReader(is);      
        paging=context.getPaging();
        // Zero items per page means no paging: every matching line is added.
        if (paging.getItemsPerPage()==0)
        {
          addAllRecords();
        }
        else
        {
          matchCount=0;
          // skipRecords returns false when the file ends before the skip amount of matches is
          // reached. The total found is then handed to paging, and the file is reopened and
          // skipped again from the first line.
          if (!skipRecords(paging.getSkipAmount())) 
          {
            paging.setNumberOfItems(matchCount);
            matchCount=0;
            reader.close();
            fis=new FileInputStream(file);
            is=new InputStreamReader(fis,enc);
            reader=new BufferedReader(is);
            skipRecords(paging.getSkipAmount());              
          }
          addPage(paging.getItemsPerPage(),paging.getPagesPerBlock());
          // A page that came out empty after a skip is handled the same way: the file is reread
          // from the start and the page is built again.
          if ( (paging.getSkipAmount()>0) && (adom.getNodeCount()==0))
          { // no records
            paging.setNumberOfItems(matchCount);
            matchCount=0;
            reader.close();
            fis=new FileInputStream(file);
            is=new InputStreamReader(fis,enc);
            reader=new BufferedReader(is);
            skipRecords(paging.getSkipAmount());              
            addPage(paging.getItemsPerPage(),paging.getPagesPerBlock());
          }
          // By now matchCount counts the skipped matches, the page and any matches counted after
          // it, so it is reported as the number of items.
          paging.setNumberOfItems(matchCount);
        }        
        reader.close();
      }
      finally 
      {
        symbolResolver.popAssistant();
      }
    }
    catch (Exception e) 
    {
      throw new ServiceException(e);
    }    
	}
  
  private String[] splitFields()
  {
    // Without a separator the whole line is the only field, so _COLNR_0 and "A" both resolve to
    // it.
    if (separator.length()==0) 
    {
      String[] sa=new String[1];
      sa[0]=new String(line);
      return sa;
    }
    // Only the first character of the separator is used.
    StringParser sp=new StringParser(line,separator.charAt(0));
    ArrayList list=new ArrayList();
    while (sp.hasMore())
    {
      String part=sp.nextItem();
      // A quoted part loses its outer quotes and doubled quotes collapse, so "a""b" becomes a"b. A
      // part of exactly two quote characters is kept unchanged.
      if (part.length()>2 && part.startsWith("\"") && part.endsWith("\""))
      {
        part=part.substring(1,part.length()-1).replaceAll("\"\"", "\"");
      } 
      list.add(part);
    }
    String[] sa=new String[list.size()];
    list.toArray(sa);
    return sa;
  }

  private ADOMNode createRecord() throws ServiceException
  {
    // fieldValues must be set before any expression runs, because getValue reads it.
    fieldValues=splitFields();
    ADOMNode record=new ADOMNode("item");
    for (int i=0;i<recordMap.fields.length;i++) 
    {
      FieldMap fm=recordMap.fields[i];
      String name=fm.name;      
      String value="";
      try
      {
        // Fields are evaluated in mapping order, and each value is also put into the request's
        // variable pool under the field name.
        value=fm.expression.eval(symbolResolver);
        variables.put(name,value);
        record.setNodeValue(name,value);
        if (context.logger.LEVEL3) 
          context.logger.print(" Extracted "+XString.fixed(name,20)+":"+value);
      }
      catch(EvaluationException ee) 
      {
        throw new ServiceException(ee);
      }
    }    
    return record;
  }

  private ADOMNode readRecord() throws IOException,ServiceException
  {
    // Returns null at end of file without changing lineCount.
    line=reader.readLine();    
    if (line==null) return null;    
    // _IRCOUNT is the 1-based number of the line being read and counts every line, including those
    // the precondition later rejects.
    variables.put("_IRCOUNT",(++lineCount)+"");
    return createRecord();
  }
  
  private void addAllRecords() throws ServiceException
  {
    try 
    {
      ADOMNode record=readRecord();
      while (record!=null) 
      {
        // The precondition is evaluated after the record is built, so it sees the current line's
        // columns and field values. An empty precondition accepts every line.
        if (preconditionParam.isEmpty() || preconditionParam.expressionValue().evalBool(symbolResolver))
        {
          adom.addNode(record);
        }      
        record=readRecord();
      }
    }
    catch (Exception e) 
    {
      throw new ServiceException(e);
    }
  }

  /**
   * ipp is the number of items per page and ppb the number of pages per block. mcpn counts matches
   * made in this call; the first ipp are added.
   */
  private void addPage(int ipp,int ppb) throws ServiceException
  {
    int mcpn=0; // match count on page number
    boolean mp=false;
    try 
    {
      ADOMNode node=readRecord();
      while (node!=null) 
      {
        if (preconditionParam.isEmpty() || preconditionParam.expressionValue().evalBool(symbolResolver))
        {
          matchCount++;
          mcpn++; // match count on page number
          if (mcpn<=ipp) 
          { // add record to page
            adom.addNode(node);
          }
          else 
          { // page full
            // With ppb below 1, reading stops at the first match past the page. One more raw line
            // is read to tell whether the file continues. With ipp 10, the stop comes at the 11th
            // match, so matchCount is at least 11 and more pages are reported.
            if (ppb<1) 
            {
              mp=false;
              boolean morePages=reader.readLine()!=null;
              paging.setMorePages(morePages || (matchCount>paging.getItemsPerPage()));
              paging.setLastPage(!morePages);
              break;
            }
          }
        }        
        // When ppb is 1 or more, matches past the page keep being counted to the end of file
        // without being added. With ipp 10 and 35 matching lines, 10 nodes are added and
        // matchCount ends at 35.
        node=readRecord();
      }
      if (mp) 
      {      
        paging.setTotalNumberOfItems(matchCount);        
        paging.setMorePages(matchCount>paging.getItemsPerPage());
        paging.setLastPage((mcpn<=ipp));
      }
    }
    catch (Exception e) 
    {
      throw new ServiceException(e);
    }
  }
  
  private boolean skipRecords(int n) throws ServiceException,IOException,EvaluationException
  {
    // A skip of zero reads nothing and reports success.
    if (n==0) return true;
    int skipped=0;
    ADOMNode record=readRecord();
    while (record!=null) 
    {
      if (preconditionParam.isEmpty() || preconditionParam.expressionValue().evalBool(symbolResolver))
      {
        matchCount++;      
        skipped++;      
        // The running total is stored after each skipped match. If only 15 lines match a skip of
        // 20, this returns false with matchCount 15.
        paging.setTotalNumberOfItems(matchCount);
        if (skipped>=n) 
        {
          return true;
        }        
      }
      record=readRecord();
    }
    return false;
  }
      
  //------------------ SymbolResolver ----------------------------------

	public int getType(String varName) throws EvaluationException
	{
    // LINENUM is typed as a number and answered by getNumberValue with the current 1-based line
    // count.
    if (varName.equals("LINENUM")) 
    {
      return 1;
    }
    return 0;
	}
	
	public String getValue(String name) throws EvaluationException
	{
    // LINE yields the raw, unsplit current line.
    if (name.equals("LINE")) 
    {
      return line;
    }
    else if (name.startsWith("_COLNR_")) 
    {
      // The text after "_COLNR_" is a 0-based column, so "_COLNR_2" gives fieldValues[2].
      String s=name.substring(7);
      if (EvalUtils.isNumber(s)) {
        int n=Integer.parseInt(s);
        if (n<fieldValues.length) 
        {
          return fieldValues[n];
        }
      }
    }
    else 
    {
      // Column letters index the same array, so "C" also gives fieldValues[2].
      int fieldIndex=RecordMap.getFieldIndex(name);      
      if (fieldIndex>-1 && fieldIndex<fieldValues.length) 
      {
        return fieldValues[fieldIndex];
      }
    }
    // Unknown names and columns beyond the end of the line give null here.
    return null;
	}

	public String getStringValue(String varName) throws EvaluationException
	{
    throw new UnsupportedOperationException("Not supported yet.");
	}

	public double getNumberValue(String varName) throws EvaluationException
	{
    if (varName.equals("LINENUM")) 
    {
      return lineCount;
    }
    return 0;
	}

	public boolean getBoolValue(String varName) throws EvaluationException
	{
    throw new UnsupportedOperationException("Not supported yet.");
	}

	public void setValue(String varName, String value) throws EvaluationException
	{
    throw new UnsupportedOperationException("Not supported yet.");
	}

}
