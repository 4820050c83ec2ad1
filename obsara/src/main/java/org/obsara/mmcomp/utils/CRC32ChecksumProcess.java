/*
 * Keeps a running CRC32 over chosen field expressions, one update per processed record, and
 * publishes the checksum as a decimal string in a target symbol.
 */
package org.obsara.mmcomp.utils;

import java.util.ArrayList;
import java.util.zip.CRC32;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.evaluator.Symbol;
import org.obsara.process.ProcessException;
import org.obsara.process.ProcessRecord;
import org.obsara.util.StringParser;

/**
 * prepare must run first, since it sets up the fields, the resolver and the checksum. The CRC32 is
 * stored in the resolver under the symbol name plus "_CRC32_Object", so later runs keep adding to
 * it. It starts over only when that object is missing or the symbol is empty. A new CRC32 writes
 * "0", which is not empty, so the next run continues from it. Each record adds the bytes of every
 * field in list order, in the default charset.
 */
public class CRC32ChecksumProcess extends org.obsara.process.Process { private Expression [] fields; private CRC32 checksum; private String symbolName, objectName; private MMSymbolResolver mmsr; public CRC32ChecksumProcess () {} @Override public void prepare () throws ProcessException { try { String Fields = processConfig.getParameter("fields").resolve(request).stringValue(); ArrayList list = new ArrayList (); StringParser parser = new StringParser (Fields, ','); parser.trimmed(); while (parser.hasMore()) { Expression expr = new Expression (parser.nextItem()); list.add (expr); } fields = new Expression [list.size()]; list.toArray (fields); symbolName = processConfig.getParameter("targetSymbol").resolve(request).stringValue(); Symbol symbol = new Symbol (symbolName); if (symbol.getErrorForTargetSymbol() != null || symbol.getSTS() == ' ') throw new ProcessException (this, "Invalid Symbol Name", new String [] {symbolName}, null); objectName = symbolName + "_CRC32_Object"; mmsr = request.getSymbolResolver(); checksum = (CRC32) mmsr.getObjectValue (objectName); if (checksum == null || mmsr.getValue (symbolName).length() == 0) { checksum = new CRC32(); mmsr.setObjectValue (objectName, checksum); } mmsr.setValue (symbolName, checksum.getValue()+""); } catch (Exception ex) { throw new ProcessException (ex); } } /* prepare */ @Override public void processRecord (ProcessRecord prec) throws ProcessException { try { for (int i = 0; i < fields.length; i++) checksum.update (fields[i].eval(mmsr).getBytes()); mmsr.setValue (symbolName, checksum.getValue()+""); } catch (Exception ex) { throw new ProcessException (ex); } } /* processRecord */ @Override public void finalizeProcess () throws ProcessException {} } // END OF CLASS
