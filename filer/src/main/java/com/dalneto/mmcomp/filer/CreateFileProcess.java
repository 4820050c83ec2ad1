/*
 * Writes a text document built from configured top, per-record body and bottom parameters to one
 * of four targets: the HTTP response, a file, a temporary file bound to a process-block field, or
 * a temporary file bound to a pool variable. prepare resolves the parameters, then either reuses a
 * PrintStream that an earlier instance stored as a request attribute under a key derived from the
 * target, or opens a new stream, stores it there and marks itself as its owner. processRecord
 * prints one resolved body per record. finalizeProcess prints the bottom text when the completion
 * code is at most 8, then flushes, closes and removes the stream only if this instance opened it.
 */
package com.dalneto.mmcomp.filer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.obsara.cache.VariablePool;
import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.SystemContext;
import org.obsara.util.XString;

public class CreateFileProcess extends org.obsara.process.Process
{
  public void prepare() throws ProcessException
  {
    try
    {
      topParam = processConfig.getParameter("top");
      bodyParam = processConfig.getParameter("body");
      bottomParam = processConfig.getParameter("bottom");
      contentParam = processConfig.getParameter("content");
      outputParam = processConfig.getParameter("output");
      nameParam = processConfig.getParameter("name");
      appendParam = processConfig.getParameter("append");
      // The default content type carries the encoding after a semicolon; prepare later splits it
      // into a type and an encoding.
      contentType = contentParam.resolve(request).stringValue("text/plain;iso-8859-1");
      // Output codes follow openOutput: '1' response, '2' file, '3' process-block field, '4'
      // variable; anything else fails there with INVALID_TARGET.
      outputType = outputParam.resolve(request).charValue('1');

      // Only the response target may go without a name, defaulting to empty; the other targets use
      // the no-default form.
      if (outputType == '1')
        fileName = nameParam.resolve(request).stringValue("");
      else
        fileName = nameParam.resolve(request).stringValue();

      // Every response-target instance shares one key, so a later instance in the same request
      // writes into the already open response instead of claiming it again; file, field and
      // variable targets share a stream only when their names hash alike.
      streamAttr = outputType == '1' ? "*browser*" : fileName;
      streamAttr = "mor.filer.createfileprocess." + streamAttr.hashCode();

      // A non-null stream means an earlier instance in this request owns it; this instance only
      // writes to it and leaves closing to that owner.
      printer = (PrintStream)request.getAttribute(streamAttr);

      if (printer == null)
      {
        // The licence is checked only when a new stream is about to be opened.
        if (!Filer.checkLicence(request))
          throw new FilerExtraException("NO_LICENCE_AVAILABLE", new String[]{"mor.Filer.Extra"}, null);

        if (logger.LEVEL2)
          logger.print("Process parameters : - \n" + 
                       "  Top            : " + topParam + " \n" +
                       "  Body           : " + bodyParam + " \n" +
                       "  Bottom         : " + bottomParam + " \n" +
                       "  Content Type   : " + contentParam + " \n" +
                       "  Output         : " + outputParam + " \n" +
                       "  Output Name    : " + nameParam);
      }
      else
      {
        if (logger.LEVEL2)
          logger.print("Process parameters : - \n" + 
                       "  Top            : " + topParam + " \n" +
                       "  Body           : " + bodyParam + " \n" +
                       "  Bottom         : " + bottomParam);
      }

      topText = topParam.resolve(request).stringValue("");


      if (logger.LEVEL1)
      {
        // Resolved values are logged only when at least one parameter holds script, since
        // otherwise they equal the raw parameters already printed.
        if (topParam.hasMScript() || bottomParam.hasMScript() ||
            contentParam.hasMScript() || outputParam.hasMScript() ||
            nameParam.hasMScript())
        {
          logger.print("Process parameters (after resolved) :-\n\n" + 
                       "  Top            : " + topText  + "\n" +
                       "  Content Type   : " + contentType  + "\n" +
                       "  Output         : " + outputType);   
          if (printer == null) logger.print('\n' +
                       "  Output Name    : " + fileName);
        }
      }
      
      if (printer == null)
      {
        // The part after ';' becomes the encoding, defaulting to iso-8859-1. The content type
        // keeps the part before it, and a charset= or encoding= prefix is stripped. With the
        // default text/plain;iso-8859-1, the response gets text/plain and the stream encodes as
        // iso-8859-1.
        String encoding = XString.after(contentType, ';', "iso-8859-1");
        contentType = XString.before(contentType, ';', contentType);
        encoding = XString.after(XString.after(encoding, "charset="), "encoding=");

        // strip the surrounding quotes
        if (encoding.charAt(0) == '\"')
          encoding = encoding.substring(1, encoding.length() - 1);

        // This must follow the split, because openOutput sets the response content type from
        // contentType; an unknown encoding raises UnsupportedEncodingException, which becomes
        // INVALID_CONTENT_TYPE below.
        printer = new PrintStream(openOutput(), false, encoding);

        // Marks this instance as the one that must close the stream and remove the attribute in
        // finalizeProcess.
        ownsStream = true;

        request.setAttribute(streamAttr, printer);
      }

      // Every instance prints its own top text, including instances writing into a shared stream.
      if (topText.length() > 0) printer.println(topText);
    }
    catch (ConfigParameterException e)
    {
      throw new ProcessException(e);
    }
    catch (FilerExtraException e)
    {
      throw new ProcessException(e);
    }
    catch (UnsupportedEncodingException e)
    {
      // contentType has already been cut to the part before ';' here, so the message shows the
      // type rather than the rejected encoding.
      throw new ProcessException(this, "INVALID_CONTENT_TYPE", new String[]{contentType}, e);
    }
    catch (IOException e)
    {
      throw new ProcessException(e);
    }  
  }

