/*
 * Holds one named SQL pattern, parsed from a definition line such as "#name(a, b) {" together with
 * its SQL body. The constructor parses the name and the optional parameter list. It then stores
 * the SQL with each @{sym} placeholder rewritten to @vof(sym), or null when the body is blank.
 * printParameters formats parameter values for log output.
 */
package org.obsara.mmcomp.security;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.obsara.util.XString;

/// A SQL pattern.

class SqlPattern
{
	private String										name;
	private String										sql;
	private String[]									parameters										= null;

	
	public SqlPattern(String definition, String sql)
	{
		parse(definition);
		setSql(sql);
	}

	public String getName()
	{
		return name;
	}
		
	/**
	 * Returns the parameter name at zero-based position x, or defName when there is no list or the
	 * list is shorter than x+1.
	 */
	public String getParamName(int x, String defName)
	{
		if (parameters == null)		return defName;
		if (parameters.length < x+1)	return defName;
		return parameters[x];
	}
		
	private void setSql(String sql)
	{
		this.sql	= sql.trim().length() == 0 ?
									null	:
									convert(sql);
	}
	public String getSql()
	{
		return sql;
	}

	public String[] getParameters()
	{
		return parameters;
	}


	/**
	 * Example: "#getUser (id, name) {" loses the leading '#' and trailing '{'. The name becomes
	 * "getUser" with every space removed, and the text between the first '(' and the next ')' is
	 * split on ','.
	 */
	private void parse(String s)
	{
		if (s.charAt(0)=='#')							s	= s.substring(1);
		if (s.charAt(s.length()-1)=='{')	s	= s.substring(0, s.length()-1);
		s	= s.trim();
		int		x	= s.indexOf("(");
		if (x == -1)
		{
			name					= XString.replace(s, " ", "");
		}
		else
		{
			name					= XString.replace(s.substring(0, x).trim(), " ", "");
			s							= s.substring(x+1);
			x							= s.indexOf(")");
			s							= s.substring(0, x);
			parameters		= XString.split(s, ',', true);
		}
	}

	/**
	 * Accepts either a String[] matched to the parameter names by position, or Properties looked
	 * up by those names. Without a parameter list, every entry of a Properties argument is printed
	 * instead. Each entry becomes its own line, with the name padded by XString.fixed to 15.
	 */
	public String printParameters(Object values)
	{
		if (values == null) return "";
		StringBuffer	buf	= new StringBuffer( );
		if (parameters != null)
		{
			String			pn;
			String			pv;
			if (values instanceof String[])
			{
				String[]	vals	= (String[])values;
				for (int i=0; i<parameters.length; i++)
				{
					pn			= parameters[i];
					pv			= vals[i];
					buf.append("\n  "+ XString.fixed(pn, 15) +" : '"+ pv +'\'');
				}
			}
			else if (values instanceof Properties)
			{
				Properties	vals	= (Properties)values;
				for (int i=0; i<parameters.length; i++)
				{
					pn			= parameters[i];
					pv			= vals.getProperty(pn);
					buf.append("\n  "+ XString.fixed(pn, 15) +" : '"+ pv +'\'');
				}
			}
		}
		else if ((values != null) && (values instanceof Properties))
		{
			Properties	vals	= (Properties)values;
      Iterator		itr		= vals.entrySet().iterator();
			Map.Entry		me;
      String			pn;
      String			pv;
			while (itr.hasNext())
			{
        me	= (Map.Entry)itr.next();
        if (buf.length() > 0) buf.append(' ');
        pn	= me.getKey().toString();
        pv	= me.getValue().toString();
				buf.append("\n  "+ XString.fixed(pn, 15) +" : '"+ pv +'\'');
			}
		}
		return buf.toString();
	}
		
  private String convert( String sql )
  {
    int			i	= sql.indexOf("@{");
    if (i == -1) return sql;
    
    String	val;
    String	sym;						// symbol name without @{}
    int			j;  						// index of the end tag
    for ( ; i>-1 ;)
    {
      j	= sql.indexOf("}", i+2);
      if (j <= -1) return sql;
      sym							= sql.substring(i+2, j);
      val							= "@vof(" + sym + ")";
      sql							= sql.substring(0, i) + val + sql.substring(j+1);
      
      i	= sql.indexOf("@{");
    }
    return sql;
  }
  
}// class SqlPattern
