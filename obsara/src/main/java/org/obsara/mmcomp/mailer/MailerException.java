package org.obsara.mmcomp.mailer;

import org.obsara.servlet.ServiceException;

/**
 * This class is being used by the associates of the MailService class
 * to pass information about the process errors.
 */
public class MailerException extends ServiceException {

	public MailerException(Exception rootCause) {
		super(rootCause);
	}

	public MailerException(String messsage) {
		super(messsage);
	}

	public MailerException(String messsage, String arguments[], Exception rootCause) {
		super(messsage, arguments, rootCause);
		// Only this constructor sets the resource bundle name; the other two leave it unset here.
		this.setResBundleName("mor_mailer"); // set resource bundle name for the exception
	}


}