  public void processRecord(ProcessRecord masterRecord) throws ProcessException
  {
    String body;

    try
    {
      // The body is resolved afresh for each record; an empty result prints nothing.
      body = bodyParam.resolve(request).stringValue("");
    }
    catch (ConfigParameterException e)
    {
      throw new ProcessException(e);
    }   

    if (bodyParam.hasMScript())
      if (logger.LEVEL2) logger.print("Body after resolved : " + body);

    if (body.length() > 0)
      printer.println(body);
  }

  public void finalizeProcess() throws ProcessException
  {
    try
    {
      // Completion codes above 8 skip the bottom text, but the finally block still closes an owned
      // stream.
      if (getCompletionCode() <= 8)
      {
        try
        { 
          // A null default means an absent bottom prints nothing, whereas an empty value would
          // still print a blank line.
          bottomText = bottomParam.resolve(request).stringValue(null);
        }
        catch (ConfigParameterException e)
        {
          throw new ProcessException(e);
        }
        
        if (printer != null)   
          if (bottomText != null)
          printer.println(bottomText);
      }
    }
    finally
    {
      // Only the owner closes. Removing the attribute lets a later instance in the same request
      // open a fresh stream for the same key.
      if (printer != null && ownsStream)
      {
        printer.flush();
        printer.close();
        request.removeAttribute(streamAttr);
      } 
    }
  }


  private OutputStream openOutput() throws IOException, ConfigParameterException, FilerExtraException
  {
    if (outputType == '1') // send response to client
    {
      // The response can be claimed once per request; setResponded marks it taken, so a second
      // claim fails with RESPONSE_IS_NOT_AVAILABLE.
      if (request.getResponded())
        throw new FilerExtraException("RESPONSE_IS_NOT_AVAILABLE");

      request.setResponded(true);

      if (logger.LEVEL2)
        logger.print("Rendering to the browser with the name : " + nameParam);

      HttpServletResponse response = request.getResponse();
      response.setContentType(contentType);

      return response.getOutputStream();
    }
    else
      if (outputType == '2') // file
      {
        File file = request.getRealFile(fileName);

        if (logger.LEVEL2) 
          logger.print("Rendering to the file with the name : " + file.getAbsolutePath());

        // Missing parent directories are created first; the append parameter, default false,
        // chooses between appending and overwriting.
        file.getParentFile().mkdirs();

        return new FileOutputStream(file, appendParam.resolve(request).booleanValue(false));
      }
      else if (outputType == '3') // field
      {
        if (logger.LEVEL2)
          logger.print("Rendering to the Process Block Field with the name : " + nameParam);

        // The temporary file is registered on the current process record before it is opened, so
        // the record refers to the file being written.
        File file = createProcessBlockFile();
        return new FileOutputStream(file, appendParam.resolve(request).booleanValue(false));
      }
      else if (outputType == '4') // variable
      {
        if (logger.LEVEL2)
          logger.print("Rendering to the Variable Pool with the name : " + nameParam);
          
        File file = createVariableFile();
        return new FileOutputStream(file, appendParam.resolve(request).booleanValue(false));
      }
      else
        throw new FilerExtraException("INVALID_TARGET");
  }  


  private File createProcessBlockFile() throws FilerExtraException
  {
    File file = SystemContext.getTempFileManager().getTempFile(600);

    ProcessRecord record = request.getSymbolResolver().peekProcessRecord();

    // Without a current process record there is nowhere to bind the file, so the field target
    // fails with NO_PROCESS_BLOCK_AVAILABLE.
    if (record != null)
    {
      // Under the same name the record holds the file object and, as the field value, the content
      // type.
      record.setObject(fileName, file);
      record.setField(fileName, contentType);
    }
    else
    {
      if (logger.LEVEL2)
        logger.print("Master Record is null");
      
      throw new FilerExtraException("NO_PROCESS_BLOCK_AVAILABLE");
    }
    
    return file;
  }

  private File createVariableFile()
  {
    File file = SystemContext.getTempFileManager().getTempFile(600);

    VariablePool vPool = request.getVPool();

    // The pool gets the content type as the variable's value and the file as its object, both
    // under fileName.
    vPool.put(fileName, contentType);
    vPool.putObject(fileName, file);

    return file;
  }



  private ConfigParameter topParam, bodyParam, bottomParam, contentParam, outputParam, 
                          nameParam, appendParam;

  private String fileName, topText, bottomText;
  private char outputType;

  private String contentType;

  private PrintStream printer;

  /**
   * True only in the instance that opened the stream; it decides who closes it.
   */
  private boolean ownsStream = false;

  /**
   * Request attribute key of the form mor.filer.createfileprocess.<hash>, where the hash is of
   * *browser* for the response target or of the file name otherwise.
   */
  private String streamAttr = null;
}
