/*
 * Streams a temporary file to the client as a binary download, chosen by an encrypted id request
 * parameter. The id is decrypted with the same four numbers PrintProcess uses when it stores a
 * queued job's temp file name, checked to be a bare file name, and then looked up through the temp
 * file manager.
 */
package com.dalneto.mmcomp.reporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.servlet.SystemContext;
import org.obsara.util.Encryption;

public class TemporaryFileStreamService implements ActionService {

    public void doService(ActionServiceContext context) throws ServiceException, IOException {
		streamFile(context);
	}

	private void streamFile(ActionServiceContext context) throws ServiceException, IOException {

        ObsaRaRequest request = context.getRequest();
        String tempfile = Encryption.decrypt(request.getParameter("id"), 9, 132, 12, 9872);
        // The decrypted name must be a single path element; a null or empty name is refused too.
        if (!isPlainFileName(tempfile)) {
            throw new ServiceException("Invalid temporary file id");
        }
        File file = SystemContext.getTempFileManager().getTempFile(tempfile);
        HttpServletResponse response = request.getResponse();
        response.setContentType("APPLICATION/BINARY");
        response.setContentLength((int)file.length());
        ServletOutputStream sos = response.getOutputStream();
        byte buffer[];
        int nread;
        request.setResponded(true);
        FileInputStream fis = new FileInputStream(file);
        try {
        buffer = new byte[1024];
        // Copies in 1024-byte chunks; the file stream is closed in finally even if writing fails.
        while((nread = fis.read(buffer, 0, buffer.length)) > 0) 
			sos.write(buffer, 0, nread);
		
		sos.flush();
        sos.close();
        } finally {
            fis.close();
        }
	}

	private static boolean isPlainFileName(String name) {
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
			return false;
		}
		// For example report.ps passes while ../x or sub/x fail; the File.getName comparison also
		// rejects any name the platform would split into a parent and a name.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
			&& name.indexOf('\0') < 0 && name.equals(new File(name).getName());
	}

}
