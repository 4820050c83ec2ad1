/*
 * Process that fetches external XML once per record and stores the text in a symbol.
 */
package org.obsara.mmcomp.utils;

import org.obsara.config.ConfigParameter;
import org.obsara.config.ConfigParameterException;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;

/**
 * The symbol name is resolved on each record. Errors are not thrown: they set completion code 12
 * and a message. If prepare fails, targetSymbol stays null, so processRecord also ends with code
 * 12.
 */
public class ExternalXmlProcess extends org.obsara.process.Process { ConfigParameter targetSymbol; public ExternalXmlProcess () {} @Override public void prepare () throws ProcessException { try { targetSymbol = callDef.getProcessConfig().getParameter ("targetSymbol"); } catch (ConfigParameterException e) { setCompletionCode (12); createMessage (e); } } /* prepare */ @Override public void processRecord (ProcessRecord prec) throws ProcessException { try { ExternalXml exml = new ExternalXml (callDef.getProcessConfig(), request, logger); request.getSymbolResolver().setValue (targetSymbol.resolve(request).stringValue(), exml.getXml()); } catch (Exception e) { setCompletionCode (12); createMessage (e); } } /* processRecord */ @Override public void finalizeProcess () throws ProcessException {} } // END OF CLASS
