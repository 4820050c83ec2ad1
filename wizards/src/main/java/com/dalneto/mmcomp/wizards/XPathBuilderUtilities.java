package com.dalneto.mmcomp.wizards;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.Base64;

public class XPathBuilderUtilities {
	
	private ObsaRaRequest request;

	public XPathBuilderUtilities(ObsaRaRequest request) {
		this.request = request;
	}

	/**
	 * Load XML from a file location
	 * @param fileLocation 
	 * @return InputStream
	 * @throws Exception
	 */
	public InputStream getXMLInputStreamFromFile(String fileLocation) throws Exception {
		File f = null;
		// If it starts with slash, then it is an absolute file path
        if( !fileLocation.startsWith("/") ){
            f = request.getRealFile(fileLocation);
        }
        else{
        	f = new File(fileLocation);
        }
		return new FileInputStream(f);
	}

	/**
	 * Load XML from a URL
	 * @param stringURL 
	 * @param username
	 * @param password 
	 * @param method
	 * @param body
	 * @return InputStream
	 * @throws Exception
	 */
	public InputStream getXMLInputStreamFromURL(String stringURL, String username, String password, String method, String body) throws Exception {
		URL u = null;
		HttpURLConnection urlConnection = null;
		// Check if we need to add the body to the URL
		boolean postFlag = method.equalsIgnoreCase("POST");
		String url = stringURL;
		String additional = "";
		if( body.length()>0  ){
			if( url.indexOf('?')==-1 ){
				additional = "?";
			} else {
				additional = "&";
			}
		}
		if( !postFlag ){
			url = url + additional + body;
		}
		u = new URL(url);
		urlConnection = (HttpURLConnection) u.openConnection();
		urlConnection.setInstanceFollowRedirects(true);
		urlConnection.setRequestMethod( method );
		// Authorize if a password is given
		if( password!=null ){
			String userpass = username + ":" + password;
			urlConnection.setRequestProperty ("Authorization",  "Basic " + Base64.encode(userpass.getBytes()));            
		}
		urlConnection.setDoOutput(true);
		if( !postFlag ){
			// A POST needs no explicit connect, because getOutputStream opens the connection.
			urlConnection.connect();
		}
		else {
			// Add the body for POST requests . Send body
			urlConnection.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
			// writeBytes writes one byte per char, so body.length() matches the number of bytes
			// sent.
			urlConnection.setRequestProperty ("Content-Length", body.length()+"");
			DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
			out.writeBytes( body );
			out.flush();
			out.close();
		}
        // Load XML as inpustream
		return urlConnection.getInputStream();
	}

	/**
	 * 
	 * @param text The text to load from 
	 * @param encoding The encoding to use when loading from string
	 * @return InputStream
	 * @throws Exception 
	 */
	public InputStream getXMLInputStreamFromInput(String text, String encoding) throws Exception {
		return new ByteArrayInputStream( text.getBytes( encoding ) );
	}

}
