package org.obsara.mmcomp.filer.upload;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.obsara.resource.ResourceException;
import org.obsara.servlet.ObsaRaServletRequest;

/**
 * Reads a multipart/form-data POST (RFC 7578) and stores its files through an UploadManager.
 * <p>
 * Form fields are kept in the parameter map as UploadData. Fields that steer the upload must come
 * before the file fields in the form, since files are written while the request is read:
 * <ul>
 * <li>"path": the directory to store into, relative to the web application root or absolute;
 *     the root itself when missing,</li>
 * <li>"overwrite": "true" replaces an existing file, otherwise the file is not stored,</li>
 * <li>"pg": the page that posted the form.</li>
 * </ul>
 * Every file field with a file is stored under the file's own name, without the client's
 * directories. Field values and file names are decoded with the request's character encoding,
 * iso-8859-1 when it has none.
 * <p>
 * After upload the status is empty when the files were stored; otherwise it tells why not.
 */
public class Uploader {
  private UploadManager fm;
  /**
   * Keyed by field name, so a later field with the same name replaces the earlier one.
   */
  private HashMap paramMap = new HashMap();
  private String status = "";
  private String serverFileName = "";
  private String charset;

  private InputStream in;
  private byte[] delimiter;     // CRLF "--" boundary

  public Uploader(UploadManager fm) {
    this.fm = fm;
  }

  /**
   * Throws InvalidUploadRequestException for a request that is not a complete multipart/form-data
   * body, and what the UploadManager throws when a file cannot be written.
   */
  public void upload(ObsaRaServletRequest request)
      throws InvalidUploadRequestException, Exception {
    HttpServletRequest httpRequest = request.getHttpServletRequest();
    String contentType = httpRequest.getContentType();
    // The check ignores case and any parameters after the media type.
    if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
      throw new InvalidUploadRequestException("Not a multipart/form-data request: " + contentType);
    }
    String boundary = headerParam(contentType, "boundary");
    if (boundary == null || boundary.length() == 0) {
      throw new InvalidUploadRequestException("No boundary in the content type: " + contentType);
    }
    charset = httpRequest.getCharacterEncoding();
    if (charset == null) {
      charset = "iso-8859-1";
    }
    // iso-8859-1 maps each boundary character to one byte. Boundary "xyz" gives the 7 bytes CR LF
    // '-' '-' 'x' 'y' 'z'.
    delimiter = ("\r\n--" + boundary).getBytes("iso-8859-1");
    in = new BufferedInputStream(httpRequest.getInputStream());

