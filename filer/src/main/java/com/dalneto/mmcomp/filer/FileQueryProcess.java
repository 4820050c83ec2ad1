/*
 * Runs a file query as a process step and hands out the matches as records. prepare fetches the
 * rootdir, query, resultfields and recursive parameters. processRecord resolves them against the
 * request, and runQuery lists the files into the files list and resets index to -1. getFieldNames
 * parses the resolved resultfields into attribute names and aliases, and getNextResultRecord then
 * walks files, one record per file, until it returns null. processRecord must run before the other
 * two, because they read files and resultFields.
 */
package com.dalneto.mmcomp.filer;

import java.io.File;
import java.util.ArrayList;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.process.MemoryProcessRecord;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.process.QueryProcess;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class FileQueryProcess extends QueryProcess 
{
  private ConfigParameter rootDirParam;
  private ConfigParameter queryParam;
  private ConfigParameter resultFieldsParam;
  private ConfigParameter recursiveParam;
  
  /**
   * Root as an absolute path with a trailing separator, set by runQuery and used to cut RELNAME
   * values.
   */
  private String rootDir;
  private String resultFields;
  
  private String[] fieldNames;
  private String[] fieldAliases;
  
  private ArrayList files;
  /**
   * Position of the last record returned; runQuery sets it to -1 so that the first increment
   * reaches 0.
   */
  private int index=0;
  
  
  
  public void prepare() throws ProcessException
  {
    try 
    {
      // Filer Extra lisans bilgisini denetle.
      if (!Filer.checkLicence(request))
        throw new ProcessException(this,"NO_LICENCE_AVAILABLE",new String[]{"mor.Filer.Extra"},null);
      
      // Parametreleri al.  
      rootDirParam=processConfig.getParameter("rootdir");
      queryParam=processConfig.getParameter("query");
      resultFieldsParam=processConfig.getParameter("resultfields");
      recursiveParam=processConfig.getParameter("recursive");
      
      if (logger.LEVEL2)
      {
        logger.print("Process Parameters -------- \n\n" +
          "\t * Root Directory     : " + rootDirParam + "\n" +
          "\t * File Query String  : " + queryParam + "\n" +
          "\t * Result Fields      : " + resultFieldsParam + "\n" + 
          "\t * Recursive          : " + recursiveParam );
      }  
      
    } catch (ConfigParameterException err)
    {
      throw new ProcessException(err);
    } catch (ProcessException err)
    {
      throw new ProcessException(err);
    }
      
  }  
  
  public void processRecord(ProcessRecord record) throws ProcessException
  {
    try {
      
      rootDir=rootDirParam.resolve(request).stringValue("");
      String query=queryParam.resolve(request).stringValue("");
      // Unlike the other parameters, no default is given here.
      resultFields=resultFieldsParam.resolve(request).stringValue();
      boolean recursive=recursiveParam.resolve(request).booleanValue(false);    
              
      // The resolved values are logged only when some parameter holds MScript.
      if (rootDirParam.hasMScript() || 
          queryParam.hasMScript() || 
          resultFieldsParam.hasMScript() || 
          recursiveParam.hasMScript())
      {
        if (logger.LEVEL2)
        {
          logger.print("Process Parameters after resolving MScript :-- \n\n" +
            "\t * Root Directory     : " + rootDir + "\n" +
            "\t * File Query String  : " + query + "\n" +
            "\t * Result Fields      : " + resultFields + "\n" + 
            "\t * Recursive          : " + recursive );
        }        
      }
      runQuery(record, rootDir, query , resultFields, recursive);
    } catch (ConfigParameterException err)
    {
      throw new ProcessException(err);
    } catch (ProcessException err)
    {
      throw err;
    }
      
    
  }  
  
  public void finalizeProcess() throws ProcessException
  {
    
  }

  /**
   * Splits resultFields on commas with parseAlias and keeps the attribute names in fieldNames for
   * getNextResultRecord, then returns the aliases as column names. Example: "NAME, SIZE as bytes"
   * gives names NAME and SIZE, and aliases NAME and bytes.
   */
  public String[] getFieldNames() throws ProcessException 
  {
    // names ve aliases ara listelerdir.
    ArrayList names=new ArrayList();
    ArrayList aliases=new ArrayList();
    
    if (logger.LEVEL2 && resultFieldsParam.hasMScript())
      logger.print("Result field names after resolving MScript : " + resultFields);
    
    StringParser sp=new StringParser(resultFields,',');
    sp.trimmed();
    String[] pair;
    while (sp.hasMore())
    {
      pair=parseAlias(sp.nextItem());
      names.add(pair[0]);
      aliases.add(pair[1]);
    }
    fieldNames=new String[names.size()];
    fieldAliases=new String[aliases.size()];
    names.toArray(fieldNames);
    aliases.toArray(fieldAliases);
    return fieldAliases;
  }
  
  
  
  
  /**
   * Same split as in FileQueryDataService: " as " is tried before a plain space, and a spec with
   * neither is its own alias.
   */
  private String[] parseAlias(String s)
  {
    // 0. s'de " as " varsa..
    String[] r=new String[2];
    int x=s.indexOf(" as ");
    if (x>-1)
    {
      r[0]=s.substring(0,x).trim();
      r[1]=s.substring(x+4).trim();
    } else
    {
      x=s.indexOf(' ');
      if (x>-1)
      {
        r[0]=s.substring(0,x).trim();
        r[1]=s.substring(x+1).trim();
      } else
      {
        r[0]=s;
        r[1]=s;
      }
    }
    return r;
  }
  
  
  
  public MemoryProcessRecord getNextResultRecord() throws ProcessException 
  {
    // Field names are parsed on the first call if getFieldNames has not been called yet.
    if (fieldNames==null) getFieldNames();
    // index is advanced before the bounds check, so after the last file every further call also
    // returns null.
    index++;
    if (index>=files.size())
      return null;
    File f=(File) files.get(index);
    MemoryProcessRecord record=new MemoryProcessRecord();
    record.fields=new String[fieldNames.length];
    for (int i=0;i<fieldNames.length;i++)
    {
      String fieldName=fieldNames[i];
      String value;
      // RELNAME is the FULLNAME with the root prefix removed; for example, root /data/ and
      // /data/a/b.txt give a/b.txt.
      if (fieldName.equals("RELNAME")) 
      {
        value=Filer.getFileAttrValue(f,"FULLNAME").toString();
        value=XString.after(value,rootDir);
      } else
        value=Filer.getFileAttrValue(f,fieldName).toString(); 
      if (logger.LEVEL3) logger.print(padName(fieldName)+":" + value);
      record.fields[i]=value;
    }
    if (logger.LEVEL3) logger.print("    ");
    return record;
  }

  

  // resultfields için ön formulasyon gereklidir. İçinde MScript geçebilir.
  private void runQuery(ProcessRecord record, 
                        String rootDir, 
                        String query, 
                        String resultFields, 
                        boolean isRecursive) throws ProcessException
  {
    
    // The root is mapped to a real file through the request. The rebuilt path is also written to
    // the field, because the parameter shadows it.
    File theFile=request.getRealFile(rootDir);
    rootDir=theFile.getAbsolutePath()+File.separator;
    this.rootDir=rootDir;
    MMSymbolResolver symres=request.getSymbolResolver();
    Filer filer = new Filer();
    ArrayList result;
    ResultFilter resultFilter=null;
    if ((query!=null) && (query.trim().length()>0))
    {
      resultFilter=new ResultFilter(rootDir,query,symres);
    } 
    // files keeps the whole result, and records are built from it one by one later.
    result=filer.listPath(theFile,resultFilter,isRecursive);     
    if (resultFilter!=null) resultFilter.finalize();
    
    if ((result.size()==0) && logger.LEVEL2) 
    {
      logger.print("No result has found.");
    }
    
    index=-1;
    files=result;
    if (logger.LEVEL2) logger.print("Query performed. Processing Query Results...");
  }

  
  
  
  
  
  
  
  
  
  /**
   * Pads or cuts a name to 20 characters for aligned log lines; for example, SIZE becomes SIZE
   * plus 16 spaces.
   */
  private String padName(String name)
  {
    String padding;
    padding="                   ";
    name=name+padding;
    name=name.substring(0,20);
    return name;
  }
  
  

    

}
