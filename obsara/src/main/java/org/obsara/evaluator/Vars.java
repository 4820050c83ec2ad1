/*
 * Keeps string and object variables for the current page and for the session in one PageTable,
 * which is stored in the ObsaRa session under "obsara.page.table", so the values outlive a single
 * request. The constructor picks the page set from the request's configuration scope and the
 * session set from a fixed key. adjustToPage later switches the page set and records it as the
 * last page. Every setter treats a null value as a removal, and removals accept comma lists and
 * trailing '*' prefixes.
 */
package org.obsara.evaluator;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ObsaRaSession;

/**
 * Session and Page variables for ObsaRa.
 */
public class Vars {

	/**
	 * All page and session variable sets live in one PageTable kept in the ObsaRa session, so
	 * they persist across requests of the same session.
	 */
	PageTable ptable = null;
	/**
	 * Set only by adjustToPage; it holds the page name with '/' and '\\' turned into '_'.
	 */
	String currPage = null;
	PageVars pvars = null;
	PageVars svars = null;

	private String ssn = null;

	/**
   * Constructor
	 */
	public Vars(ObsaRaRequest request) {
		ObsaRaSession ses = request.getMMSession();
		ptable = (PageTable)ses.getAttribute("obsara.page.table");
		// The first Vars built in a session creates the table, and later requests reuse the stored
		// one.
		if (ptable == null) {
			ptable = new PageTable();
			ses.setAttribute("obsara.page.table", ptable);
		}

		// A null scope is passed on as it is, and PageTable then falls back to the last page and
		// then to "*". For example, scope "admin/users" becomes key "admin_users".
		String cp = request.getConfigurationScope();
		if (cp != null)
			cp = cp.replace('/','_').replace('\\','_');
		pvars = ptable.getPageVars(cp,request,ssn);
		svars = ptable.getSessionVars(request,ssn);
	}

	public void adjustToPage(String pageName, ObsaRaRequest request) {
		currPage = pageName.replace('/','_').replace('\\','_');
		pvars = ptable.getPageVars(currPage,request, ssn);

		// Recorded in the shared table, so a later request whose scope is null reuses this page's
		// variables.
		ptable.setLastPage(currPage);
	}


	public String getPageVar(String name) {
		return pvars.get(name);
	}

  public Object getPageObject(String name) {
    return pvars.getObject(name);
  }
	
	public void setPageVar(String name, String value) {
		// A null value deletes instead of storing, so no stored null is ever returned. The name
		// also goes through the '*' prefix rule in remove.
		if (value == null)
			pvars.remove(name);
		else
			pvars.put(name, value);
	}

  public void setPageObject(String name, Object value) {
    if (value == null)
      pvars.remove(name);
    else
      pvars.putObject(name, value);
  }

	
	public void deletePageVar(String name) {
		// A name containing commas is split and each trimmed part is removed, so "a, tmp*" removes
		// a and every variable starting with tmp.
		if (name.indexOf(',') == -1) {
			pvars.remove(name);
		}
		else {
			String var;
			String []vars = name.split(",");
			for (int i = 0; i < vars.length; i++) {
				var = vars[i].trim();
				pvars.remove(var);
			}
		}
	}

	public Properties getPageVars() {
		// Returns the live Properties, or null if no string variable was ever put or after
		// removeAllPageVars.
		return pvars.getProperties();
	}
	
	public void removeAllPageVars()	{
		pvars.clear();
	}


	public String getSessionVar(String name) {
		return svars.get(name);
	}

  public Object getSessionObject(String name) {
    return svars.getObject(name);
  }

	public void setSessionVar(String name, String value) {
		if (value == null)
			svars.remove(name);
		else
			svars.put(name, value);
	}

  public void setSessionObject(String name, Object value) {
    if (value == null)
      svars.remove(name);
    else
      svars.putObject(name, value);
  }