    // The first boundary may open the body without a CRLF before it, so the search for it
    // starts as if the CRLF had been read; the preamble is dropped.
    readBody(2, null);
    boolean storedAny = false;
    String statusId = null;
    String[] statusArgs = null;
    // Each pass reads one part. readBoundaryEnd consumes what follows the delimiter on its line.
    while (!readBoundaryEnd()) {
      String disposition = readHeaders();
      String name = headerParam(disposition, "name");
      String fileName = headerParam(disposition, "filename");
      if (fileName == null) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        readBody(0, value);
        paramMap.put(name, new UploadData(value.toString(charset)));
        continue;
      }
      // Cuts after the last '/' or '\'. "C:\docs\a.txt" gives "a.txt", and a name with neither
      // separator is kept whole, since max(-1,-1)+1 is 0.
      fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
      paramMap.put(name, new UploadData(fileName));
      if (fileName.length() == 0) {     // a file field left empty
        readBody(0, null);
        continue;
      }
      // Path and overwrite are read as each file arrives, so fields sent after a file do not apply
      // to it.
      fm.setWorkingPath(paramValue("path", ""));
      // A refused file is read and dropped, and the following files are still stored. The status
      // names only the last refused file.
      if (!fm.openFile(fileName, paramValue("overwrite", "").equals("true"))) {
        readBody(0, null);
        statusId = "FILE_ALREADY_EXISTS";
        statusArgs = new String[] {fileName};
        continue;
      }
      try {
        readBody(0, fm);
      }
      catch (Exception ex) {
        // The partly written file is erased so that a broken request leaves no truncated file.
        // Files stored earlier stay.
        fm.eraseFile();
        throw ex;
      }
      fm.closeFile(fileName);
      serverFileName = serverFileName.length() == 0 ? fileName : serverFileName + "," + fileName;
      storedAny = true;
    }
    // The status stays empty only when a file was stored and none was refused.
    if (statusId == null && !storedAny) {
      statusId = "NO_FILE_UPLOADED";
    }
    if (statusId != null) {
      status = message(request, statusId, statusArgs);
    }
  }

  /**
   * The value of the "pg" field, or null.
   */
  public String getCurrentPageName() {
    return paramValue("pg", null);
  }

  /**
   * Field name to UploadData.
   */
  public Map getParamMap() {
    return paramMap;
  }

  public String getStatus() {
    return status;
  }

  /**
   * The names of the stored files, comma separated.
   */
  public String getServerFileName() {
    return serverFileName;
  }

  private String paramValue(String name, String defValue) {
    UploadData data = (UploadData) paramMap.get(name);
    return data == null ? defValue : data.value;
  }

  /**
   * The message from the "mor_filer" bundle, or the id and its arguments when the bundle has none.
   */
  private String message(ObsaRaServletRequest request, String id, String[] args) {
    try {
      return fm.formatMessage(id, args, request.getLanguage());
    }
    catch (ResourceException ex) {
      StringBuffer sb = new StringBuffer(id);
      for (int i = 0; args != null && i < args.length; i++) {
        sb.append(", ").append(args[i]);
      }
      return sb.toString();
    }
  }

  /**
   * Reads the body of a part up to and including the next delimiter, into field, into the open
   * file of manager, or nowhere. matched is the number of delimiter bytes taken as already read.
   * Since the delimiter's first byte, CR, occurs nowhere else in it, a failed match can only start
   * again at the byte that broke it.
   */
  private void readBody(int matched, Object sink) throws IOException, InvalidUploadRequestException {
    // Bytes that match a prefix of the delimiter are held back until the match breaks, so no
    // delimiter byte ever reaches the sink.
    byte[] buf = new byte[8192];
    int len = 0;
    while (true) {
      int c = in.read();
      if (c < 0) {
        throw new InvalidUploadRequestException("The multipart request ends before its last boundary");
      }
      if (c == delimiter[matched]) {
        matched++;
        if (matched == delimiter.length) {
          write(sink, buf, len);
          return;
        }
        continue;
      }
      // The held-back bytes were data after all. With delimiter CR LF "--b" and input CR LF "-x",
      // the bytes CR LF "-" are written before 'x'.
      for (int k = 0; k < matched; k++) {
        if (len == buf.length) {
          write(sink, buf, len);
          len = 0;
        }
        buf[len++] = delimiter[k];
      }
      matched = 0;
      // The byte that broke the match may be the CR that starts a new delimiter.
      if (c == delimiter[0]) {
        matched = 1;
        continue;
      }
      if (len == buf.length) {
        write(sink, buf, len);
        len = 0;
      }
      buf[len++] = (byte) c;
    }
  }

  private void write(Object sink, byte[] buf, int len) throws IOException {
    // A null sink discards the data, which is how preambles, empty file fields and refused files
    // are skipped.
    if (sink instanceof UploadManager) {
      ((UploadManager) sink).writeFile(buf, len);
    }
    else if (sink != null) {
      ((ByteArrayOutputStream) sink).write(buf, 0, len);
    }
  }

  /**
   * After a delimiter: true for the closing "--", false when a part follows (the rest of the line
   * is skipped).
   */
  private boolean readBoundaryEnd() throws IOException, InvalidUploadRequestException {
    int a = in.read();
    int b = in.read();
    if (a == '-' && b == '-') {
      return true;
    }
    // The rest of the line is skipped up to its LF, including any padding after the boundary.
    while (b != '\n') {
      if (b < 0) {
        throw new InvalidUploadRequestException("The multipart request ends before its last boundary");
      }
      b = in.read();
    }
    return false;
  }

  /**
   * Reads the header lines of a part and returns its Content-Disposition header, or "".
   */
  private String readHeaders() throws IOException, InvalidUploadRequestException {
    String disposition = "";
    while (true) {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int c = in.read();
      // Lines end at LF and CR is dropped, so both CRLF and bare LF endings work. An empty line
      // ends the headers.
      while (c != '\n') {
        if (c < 0) {
          throw new InvalidUploadRequestException("The multipart request ends in the headers of a part");
        }
        if (c != '\r') {
          line.write(c);
        }
        c = in.read();
      }
      String header = line.toString(charset);
      if (header.length() == 0) {
        return disposition;
      }
      // The header name is matched without regard to case. When a part has several
      // Content-Disposition headers, the last one wins.
      if (header.toLowerCase().startsWith("content-disposition:")) {
        disposition = header.substring(header.indexOf(':') + 1);
      }
    }
  }

  /**
   * The value of a parameter of a header such as 'form-data; name="a"; filename="b.txt"', without
   * quotes; null when missing. The name is matched without regard to case. A backslash in a quoted
   * value is taken as it is, since browsers send Windows paths in file names that way.
   */
  private static String headerParam(String header, String name) {
    // The text before the first ';' is skipped. For 'multipart/form-data; boundary=abc' and
    // "boundary" the result is "abc".
    int i = 0;
    int n = header.length();
    while (i < n) {
      // skip to the next ';' outside quotes
      boolean quoted = false;
      while (i < n && (quoted || header.charAt(i) != ';')) {
        if (header.charAt(i) == '"') {
          quoted = !quoted;
        }
        i++;
      }
      i++;
      int eq = header.indexOf('=', i);
      if (eq < 0) {
        return null;
      }
      int semi = header.indexOf(';', i);
      if (semi > -1 && semi < eq) {     // a parameter without value
        i = semi;
        continue;
      }
      // Keys are compared whole after trimming, so asking for "name" never matches "filename".
      String key = header.substring(i, eq).trim();
      int start = eq + 1;
      while (start < n && header.charAt(start) == ' ') {
        start++;
      }
      String value;
      // The quoted value runs to the next quote. A quote cannot be escaped.
      if (start < n && header.charAt(start) == '"') {
        StringBuffer sb = new StringBuffer();
        int j = start + 1;
        while (j < n && header.charAt(j) != '"') {
          sb.append(header.charAt(j));
          j++;
        }
        value = sb.toString();
        i = j + 1;
      }
      else {
        int end = header.indexOf(';', start);
        if (end < 0) {
          end = n;
        }
        value = header.substring(start, end).trim();
        i = end;
      }
      // The first matching parameter wins.
      if (key.equalsIgnoreCase(name)) {
        return value;
      }
    }
    return null;
  }
}
