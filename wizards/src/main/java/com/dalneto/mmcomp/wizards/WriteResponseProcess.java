/*
 * A flow process that, for each record, resolves its "content" parameter against the current
 * request and sends the string as the HTTP response body, as UTF-8 plain text.
 */
package com.dalneto.mmcomp.wizards;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

/**
 * Simply writes the "content" value to the resulting response body.
 *
 */
public class WriteResponseProcess extends org.obsara.process.Process {

    public WriteResponseProcess() {
    }

	/**
     * Prepare the process
     * @throws org.obsara.process.ProcessException
     */
    public void prepare() throws ProcessException{
	}

    /**
     * Process the incoming flow records
     * @param rcd
     * @throws org.obsara.process.ProcessException
     */
    public void processRecord(ProcessRecord rcd) throws ProcessException {
        try {
            writeText(
                    processConfig.getParameter("content").resolve(request).stringValue()
                    );
        } catch (Exception ex) {
            // Any failure while resolving the parameter or writing the response is wrapped and
            // rethrown as a ProcessException.
            throw new ProcessException(ex);
        }
    }

    /**
     * Finalize the process
     * @throws org.obsara.process.ProcessException
     */
    public void finalizeProcess() throws ProcessException{
    }

    private void writeText(String content) throws IOException{
        // The request is marked as responded and set to no-cache before headers are set and the
        // body is written.
        request.setResponded(true);
        HttpServletResponse hsr=request.getResponse();
        request.setNoCache();
        hsr.setContentType("text/plain; charset=utf-8");
        // Inline disposition with a fixed file name asks the browser to show the text rather than
        // download it.
        hsr.addHeader("Content-Disposition", "inline; filename=\""+"x.txt"+"\"");
        ServletOutputStream sos=hsr.getOutputStream();
        // Encoded as UTF-8 to match the charset declared in the content type.
        sos.write(content.getBytes("utf-8"));
        sos.flush();
        sos.close();
    }

}