	public void deleteSessionVar(String name) {
		if (name.indexOf(',') == -1) {
			svars.remove(name);
		}
		else {
			String var;
			String []vars = name.split(",");
			for (int i = 0; i < vars.length; i++) {
				var = vars[i].trim();
				svars.remove(var);
			}
		}
	}

	public Properties getSessionVars() {
		return svars.getProperties();
	}
	
	public void removeAllSessionVars()	{
		svars.clear();
	}


	/**
	 * Maps keys to PageVars: page names for page sets and "*session" for the session set. Each set
	 * is created on first lookup and kept until clear.
	 */
	private class PageTable {

		Hashtable pages = null;
		String lastPage = null;

		PageTable() {
			pages = new Hashtable();
		}

		void clear() {
			pages.clear();
		}

		void setLastPage(String pageName) {
			lastPage = pageName;
		}

		String getLastPage() {
			return lastPage;
		}

		PageVars getPageVars(String pageName, ObsaRaRequest request, String ssn) {
			// The name is chosen in this order: the given name, then the last page set through
			// setLastPage, then "*".
			if (pageName == null)
				pageName = lastPage;
			if (pageName == null)
				pageName = "*";

			if (ssn != null)
				pageName = ssn + " " + pageName;

			PageVars pvars = (PageVars)pages.get(pageName);
			if (pvars == null) {
				pvars = new PageVars();
				pages.put(pageName,pvars);
			}
			return pvars;
		}

		boolean subSessionExists(ObsaRaRequest request, String ssn) {
			String skey = "*session";
			if (ssn != null)
				skey = ssn + " " +  skey;
			return (pages.get(skey) != null);
		}

		PageVars getSessionVars(ObsaRaRequest request, String ssn) {
			String skey = "*session";
			if (ssn != null)
				skey = ssn + " " +  skey;

			PageVars pvars = (PageVars)pages.get(skey);
			if (pvars == null) {
				pvars = new PageVars();
				pages.put(skey,pvars);
			}
			return pvars;
		}
	}

	/**
	 * Keeps strings in Properties and objects in a HashMap as separate namespaces, both created
	 * lazily. get never sees values stored with putObject, but remove and clear act on both maps.
	 */
	private class PageVars {

		HashMap objects = null;
		Properties props = null;

		PageVars() {
		}

		Properties getProperties() {
			return props;
		}

		void clear() {
			props = null;
      objects = null;
		}
		
		void put(String key, String value) {
			if (props == null)
				props = new Properties();
			props.setProperty(key, value);
		}

    void putObject(String key, Object value) {
      if (objects == null)
        objects = new HashMap();
      objects.put(key, value);
    }

		String get(String key) {
			if (props == null)
				return null;
			return props.getProperty(key);
		}

    Object getObject(String key) {
      if (objects == null)
        return null;
      return objects.get(key);
    }

		/** Removes the variable; a trailing '*' removes all variables with that prefix */
		void remove(String key) {
			if (key == null || key.length() == 0)
				return;

			// The trailing '*' is cut off and every key in either map with that prefix is removed
			// through the iterator. A lone "*" leaves an empty prefix, which removes everything.
			if (key.charAt(key.length() - 1) == '*') {
				key = key.substring(0, key.length() - 1);

        if (props != null) {
          Map.Entry me;
          String k;
          Iterator itr = props.entrySet().iterator();
          while (itr.hasNext()) {
            me = (Map.Entry) itr.next();
            k = (String) me.getKey();
            if (k.startsWith(key))
              itr.remove();
          }
        }

        if (objects != null) {
          Map.Entry me;
          String k;
          Iterator itr = objects.entrySet().iterator();
          while (itr.hasNext()) {
            me = (Map.Entry) itr.next();
            k = (String) me.getKey();
            if (k.startsWith(key))
              itr.remove();
          }
        }
			}
			else {
				if (props != null)
					props.remove(key);
        if (objects != null)
          objects.remove(key);
			}
		}
	}

}
