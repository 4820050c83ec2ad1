/*
 * Contract for a source of print request attributes: prepare receives the request, process
 * configuration and logger; getAttributeSet returns a HashPrintRequestAttributeSet.
 */
package com.dalneto.mmcomp.reporter;

import javax.print.attribute.HashPrintRequestAttributeSet;

import org.obsara.config.Config;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.Logger;

public interface PrintRequestAttributeSetProvider {
	
	public void prepare(ObsaRaRequest request, Config processConfig, Logger logger);
	
	public HashPrintRequestAttributeSet getAttributeSet();
	

}
