/*
 * Contract for looking up a named symbol: its type code, its raw value, typed reads, and a write
 * that takes a string.
 */
package org.obsara.evaluator;

public interface SymbolResolver
{
	/**
	 * Interface fields are implicitly final, so these codes are constants shared by all
	 * implementations; DT_NULL is the only negative one.
	 */
	public static byte DT_NULL = -1;
	public static byte DT_STRING = 0;
	public static byte DT_NUMBER = 1;
	public static byte DT_BOOL = 2;

	/**
	 * The DT_ codes are bytes while this returns int, so comparisons with them widen the byte.
	 */
	public int getType(String symbolName) throws EvaluationException;
	public String getValue(String symbolName) throws EvaluationException;
	public String getStringValue(String symbolName) throws EvaluationException;
	public double getNumberValue(String symbolName) throws EvaluationException;
	public boolean getBoolValue(String symbolName) throws EvaluationException;
	public void setValue(String symbolName, String value) throws EvaluationException;
}
