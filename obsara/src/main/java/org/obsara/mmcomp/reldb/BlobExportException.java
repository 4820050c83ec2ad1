/*
 * Reldb exception for blob export failures, built from a message, a root cause, or both.
 */
package org.obsara.mmcomp.reldb;

public class BlobExportException extends ReldbException {
	public BlobExportException(Exception rootCause) {
		super(rootCause);
	}
	public BlobExportException(String messsage) {
		super(messsage);
	}

	public BlobExportException(String messsage, String[] arguments, Exception rootCause) {
		super(messsage,arguments,rootCause);
	    // Only this constructor names the mor_reldb resource bundle.
	    setResBundleName("mor_reldb");
	}
}
