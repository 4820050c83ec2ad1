package com.dalneto.mmcomp.wizards;

import java.io.File;

import org.obsara.servlet.ObsaRaRequest;

public class WSDLParserUtilities {
	
	private ObsaRaRequest request;

	public WSDLParserUtilities(ObsaRaRequest request) {
		this.request = request;
	}

	/**
	 * Location of a WSDL as a URI the reader can open
	 * @param location a URL, an absolute file path or a path in the web application
	 * @return String
	 */
	public String getFilePath(String location) {
		// A URL is read as it is
		if( location.indexOf("://")>-1 ){
			return location;
		}
		File f = null;
		// If it starts with slash, then it is an absolute file path
		if( !location.startsWith("/") ){
			// Relative locations are resolved to a file by the request. Either way, the result is
			// returned as a file: URI.
			f = request.getRealFile(location);
		}
		else{
			f = new File(location);
		}
		return f.toURI().toString();
	}

}
