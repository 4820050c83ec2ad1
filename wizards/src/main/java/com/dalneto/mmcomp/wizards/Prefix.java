/*
 * Holds prefix strings named for XML Schema, an alternate XML Schema, SOAP, SOAP 1.2 and tns, plus
 * a tns value, each behind a plain getter and setter with no checks or defaults. Every field stays
 * null until its setter is called.
 */
package com.dalneto.mmcomp.wizards;

public class Prefix {
	private String xmlSchemaPrefix;
	private String xmlSchemaPrefixAlt;

	private String soapPrefix;
	private String soap12Prefix;
	private String tnsPrefix;
	private String tnsValue;
	

	public String getXMLSchemaPrefix() {
		return xmlSchemaPrefix;
	}

	public void setXMLSchemaPrefix(String xmlSchemaPrefix) {
		this.xmlSchemaPrefix = xmlSchemaPrefix;
	}
	/**
	 * The alternate XML Schema prefix is read and written only through the accessors whose names
	 * end in an underscore.
	 */
	public String getXMLSchemaPrefix_() {
		return xmlSchemaPrefixAlt;
	}

	public void setXMLSchemaPrefix_(String xmlSchemaPrefixAlt) {
		this.xmlSchemaPrefixAlt = xmlSchemaPrefixAlt;
	}
	
	public String getSoap12Prefix() {
		return soap12Prefix;
	}

	public void setSoap12Prefix(String soap12Prefix) {
		this.soap12Prefix = soap12Prefix;
	}
	public String getSoapPrefix() {
		return soapPrefix;
	}

	public void setSoapPrefix(String soapPrefix) {
		this.soapPrefix = soapPrefix;
	}
	public String getTnsPrefix() {
		return tnsPrefix;
	}

	public void setTnsPrefix(String tnsPrefix) {
		this.tnsPrefix = tnsPrefix;
	}
	

	public String getTnsValue() {
		return tnsValue;
	}

	public void setTnsValue(String tnsValue) {
		this.tnsValue = tnsValue;
	}
}
