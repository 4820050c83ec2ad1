package org.obsara.mmcomp.mailer;

import java.io.File;
import java.util.ArrayList;

import org.obsara.cache.VariablePool;
import org.obsara.process.ProcessRecord;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

/**
 * A class to handle file attachment for the MailService module.
 *
 */
public class Attachment {
	public File file;
	public String name;

	public Attachment(File file, String name) {
		this.file = file;
		this.name = name;
	}

	/**
	 * Gives back an array of attachments where the input param is a comma list. In each item the name of the attachment is found before the | and the reference to the file after it. References are defined as follows: variable=v:variablename, form-file-input field = f:fieldname, document relative = documentname. Only references that resolve to a File are returned.
	 */
	public static Attachment[] getAttachments(ObsaRaRequest request, ProcessRecord prec, String str) {
		VariablePool vpool = request.getVPool();
		ArrayList attachments = new ArrayList();
		StringParser sp = new StringParser(str, ',');
		while (!sp.eos()) {
			String s = sp.nextItem().trim();
			String an = XString.before(s, '|', "").trim();
			String fn = XString.after(s, '|').trim();
			// An item with an empty reference is skipped whatever its name.
			if (fn.length() > 0) {
				Object object = null;
				// For example "report|v:pdf" looks up variable "pdf" and attaches it under the
				// name "report".
				if (fn.startsWith("v:")) {
					object = vpool.getObject(fn.substring(2));
				} else if (fn.startsWith("f:")) {
					object = prec.getObject(fn.substring(2));
				} else {
					//document relative path
					object = request.getRealFile(fn);
				}

				// A reference that resolves to null or to anything other than a File is dropped
				// silently.
				if (object != null) {
					if (object instanceof File) {
						attachments.add(new Attachment((File) object, an));
					}
				}
			}
		}
		// The result is never null; it is empty when nothing resolves.
		Attachment[] result = new Attachment[attachments.size()];
		attachments.toArray(result);
		return result;
	}
}
