/*
 * Stores named string variables in a Properties table, each able to hold a stack encoded in one
 * string as the top value, a delimiter, then the rest. A separate Hashtable holds arbitrary
 * objects. get, has and getSnapShot see only the top value, while put and remove replace or drop
 * the whole stack.
 */
package org.obsara.cache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class VariablePool {

	private final static String STACK_DELIMITER = "^stack^-^delimiter^",
		NULL_INDICATOR = "^null^-^indicator^";

	private Properties vpool = null;
	private Hashtable opool = null;

	public VariablePool() {
		vpool = new Properties();
		opool = new Hashtable();
	}

	public String get(String varName) {
		String result = vpool.getProperty(varName);
		if (result != null) {
			int i = result.indexOf(STACK_DELIMITER);
			if (i > -1)
				result = result.substring(0,i);
		}
		return result;
	}
	public String get(String varName,String defaultValue) {
		String result = get(varName);
		if (result == null)
			result = defaultValue;
		return result;
	}
	public void put(String varName,String value) {
		if (value == null)
			vpool.remove(varName);
		else
			vpool.setProperty(varName,value);
	}
	
	public Object getObject(String key) {
		return opool.get(key);
	}

	/**
	 * Hashtable rejects null keys and values, so putting a null object throws
	 * NullPointerException.
	 */
	public void putObject(String key,Object object) {
		opool.put(key,object);
	}

	public void removeObject(String key) {
		opool.remove(key);
	}

	public Enumeration getNames() {
		return vpool.keys();
	}
	public boolean has(String varName) {
		return vpool.getProperty(varName) != null;
	}
	public void remove(String varName) {
		vpool.remove(varName);
	}
	/**
	 * Pushing onto an absent variable appends NULL_INDICATOR to mark the bottom: push("a","y")
	 * with no "a" stores y, the delimiter, then the indicator, and the later pop removes "a".
	 */
	public void push(String varName,String value) {
		String s = vpool.getProperty(varName);
		if (s == null) s = NULL_INDICATOR;
		s = value + STACK_DELIMITER + s;
		vpool.setProperty(varName, s);
	}
	public String pop(String varName) {
		String result = vpool.getProperty(varName);
		if (result == null)
			return null;
		// After put("a","x") and push("a","y"), pop returns y and leaves "x"; a value with no
		// delimiter is returned whole and the variable is removed.
		int i = result.indexOf(STACK_DELIMITER);
		if (i > -1) {
			String s = result.substring(i + STACK_DELIMITER.length());
			result = result.substring(0,i);
			if (s.equals(NULL_INDICATOR))
				vpool.remove(varName);
			else
				vpool.setProperty(varName,s);
		}
		else vpool.remove(varName);
		return result;
	}
	public String pop(String varName,String defaultValue) {
		String result = pop(varName);
		if (result == null)
			result = defaultValue;
		return result;
	}
	public void removeGeneric(String namePrefix) {
		Enumeration e = vpool.keys();
		while (e.hasMoreElements()) {
			String s = (String)e.nextElement();
			if (s.startsWith(namePrefix))
				vpool.remove(s);
		}
	}
	public Properties getSnapShot() {
		Properties result = new Properties();
		Enumeration e = vpool.keys();
		while (e.hasMoreElements()) {
			String n = (String)e.nextElement();
			String v = get(n);
			if (v != null)
				result.setProperty(new String(n),new String(v));
		}
		return result;
	}
}
