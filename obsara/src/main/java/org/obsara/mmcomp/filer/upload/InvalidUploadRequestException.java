/*
 * Checked exception that carries only a message string, passed unchanged to Exception.
 */
package org.obsara.mmcomp.filer.upload;

public class InvalidUploadRequestException extends Exception {
	public InvalidUploadRequestException(String messsage) {
		super(messsage);
	}
}
