package org.obsara.mmcomp.mailer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * This class implements a javax.activation.DataSource based on the byte array. Notice that the byte array is not read nor copied anywhere during this class construction!
 */
public class ByteArrayDataSource implements DataSource {
	private String mimetype = null;
	private byte[] content = null;

	/**
	 * Creates the object from the MIME type and the byte array (no reading, nor copying!)
	 */
	public ByteArrayDataSource(String mimetype, byte[] content) {
		this.mimetype = mimetype;
		this.content = content;
	}

	//DataSource interface realization
	/**
	 * Gives back the MIME type.
	 */
	public String getContentType() {
		return mimetype;
	}

	/**
	 * Gives back an input stream for read the byte array.
	 */
	public InputStream getInputStream() throws IOException {
		// Each call gives a fresh stream over the same array, so the content can be read
		// repeatedly. Later changes to the array show through.
		return new ByteArrayInputStream(content);
	}

	/**
	 * Gives back the name of the source. This is a static value.
	 */
	public String getName() {
		return "String Data Source";
	}

	/**
	 * This method is not implemented (here).
	 */
	public OutputStream getOutputStream() throws IOException {
		// Returns null instead of throwing, so callers must check before writing.
		return null;
	}
}
