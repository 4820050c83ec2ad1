/*
 * Reads a text file line by line as a query process, returning the evaluated mapping fields of
 * each line that passes the "precond" expression. prepare checks the licence and resolves the type
 * and separator. processRecord opens the file and builds the RecordMap through getFieldNames.
 * getNextResultRecord is then called until it returns null, and finalizeProcess closes the reader.
 * The code needs prepare first, because getFieldNames uses separator and mappingParam, and
 * processRecord before getNextResultRecord, because that reads the reader.
 */
package com.dalneto.mmcomp.filer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.obsara.cache.VariablePool;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.EvalUtils;
import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.SymbolResolver;
import org.obsara.process.MemoryProcessRecord;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.process.QueryProcess;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class RecordQueryProcess extends QueryProcess implements SymbolResolver
{
  private ConfigParameter fileParam;
  private ConfigParameter typeParam;
  private ConfigParameter separatorParam;
  private ConfigParameter mappingParam;
  private ConfigParameter preconditionParam;
  private ConfigParameter encodingParam;
  private char type;
  private BufferedReader reader=null;
  private RecordMap recordMap=null;
  private VariablePool variables=null;
  private int lineCount=0;
  private MMSymbolResolver symbolResolver=null;
  private String separator=null;
  /**
   * line and fields hold the current line and its split columns; getValue answers expressions from
   * them.
   */
  private String[] cachedFields=null;
  private String[] fields=null;
  private String line=null;

  public void prepare() throws ProcessException
  {
    try 
    {
      // The licence is checked before any parameter is resolved; the failure is wrapped as a
      // ProcessException by the catch below.
      if (!Filer.checkLicence(request)) 
      {
        throw new FilerExtraException("NO_LICENCE_AVAILABLE",new String[]{"mor.Filer.Extra"},null);
      }
      if (logger.LEVEL1) 
        logger.print("Process started for step "+callDef.getStepCaption()+" ...");
      variables=request.getVPool();      
      symbolResolver=request.getSymbolResolver();
      fileParam=processConfig.getParameter("file");
      typeParam=processConfig.getParameter("type");
      separatorParam=processConfig.getParameter("sep");
      mappingParam=processConfig.getParameter("map");
      preconditionParam=processConfig.getParameter("precond");
      encodingParam=processConfig.getParameter("enc");
      type=typeParam.resolve(request).charValue('1');          
      separator=separatorParam.resolve(request).stringValue("");
      // Type '2' clears the separator, so each line is read as a single field.
      if (type=='2') 
      {
        separator="";
      }
      
      if (logger.LEVEL1) logger.print(
        "Process Parameters : -\n"+
        " File Name        : "+fileParam+"\n"+
        " File Encoding    : "+encodingParam+"\n"+
        " Fields           : "+typeParam+"\n"+
        " Seperator        : "+separator+"\n"+
        " Mappings         : "+mappingParam+"\n"+
        " Precondition     : "+preconditionParam           
      );
    }
    catch (ConfigParameterException cpe) 
    {
      throw new ProcessException(cpe);
    }
    catch (FilerExtraException ce) 
    {
      throw new ProcessException(ce);
    }
  }

  public void processRecord(ProcessRecord record) throws ProcessException
  {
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
      throw new ProcessException(cpe);
    }
    if (fileParam.hasMScript()) 
    {
      if (logger.LEVEL2) 
        logger.print("File Name (after resolving) : "+fileName);
    }
    
    // Builds the RecordMap on the first call only; later processRecord calls reuse it.
    getFieldNames();
    
    // Each processRecord call resets the count and reopens the file, so reading restarts at line
    // one.
    lineCount=0;
    if (mappingParam.hasMScript())
    {
      if (logger.LEVEL2) 
        logger.print("Column Mappings (after resolving) : "+mapping);
    }
    File file=request.getRealFile(fileName);
    if (logger.LEVEL2) 
      logger.print("Absolute Input File Name : "+file.getAbsolutePath());
    try 
    {
      // Closes the reader opened by an earlier processRecord call before a new one is opened.
      if (reader!=null) reader.close();
      FileInputStream fis=new FileInputStream(file);
      InputStreamReader is=new InputStreamReader(fis,enc);
      reader=new BufferedReader(is);      
    }
    catch (Exception e) 
    {
      if (e instanceof ProcessException) 
      {
        throw (ProcessException)e;
      }
      throw new ProcessException(e);
    }
  }

  private String[] splitLine(String line)
  {
    // Without a separator the whole line is the only column, so _COLNR_0 and "A" both resolve to
    // it.
    if (separator.length()==0) 
    {
      String[] sa=new String[1];
      sa[0]=new String(line);
      return sa;
    }
    StringParser sp=new StringParser(line,separator.charAt(0));
    ArrayList list=new ArrayList();
    while (sp.hasMore())
    {
      String part=sp.nextItem();
      // A quoted part loses its outer quotes and doubled quotes collapse, so "a""b" becomes a"b; a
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
  
  private String[] extractFields() throws ProcessException
  {
    // The result is parallel to getFieldNames: slot i holds the value of field i in mapping order.
    String[] outFields=new String[recordMap.fields.length];
    for (int i=0;i<recordMap.fields.length;i++) 
    {
      FieldMap fm=recordMap.fields[i];
      String name=fm.name;      
      String value="";
      try
      {
        value=fm.expression.eval(symbolResolver);
      }
      catch(EvaluationException ee) 
      {
        throw new ProcessException(ee);
      }
      if (logger.LEVEL3) 
        logger.print(" Extracted "+XString.fixed(name,20)+":"+value);
      outFields[i]=value;
    }    
    return outFields;
  }
  
  public void finalizeProcess() throws ProcessException
  {
    if (reader!=null) 
    {
      try 
      {
        reader.close();
      }
      catch (IOException ioe) 
      {
        throw new ProcessException(ioe);
      }
    }
  }
  
  public String[] getFieldNames() throws ProcessException
  {
    // The map is resolved once and cached for the life of the process.
    if (recordMap==null) 
    {
      try 
      {
        // A non-empty separator turns bare column numbers in the mapping into _COLNR_ references.
        recordMap=new RecordMap(mappingParam.resolve(request).stringValue(""),separator.length()>0);
      } 
      catch (Exception e) 
      {
        throw new ProcessException(e);        
      } 
    }
    return recordMap.getFieldNames();
  }
  
  private String[] readFields() throws IOException,ProcessException
  {
    line=reader.readLine();    
    if (line==null) return null;    
    // _IRCOUNT is the 1-based line number and counts lines the precondition later rejects.
    variables.put("_IRCOUNT",(++lineCount)+"");
    // fields must be set before extractFields runs, because the expressions read it through
    // getValue.
    fields=splitLine(line);
    return extractFields();
  }
      
  public MemoryProcessRecord getNextResultRecord() throws ProcessException
  {
    try 
    {
      try 
      {
        // Pushed for one call; the finally block pops it even on failure.
        symbolResolver.pushAssistant(this);
        String[] record=readFields();
        while (record!=null) 
        {
          // Lines failing the precondition are skipped. An empty precondition accepts every line.
          if (preconditionParam.isEmpty() || preconditionParam.expressionValue().evalBool(symbolResolver))
          {
            break;
          }      
          record=readFields();
        }
        // Null marks the end of the file.
        if (record==null) return null;
        MemoryProcessRecord mpr=new MemoryProcessRecord();
        mpr.fields=record;
        return mpr;        
      }
      finally 
      {
        symbolResolver.popAssistant();
      }
    }
    catch (Exception e) 
    {
      throw new ProcessException(e);
    }
  }
    
  //------------------ SymbolResolver ----------------------------------

	public int getType(String varName) throws EvaluationException
	{
    if (varName.equals("LINENUM")) 
    {
      return 1;
    }
    return 0;
	}
	
	public String getValue(String name) throws EvaluationException
	{
    if (name.equals("LINE")) 
    {
      return line;
    }
    else if (name.startsWith("_COLNR_")) 
    {
      // The text after "_COLNR_" is a 0-based column, so "_COLNR_2" gives fields[2], the same
      // column as "C".
      String s=name.substring(7);
      if (EvalUtils.isNumber(s)) 
      {
        int n=Integer.parseInt(s);
        if (n<fields.length) 
        {
          return fields[n];
        }
      }
    }
    else 
    {
      int fieldIndex=RecordMap.getFieldIndex(name);      
      if (fieldIndex>-1 && fieldIndex<fields.length) 
      {
        return fields[fieldIndex];
      }
    }
    // Unknown names and columns beyond the end of the line give an empty string here.
    return "";
	}

	public String getStringValue(String varName) throws EvaluationException
	{
    throw new UnsupportedOperationException("Not supported yet.");
	}

	public double getNumberValue(String varName) throws EvaluationException
	{
    // LINENUM is the 1-based count of lines read so far.
    if (varName.equals("LINENUM")) 
    {
      return lineCount;
    }
    throw new UnsupportedOperationException("Not supported yet.");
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
