/*
 * Session-held bundle that OAuthVerifierKeyProcess fills with the OAuth consumer and provider, and
 * that RestProcess and RestQueryDataService read back to sign later calls.
 */
package com.dalneto.mmcomp.xmlservices;

public class OAuthParameters {
	
	private Object consumer;
	private Object provider;
	
	/**
	 * Set true when the bundle is stored; REST callers clear it after a call when reAuth is
	 * "false".
	 */
	private boolean first; 

	
	public boolean isFirst() {
		return first;
	}
	public void setFirst(boolean first) {
		this.first = first;
	}

	public Object getConsumer() {
		return consumer;
	}
	public void setConsumer(Object consumer) {
		this.consumer = consumer;
	}
	public Object getProvider() {
		return provider;
	}
	public void setProvider(Object provider) {
		this.provider = provider;
	}

}
