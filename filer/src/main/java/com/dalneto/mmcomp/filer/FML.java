/*
 * Defines FML, a small script language of file operations built on CustomLanguage. The static
 * syntax table declares twelve functions, each with a numeric id, a script name and typed
 * parameters, and executeFunction receives one of these ids with its arguments and dispatches to a
 * private worker. Workers resolve input names with getRealFile and output names with getOutputFile
 * on the request, do the work mostly through Filer, and return a completion code. deleteFile
 * returns 4 when the delete fails, and createDir always returns 0. The other workers return 0 or
 * throw, and executeFunction wraps every exception in CLException.
 */
package com.dalneto.mmcomp.filer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.obsara.clang.CLException;
import org.obsara.clang.CustomLanguage;
import org.obsara.clang.FunctionSyntax;
import org.obsara.clang.LanguageSyntax;
import org.obsara.clang.ParameterSyntax;
import org.obsara.evaluator.Symbol;
import org.obsara.log.Logger;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class FML extends CustomLanguage
{
  /**
   * These ids link each syntax entry to its case in executeFunction, so they must stay distinct.
   */
  static final private int COPY    = 1;
  static final private int RENAME  = 2;
  static final private int DELETE  = 3;
  static final private int GET_ATTR = 4;
  static final private int ZIP     = 5;
  static final private int UN_ZIP  = 6;
  static final private int SET_LM  = 7;
  static final private int SET_RO  = 8;
  static final private int CREATE_DIR = 9;
  static final private int EXTRACT_FROM_ZIP = 10;
  static final private int WRITE = 11;
  static final private int READ = 12;
 
  /**
   * Each ParameterSyntax gives a type, a label and a required flag. The array order is the
   * argument order that executeFunction casts positionally. Optional arguments may arrive as null,
   * which zipFile, readFile and writeFile handle.
   */
  static private LanguageSyntax syntax = new LanguageSyntax
  ("FML",new FunctionSyntax[]
    {
      new FunctionSyntax
        (
          GET_ATTR,  
          "GetAttr",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,   "File Name",   true),
            new ParameterSyntax(ParameterSyntax.PT_STRING,  "Attributes",  true)
          }
        ),
                        
      new FunctionSyntax
        (
          COPY,  
          "Copy",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,   "Source File",   true),
            new ParameterSyntax(ParameterSyntax.PT_STRING,  "Target File",  true)
          }
        ),
      
      new FunctionSyntax
        (
          DELETE,
          "Delete",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,   "File",   true)
          }
        ),
      
      new FunctionSyntax
        (
          RENAME,
          "Rename",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,   "Source File",   true),
            new ParameterSyntax(ParameterSyntax.PT_STRING,   "Target File",   true)
          }
        ),
      
      new FunctionSyntax
        (
          ZIP, 
          "Zip",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,    "Source",            true),
            new ParameterSyntax(ParameterSyntax.PT_STRING,     "Zip File",          true),
            new ParameterSyntax(ParameterSyntax.PT_BOOLEAN, "Include LastDir Name", false)
          }
        ),
      
      new FunctionSyntax
        (
          UN_ZIP,
          "UnZip",
          new ParameterSyntax[]  
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,     "Zip File",          true),
            new ParameterSyntax(ParameterSyntax.PT_STRING,     "Target",            true),
          }
        ),
      
      new FunctionSyntax
        (
          SET_LM,
          "SetLM",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,    "File",            true),
            new ParameterSyntax(ParameterSyntax.PT_LONG, "Last Mod. Date",    true)
          }
        ),
      
      new FunctionSyntax
        (
          SET_RO, 
          "SetRO",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,    "File",            true)
          }
        ),
      
      new FunctionSyntax
        (
          CREATE_DIR,
          "CreateDir",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,    "Directory",            true)
          }
        ),
      
      new FunctionSyntax
        (
          EXTRACT_FROM_ZIP,
          "ExtractFromZip",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,   "Zip File",     true),
            new ParameterSyntax(ParameterSyntax.PT_STRING,   "Entry Name",   true),
            new ParameterSyntax(ParameterSyntax.PT_STRING,   "Output File",  true),
          }
        ),
        
      new FunctionSyntax
        (
          READ,
          "Read",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,   "File Name",  true),
            new ParameterSyntax(ParameterSyntax.PT_SYMBOL,   "Symbol",  true),
            new ParameterSyntax(ParameterSyntax.PT_STRING,   "Charset",  false)
          }
        ),
        
      new FunctionSyntax
        (
          WRITE,
          "Write",
          new ParameterSyntax[]
          {
            new ParameterSyntax(ParameterSyntax.PT_STRING,       "File Name",       true),
            new ParameterSyntax(ParameterSyntax.PT_STRING,    "Expression",           true),
            new ParameterSyntax(ParameterSyntax.PT_BOOLEAN,    "Append",      false),
            new ParameterSyntax(ParameterSyntax.PT_STRING,    "Charset",              false)                          
          }
        )
    });


  public FML(ObsaRaRequest request, Logger logger)
  {
    super(request, logger);
    // Kept as ObsaRaRequest so the workers can call getRealFile, getOutputFile, getRealPath and
    // getSymbolResolver.
    this.request = request;  
  }
 
  
  public int execute(String fmlScript) throws CLException
  {
    return super.execute(fmlScript);
  }
  
  
  /**
   * Unknown ids fall through to default and return 0. Any exception from a worker, FMLException
   * included, is rethrown wrapped in CLException.
   */
  public int executeFunction(int aFunctionId, Object[] anArgs) throws CLException
  {
    int completionCode = 0;
  
    try
    {
      switch (aFunctionId)
      {
        case COPY:      // COPY 
          completionCode = copyFile((String)anArgs[0], (String)anArgs[1]);
          break;
        case RENAME:    // RENAME
          completionCode = renameFile((String)anArgs[0], (String)anArgs[1]);    
          break;
        case DELETE:    // DELETE
          completionCode = deleteFile((String)anArgs[0]);  
          break;
        case GET_ATTR:    // GETATTR
          completionCode = getAttr((String)anArgs[0],(String)anArgs[1]);
          break;  
        case ZIP:      // ZIP
          // The casts assume PT_BOOLEAN arguments arrive as Boolean, PT_LONG as Long and PT_SYMBOL
          // as Symbol.
          completionCode = zipFile((String)anArgs[0], (String)anArgs[1], (Boolean)anArgs[2]);
          break;
        case UN_ZIP:    // UNZIP
          completionCode = unzipFile((String)anArgs[0],  (String)anArgs[1]);      
          break;
        case SET_LM:    // SETLM
          completionCode = setLastModified((String)anArgs[0], (Long)anArgs[1]);    
          break;  
        case SET_RO:    // SETRO
          completionCode = setReadOnly((String)anArgs[0]);          
          break;
        case CREATE_DIR: // CREATEDIR
          completionCode = createDir((String)anArgs[0]);      
          break;
        case EXTRACT_FROM_ZIP:  // ExtractFromZip
          completionCode = extractFromZip((String)anArgs[0], (String)anArgs[1], (String)anArgs[2]);
          break;
        case WRITE: // WRITE
          completionCode = writeFile((String)anArgs[0], (String)anArgs[1], (Boolean)anArgs[2], (String)anArgs[3]);
          break;
        case READ: // READ
          completionCode = readFile((String)anArgs[0], (Symbol)anArgs[1], (String)anArgs[2]);          
        default: 
          break;
       }
     }
     catch (Exception e)
     {
       throw new CLException(e);
     }
     return completionCode;
  } 


  public LanguageSyntax getSyntax()
  {
    return syntax;
  }


  private int deleteFile(String target) throws FMLException
  {
    File file = request.getRealFile(target);

    if (logger.LEVEL3)
      logger.print("Absolute File Name : " + file.getAbsolutePath());

    // A failed delete is reported as completion code 4 rather than an exception, and the outcome
    // is logged at LEVEL2.
    boolean success = Filer.delete(file);

    if (!success)
    {
      if (logger.LEVEL2)
        logger.print("Unable to delete file or directory '" + file.getAbsolutePath() + "'");
      return 4;
    }
    else
      if (logger.LEVEL2) logger.print("The " + typeName(file) + " '" + file.getAbsolutePath() + "' deleted.");

    return 0;
  }
     
 
  private int copyFile(String source, String target) throws FMLException
  {
    File sourceFile = request.getRealFile(source);
    File targetFile = request.getOutputFile(target, "");
    
    if (logger.LEVEL3)
    {
      logger.print("Source File (Absolute) : " + sourceFile.getAbsolutePath());
      logger.print("Target File (Absolute) : " + targetFile.getAbsolutePath());
    }

    // A missing source fails before any copy is attempted, giving FML_ERROR_FILE_NOT_FOUND instead
    // of the broader copy error.
    if (!sourceFile.exists())
      throw new FMLException("FML_ERROR_FILE_NOT_FOUND", new String[]{sourceFile.getAbsolutePath()}, null);
      
    try
    {
      Filer.copy(sourceFile, targetFile);
    }
    catch (Exception e)
    {
      if (logger.LEVEL2)
      {
        e.printStackTrace();
      }
      // Any failure inside Filer.copy is reported with both absolute paths; the stack trace is
      // printed only at LEVEL2.
      throw new FMLException("FML_ERROR_UNABLE_TO_COPY", new String[]{sourceFile.getAbsolutePath(), targetFile.getAbsolutePath()}, null);
    }
    return 0;
  }

  
  private int extractFromZip(String zipName, String entry, String outputFileName) throws FMLException
  {
    File fromFile = request.getRealFile(zipName);
    File toFile = request.getOutputFile(outputFileName, "");
    
    if (logger.LEVEL3)
    {
      logger.print("Zip File (Absolute)     : " + fromFile.getAbsolutePath());
      logger.print("Entry Name              : " + entry);
      logger.print("Output File  (Absolute) : " + toFile.getAbsolutePath());
    }

    if (!fromFile.exists())
      throw new FMLException("FML_ERROR_FILE_NOT_FOUND", new String[]{fromFile.getAbsolutePath()}, null);
      
    try
    {
      Filer.extractFromZip(fromFile, entry, toFile);
    }
    catch (Exception e)
    {
      // The message names the archive, the entry and the output file.
      throw new FMLException("FML_ERROR_UNABLE_TO_EXTRACT", new String[]{fromFile.getAbsolutePath(), entry, toFile.getAbsolutePath()}, null);
    }
    return 0;
  }
  
  
  
  private int renameFile(String source, String newName) throws FMLException
  {
    File sourceFile = request.getRealFile(source);
    File newFile = request.getOutputFile(newName, "");
    
    if (logger.LEVEL3)
    {
      logger.print("File name (Absolute) : " + sourceFile.getAbsolutePath());
      logger.print("New  name (Absolute) : " + newFile.getAbsolutePath());
    }

    if (!sourceFile.exists())
      throw new FMLException("FML_ERROR_FILE_NOT_FOUND", new String[]{sourceFile.getAbsolutePath()}, null);

    // Exceptions from Filer.rename are dropped, so they and a false result both end in
    // FML_ERROR_UNABLE_TO_RENAME.
    boolean succ = false;
    try
    {
      succ = Filer.rename(sourceFile, newFile);
    }
    catch (Exception e)
    {
    }
      
    if (!succ)
      throw new FMLException("FML_ERROR_UNABLE_TO_RENAME", new String[]{sourceFile.getAbsolutePath(), newFile.getAbsolutePath()}, null);
    else
      if (logger.LEVEL2) logger.print("The file '" + sourceFile.getAbsolutePath() + "' has successfully renamed to '" + newFile.getAbsolutePath()+"'");

    return 0;
  }
     
     
  private int setLastModified(String fileName, Long lastMod) throws FMLException
  {
      
    File sourceFile = request.getRealFile(fileName);
    
    if (logger.LEVEL3)
    {
      logger.print("File name  (Absolute)  : " + sourceFile.getAbsolutePath());
      logger.print("Current Last Mod. Time : " + sourceFile.lastModified());
      logger.print("New     Last Mod. Time : " + lastMod);
    }

    if (!sourceFile.exists())
      throw new FMLException("FML_ERROR_FILE_NOT_FOUND", new String[]{sourceFile.getAbsolutePath()}, null);

    // File.setLastModified takes milliseconds since the epoch and returns false when the time
    // cannot be set.
    if (!sourceFile.setLastModified(lastMod.longValue()))
      throw new FMLException("FML_ERROR_UNABLE_TO_SETLM", new String[]{sourceFile.getAbsolutePath(), ""+lastMod}, null);
    else
      if (logger.LEVEL2) logger.print("Last modification time of file '" + sourceFile.getAbsolutePath() + "' set to '" + lastMod+"'");
              
    return 0;
  }
     

  private int setReadOnly(String fileName) throws FMLException
  {
    File sourceFile = request.getRealFile(fileName);

    if (logger.LEVEL3)
    {
      logger.print("Absolute File Name     : " + sourceFile.getAbsolutePath());
      logger.print("Currently is Read-only : " + !sourceFile.canWrite());
    }

    if (!sourceFile.exists())
      throw new FMLException("FML_ERROR_FILE_NOT_FOUND", new String[]{sourceFile.getAbsolutePath()}, null);    

    // File.setReadOnly returns false when the change fails.
    if (!sourceFile.setReadOnly())
      throw new FMLException("FML_ERROR_UNABLE_TO_SETLM", new String[]{sourceFile.getAbsolutePath()}, null);
    else
      if (logger.LEVEL2) logger.print("File '" + sourceFile.getAbsolutePath() + "' made read-only");

    return 0;
  }
      

  private int createDir(String name) throws FMLException
  {
    File sourceFile = request.getRealFile(name);

    if (logger.LEVEL3)
      logger.print("Absolute Directory Name : " + sourceFile.getAbsolutePath());

    // Missing parent directories are created as well. The method returns 0 whether or not anything
    // was created, so an existing directory is not an error.
    sourceFile.mkdirs();

    return 0;
  }


  private int zipFile(String source, String zipfile,Boolean includeLastDir) throws FMLException
  {
    File sourceFile = request.getRealFile(source);
    File targetFile = request.getOutputFile(zipfile, "application/zip");
    
    // When the third script argument is omitted, the zip includes the last directory name.
    boolean includeDirName = true;
    
    if (includeLastDir != null) includeDirName = includeLastDir.booleanValue();
    
    if (logger.LEVEL3)
    {
      logger.print("File name (Absolute) : " + sourceFile.getAbsolutePath());
      logger.print("Zip  name (Absolute) : " + targetFile.getAbsolutePath());
    }
    
    if (!sourceFile.exists())
      throw new FMLException("FML_ERROR_FILE_NOT_FOUND", new String[]{sourceFile.getAbsolutePath()}, null);

    try
    {
      // The zip file's parent directories are created first, so the archive can be written to a
      // new location.
      targetFile.getParentFile().mkdirs();
      
      Filer.zipFile(sourceFile, targetFile, includeDirName);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new FMLException("FML_ERROR_UNABLE_TO_ZIP", new String[]{sourceFile.getAbsolutePath(), targetFile.getAbsolutePath()}, e);
    }
    
    if (logger.LEVEL1)
      logger.print("The " + typeName(sourceFile) + " '" + sourceFile.getAbsolutePath() + "' has successfully zipped to '" + targetFile.getAbsolutePath()+"'");


    return 0;
  }  


  private int unzipFile(String zipfile, String target) throws Exception
  {
    File sourceFile = request.getRealFile(zipfile);
    File targetDir = request.getOutputFile(target, "");
    
    if (logger.LEVEL3)
    {
      logger.print("Zip name   (Absolute) : " + sourceFile.getAbsolutePath());
      logger.print("Output dir (Absolute) : " + targetDir.getAbsolutePath());
    }
    
    if (!sourceFile.exists())
      throw new FMLException("FML_ERROR_FILE_NOT_FOUND", new String[]{sourceFile.getAbsolutePath()}, null);

    try
    {
      // Only the parent of the target directory is created here; the target itself is passed to
      // Filer.unzipFile.
      targetDir.getParentFile().mkdirs();
      
      Filer.unzipFile(sourceFile, targetDir);
    }
    catch (Exception e)
    {
      throw new FMLException("FML_ERROR_UNABLE_TO_UNZIP", new String[]{sourceFile.getAbsolutePath(), targetDir.getAbsolutePath()}, e);
    }
    if (logger.LEVEL1)
      logger.print("The zip file '" + sourceFile.getAbsolutePath() + "' has successfully expanded to '" + targetDir.getAbsolutePath()+"'");

    return 0;
  } 
  
  
  private int getAttr(String source, String targets)throws Exception
  {
    File sfile = request.getRealFile(source);
    
    if (logger.LEVEL3)
         logger.print("File name (Absolute) : " + sfile.getAbsolutePath());
    
    String target = null;
    String dest = null;
    String value = null; 
    
    request.getVPool();
    
    // targets is a comma-separated list of items such as "FULLNAME as fn, RELNAME as rn". In each
    // item the text before "as" names the attribute and the text after it names the symbol that
    // receives the value.
    StringParser token = new StringParser(targets, ',');
      
    while (token.hasMore())
    {
      target  = token.nextItem().trim();
      
      dest = XString.before(target, "as").trim();
              
      target = XString.after(target,"as").trim();
    
      // RELNAME is built from FULLNAME by keeping the part after the real path of "/", which gives
      // a name relative to the application root.
      if (dest.equals("RELNAME"))
      {
        value = Filer.getFileAttrValue(sfile, "FULLNAME").toString();
                                                                       
        value = XString.after(value, request.getRealPath("/"));
      }
      else value = Filer.getFileAttrValue(sfile, dest).toString();
     
      // Each value is stored as a string in the named symbol, one item at a time.
      request.getSymbolResolver().setValue(target, value);
      
    }
    return 0;
  }
  
  private int readFile(String fileName, Symbol target, String charset) throws Exception
  {
    File sfile = request.getRealFile(fileName);
    
    if (logger.LEVEL3)
         logger.print("File name (Absolute) : " + sfile.getAbsolutePath());
         
    InputStreamReader rdr = null;
    
    // A missing or blank charset falls back to the platform default encoding.
    if (charset != null && charset.trim().length() != 0)
      rdr = new InputStreamReader(new FileInputStream(sfile), charset);
    else
      rdr = new InputStreamReader(new FileInputStream(sfile));
       
    // Reads in 1024-character chunks until read returns -1, and keeps the whole file in memory as
    // one string.
    int capacity = 1024;         
    StringBuffer buffer = new StringBuffer(capacity);
    char[] chars = new char[capacity];
    int count = rdr.read(chars);
    
    while (count > -1)
    {
      buffer.append(chars, 0, count);
      count = rdr.read(chars);  
    }
    rdr.close();
    
    // The file text is stored in the symbol named by the Symbol's string form.
    request.getSymbolResolver().setValue(target.toString(), buffer.toString());
    
    return 0;
  }
  

  private int writeFile(String name, String value, Boolean append, String charset) throws Exception
  {    
    File output = request.getOutputFile(name, "text/plain");
    
    if (logger.LEVEL3)
      logger.print("File name (Absolute) : " + output.getAbsolutePath());

    // Without the Append argument, an existing file is overwritten.
    boolean appendOutput = append != null ? append.booleanValue() : false;

    OutputStreamWriter wrt = null;
    
    // A missing or blank charset uses the platform default encoding, as in readFile.
    if (charset != null && charset.trim().length() != 0)
      wrt = new OutputStreamWriter(new FileOutputStream(output, appendOutput), charset);
    else
      wrt = new OutputStreamWriter(new FileOutputStream(output, appendOutput));
      
    wrt.write(value);
    wrt.close();
    
    return 0;
  }
  
   
  private String typeName(File file)
  {
    return file.isDirectory() ? "Folder " : "File";
  }  
}
