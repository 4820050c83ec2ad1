/*
 * Answers a request with JavaScript text that lays out a menu from database rows. doService checks
 * the licence, reads the named menu configuration and security domain, and runs the configured
 * SQL. The rows become a MenuItem tree, either by dotted hierarchy strings in column H or by
 * ID/PARENT_ID links. renderItems then walks the tree depth-first, filling the request's shared
 * variable pool before each configured template part resolves, and writeOutput sends the joined
 * text.
 */
package com.dalneto.mmcomp.dhtmlmenu;

import com.dalneto.mmas.LicenceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.obsara.action.ActionService;
import org.obsara.action.ActionServiceContext;
import org.obsara.cache.VariablePool;
import org.obsara.config.Config;
import org.obsara.config.ConfigManager;
import org.obsara.config.ConfigParameter;
import org.obsara.security.SecurityContext;
import org.obsara.security.SecurityContextException;
import org.obsara.security.User;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.JdbcConnection;

public class GenerateMenu implements ActionService {

  //============================================================//   
  // INNER CLASSES
  //============================================================//
	/** class containing menu items */
  class MenuItem {
    
  	/** parent, if any */
    MenuItem parent = null;
    
    /** 1 = menu generated from hierarchy, 2 = tree generated from parent id's */
    char kind='1';
    
    /** cached level (level 0 is parent)  */
    private int cachedLevel = -1;
    
    /** child menu items, if any */
    LinkedList children = null;
    
    /** Properties of the menu item (this is simply the record) */
    Properties properties;
    
    
    /** add a child item */
    void addChild(MenuItem item) {
      if (children == null) 
      	children = new LinkedList();
      children.addLast(item);
    }
    
    /** count the depths in hierarchy */
    private int depth(final String hi) {
    	// Example: "1.4.2" has two dots, so depth is 3; null gives 0 and an empty string gives 1.
    	if (hi == null) {
    		return 0;
    	}
  
    	int dc = 1; // start with 1
    	for (int i=0;i < hi.length(); i++) {
    		if (hi.charAt(i)=='.') {
    			dc++;
    		}
    	}
    	return dc; 
    }
    
    /** level of the item */
    int getLevel() {
  
    	// Kind '1' reads the H column on each call; kind '2' walks the parent chain once and
    	// caches the count, so parent links must be final before the first call.
    	if (kind=='1') {
    		// level is determined from hierarchy
    		return depth(properties.getProperty("H"));
    	} else {
    	
	    	// level is determined by nesting
    		if (cachedLevel == -1) {
		      // Items directly under the root have one parent link, so they get level 1.
		      int level = 0;
		      MenuItem par = this;
		     
		      while (par.parent != null) {
		        level++;
		        par = par.parent;
		      }
		      cachedLevel = level;
    		}
    	
	    	return cachedLevel; 
    	}
    }
     
  }
  
  /** class containing id stored to decide parent/child relationships  */
  class HIndex {
    boolean used = false;
    String id = null;
    String parentId = null;
    Properties properties = null;
  }
    
  //============================================================//       
  // PRIVATE METHODS
  //============================================================//

	/**
	 * puts all properties to pool
	 */
	public void setVPool(final VariablePool vp, final Properties props, final boolean menuDisabled) {
	  // copy all stuff from current record to variable pool
	  Enumeration enu = props.keys();
	  while (enu.hasMoreElements()) {
	  	// push the record data to variable pool
	  	String key = (String) enu.nextElement();
	  	String value = props.getProperty(key);
	  	// Only the HREF column is rewritten; every other column is copied to the pool unchanged.
	  	if (key.equals("HREF")) {
	  		
	  		if (menuDisabled) {
	  			value = "";
	  		} else {	  		
		      // The appended text closes and reopens a single-quoted string so that the getRand()
		      // function written at the head of the output adds a timestamp value.
		      if (value.endsWith("rand=")) {
		      	value = value + "'+getRand()+'";
		      }
	  		}
	      
	  	}
			vp.put(key, value);
	  }  	
	}
	
	/**
	 * query the database rows
	 */
	private ArrayList queryRows(final ObsaRaRequest r, final String connName, final String sql) throws Exception {
		ArrayList rowList = new ArrayList();
	  try {
	  	Statement st = JdbcConnection.getConnection(r, connName).createStatement();
	  	ResultSet rs = st.executeQuery(sql);
	  	
			while (rs.next()) {
				Properties p = new Properties();
				ResultSetMetaData rsmd = rs.getMetaData();
				for (int i=0; i < rsmd.getColumnCount(); i++) {
					// JDBC column indexes start at 1, so the loop index is shifted.
					int columnId = i+1;
					String columnLabel = rsmd.getColumnLabel(columnId);
					if (columnLabel == null || columnLabel.trim().length()==0)
						columnLabel = rsmd.getColumnName(columnId);
					
					// Each column is keyed by its label, falling back to the column name; null
					// values are stored as "" so later lookups never see null.
					String value = rs.getString(columnLabel);
					if (value == null) value = "";
					p.setProperty(columnLabel, value);
				}
				rowList.add(p);
			}
			rs.close();
	  	st.close();
	  } catch (Exception e) {
	  	e.printStackTrace();
	  }
	  return rowList;
	}
	
	/**
	 * Build menu from records in the database
	 */
	private MenuItem buildFromRows(final ArrayList rowSet) throws Exception {
		// level 0 is the root
		int level = 1;
		// Empty root with no properties; only its children are ever asked for a level.
		MenuItem startItem = new MenuItem(); // starts with level 0
  	MenuItem parent = startItem;
    for (int i=0;i < rowSet.size(); i++) {
      Properties p = (Properties) rowSet.get(i);
      MenuItem sub = new MenuItem();
      sub.properties = p;
      int subLevel = sub.getLevel();
      // A row may go at most one level deeper than the previous row; a jump of two or more levels
      // ends the build with an exception.
      if (subLevel > level) {
        if (subLevel - level > 1) {
          throw new Exception("Invalid Menu Hierarchy!");
        }
      	sub.parent = parent;
      	parent.addChild(sub);
      	parent = sub;
      } else if (subLevel < level) {
      	// Steps up level-subLevel+1 times. Example: previous row at level 3, this row at level 2:
      	// parent moves from the level-3 item up twice to a level-1 item, which becomes the new
      	// row's parent.
      	for (int j=level; j>=subLevel; j--) {
      		if (parent.parent != null) {
      			parent = parent.parent;
      		}
      	}
      	// sub element is child of that level
      	sub.parent = parent;
      	parent.addChild(sub);
      	parent = sub;
      	
      } else {
      	// the same level
      	if (parent.parent != null) {
      		parent = parent.parent;
      	}
      	sub.parent = parent;
      	parent.addChild(sub);
      	parent = sub;      
      }
      // Rows must arrive already ordered by H, since each row is placed relative to the one before
      // it.
      level = subLevel;
    }
    return startItem;
	}
	
	/** collect items with parentId=X  */
	private MenuItem collectChildren(final ArrayList rowSet, final String startParentId) {
		MenuItem pMenu = new MenuItem();
    for (int i=0;i < rowSet.size(); i++) {
      HIndex hi = (HIndex) rowSet.get(i);
		  // Marking a row used before recursing keeps it from being attached twice; rows whose
		  // parent chain never reaches the start id are left out of the tree.
		  if (!(hi.parentId.equals(startParentId)) || hi.used) continue;
		  hi.used = true;
		  // The recursive call returns a fresh item already holding this row's children, which
		  // then becomes the node for this row.
		  MenuItem mi = collectChildren(rowSet, hi.id);
		  mi.parent = pMenu;
		  mi.properties = hi.properties;
		  mi.kind = '2';
		  pMenu.addChild(mi);
    }
    return pMenu;
	}
	
	/** build menu from ID/PARENT_ID relationships */
	private MenuItem buildByParentId(final ArrayList rowSet) throws Exception {
	  // just compare the ID's and PARENT_ID's
    for (int i=0;i < rowSet.size(); i++) {
      // Replaces each Properties entry in the caller's list with an HIndex, so the list holds only
      // HIndex objects afterwards.
      HIndex hi = new HIndex();
      hi.properties = (Properties) rowSet.get(i);
    	hi.id = hi.properties.getProperty("ID");
	    hi.parentId = hi.properties.getProperty("PARENT_ID");
	    if (hi.id == null || hi.parentId == null) {
	    	throw new Exception("Either 'ID' or PARENT_ID' columnn is missing in the result set");
	    }
      rowSet.set(i, hi);
    }

    // now walk along the whole list and group them
    return collectChildren(rowSet, "-1");
	}
	
	/**
	 * genType '1' selects the H-hierarchy build; any other character selects the ID/PARENT_ID
	 * build.
	 */
	private MenuItem buildMenu(final ObsaRaRequest r, final String connName, final String sql, final char genType) throws Exception {
  	ArrayList rowSet = queryRows(r, connName, sql);	
  	if (genType=='1') {
  		// genby hierarchy
  		return buildFromRows(rowSet);
  	} else {
  		// genby parentId
  		return buildByParentId(rowSet);
  	}
	}
	/** check if the menu has real data */
	private boolean hasVisibleChild(final MenuItem item, final boolean genAll, final ObsaRaRequest r, final SecurityContext sctx) throws Exception {
		// Without a security context every item counts as visible, so true is returned even when
		// the item has no children.
		if (sctx == null) {
			// security context is null 
			return true;
		}
		
		final User currentUser = sctx.getCurrentUser();
		final LinkedList children = item.children;
		if (children == null) 
			return false;
		
		// look at children of this item
		for (int i=0;i < children.size(); i++) {
 	    final MenuItem child = (MenuItem) children.get(i);
 	    final String cpName = child.properties.getProperty("CPNAME");
 	    
 	    // try to find the cpname with the higher security authority
      final boolean visible = (cpName == null || cpName.equals("") || 
      		(cpName.equals("IS_LOGGED_IN") && sctx.getCurrentUser() != null) ||
      		(currentUser != null && sctx.hasAuthority (currentUser, cpName)));
      
 	    if (genAll || visible) {
 	    	return true;
 	    }
		}
		return false;
	}
	/**
	 * send all menu-items to request
	 */
	private String renderItems(
			final MenuItem item, 
			final ObsaRaRequest r, 
			final boolean genAll, 
			final boolean menuDisabled,
			final ConfigParameter beginPart, 
			final ConfigParameter itemPart, 
			final ConfigParameter endPart, 
			final SecurityContext sctx) throws Exception {
		
		// Renders the children of item and, recursively, their visible descendants, returning
		// begin part, item parts and end part joined with newlines.
		final User user = sctx==null ? null : sctx.getCurrentUser();
		// True only for the first child actually rendered at this level; hidden children do not
		// use it up.
		boolean firstInLevel = true;
		
  	String rBegin="", rParts="", rEnd="";
  	
  	VariablePool vp = r.getVPool();
  	
  	LinkedList children = item.children;
  	if (children != null) {
  		
	  	rBegin=beginPart.resolve(r).stringValue("")+"\n";
	    
	    for (int i=0;i < children.size(); i++) {
	     
	      final MenuItem child = (MenuItem) children.get(i);
	      final Properties props = child.properties;
	       
	      final String cpName = props.getProperty("CPNAME");
	      
	      // try to find the cpname with the higher security authority
	      final boolean visible = (sctx == null || cpName == null || cpName.equals("") || 
	      		(cpName.equals("IS_LOGGED_IN") && sctx.getCurrentUser() != null) ||
	      		(user != null && sctx.hasAuthority (user, cpName)));
	      
	      // if security context is spot on: menu can be displayed same as in security setup
	      
	      if (visible || genAll) {
	      	// A hidden item is still rendered when genAll is set, but disabled; a disabled item
	      	// also passes the flag to its whole subtree through the recursive call.
	      	final boolean genDisabled = (!visible) || menuDisabled;
		      setVPool(vp, props, genDisabled);
		      vp.put("menuDisabled", genDisabled+"");
		     
		      vp.put("firstInLevel", firstInLevel+"");
		      vp.put("menuLevel", child.getLevel()+"");
		      // hasChildren is true only when at least one child would be rendered, so the
		      // template does not announce empty submenus.
		      boolean hasChildren = child.children!=null && hasVisibleChild(child,genAll, r, sctx);
		      
		      vp.put("hasChildren", hasChildren+"");
		      
		      // add it 
		      rParts+=itemPart.resolve(r).stringValue("")+"\n";
		      if (hasChildren) {
		      	// render the sub menu, then restore this item's variables
		      	rParts+=renderItems(child, r, genAll, genDisabled, beginPart, itemPart, endPart, sctx);
		      	// The recursive call overwrote the shared variable pool with the last descendant's
		      	// values, so this item's values are put back.
		      	setVPool(vp, props, genDisabled);
		      	vp.put("menuDisabled", genDisabled+"");
		      	vp.put("firstInLevel", firstInLevel+"");
		      	vp.put("menuLevel", child.getLevel()+"");
		      	vp.put("hasChildren", hasChildren+"");
		      	
		      }
		      firstInLevel = false;
	      }  
	    }
	    rEnd = endPart.resolve(r).stringValue("")+"\n";
  	} 
  	
  	// When no child was rendered, the begin and end parts are dropped too and nothing is emitted
  	// for this level.
  	if (rParts.length() > 0) {
  		return rBegin+rParts+rEnd;
  	} else {
  		return "";
  	}
  }   
   
  public void doService(final ActionServiceContext asc) throws ServiceException {
    final ObsaRaRequest r = asc.getRequest();   
    
    final String LIC_NAME="mor.DHTMLMenu";
    final LicenceManager lm = LicenceManager.getInstance();
    boolean hasLicence = lm.isLicenceValid(LIC_NAME,r);
    // The licence check sits outside the try block, so a missing licence reaches the caller as
    // this DHTMLMenuException without a printed stack trace.
    if (!hasLicence) throw new DHTMLMenuException("NO_LICENCE_AVAILABLE",new String[] {LIC_NAME},null);
    
  	try {  	
	    asc.getActionServiceConfig();
	    String cfgName = r.getParameter("config", null);
	
	    if (cfgName == null || cfgName.length()==0) {
	      throw new DHTMLMenuException("Menu configuration name missing. Check the request parameter 'config'");
	    }
	      
	    Config config = ConfigManager.getConfig("dhtmlMenuConfig", cfgName);
	        
	    SecurityContext sctx = null;
	    
	    // The security domain defaults to "main"; when no such domain config exists, sctx stays
	    // null and every item is shown.
	    Config domainConfig = ConfigManager.getConfig("securityDomain", config.getParameter("secdom").resolve(r).stringValue("main"));
	    if (domainConfig != null) {
	      try {
	        sctx = getSecurityContext(r,domainConfig);
	      } catch (Exception sce) {
	      	throw new DHTMLMenuException(sce);
	      }
	    }
	    
	    // connection on which SQL query is runned
	    String connName = config.getParameter("conn").resolve(r).stringValue();
	  
	    // SQL setting    
	    final String sql = config.getParameter("sql").resolve(r).stringValue("select * from menu order by H");
	  
	    // parts
	    final ConfigParameter pTop = config.getParameter("parts.top");
	    final ConfigParameter pBegin = config.getParameter("parts.begin");
	    final ConfigParameter pMenuItem = config.getParameter("parts.item");
	    final ConfigParameter pEnd = config.getParameter("parts.end");
	    final ConfigParameter pBottom = config.getParameter("parts.bottom");
	    // With disabled-menu true, items the user may not see are still rendered, marked as
	    // disabled and without a link.
	    final boolean genAll = config.getParameter("disabled-menu").resolve(r).booleanValue(false);
	    
	    final ConfigParameter pGenBy = config.getParameter("genby");
	    	    
	    // response
	    StringBuffer response = new StringBuffer();       
	    VariablePool vp = r.getVPool();
	    	    	    
	    // The SQL text is resolved against the request before running, and genby defaults to '1',
	    // the hierarchy build.
	    MenuItem menuTree = buildMenu(r, connName, r.resolve(sql), pGenBy.resolve(r).charValue('1'));
	    boolean hasChildren = menuTree.children != null;
	    
	    // spit JavaScript
	    response.append("function getRand() { return (new Date()).getTime(); }\n");
	    // The function name includes the config name, which keeps two menus on one page apart.
	    vp.put("menuFuncName", "mor_dhtml_menu_"+cfgName);
	    vp.put("hasChildren", hasChildren+"");
	    
	    response.append(pTop.resolve(r).stringValue("")+"\n");
	    vp.put("menuLevel", "0");	    	    
	    	    
	    if (menuTree.children != null) {
	    	response.append(renderItems(menuTree, r, genAll, false, pBegin, pMenuItem, pEnd, sctx));
		    // renderItems overwrote hasChildren in the pool, so the top-level values are restored
		    // before the bottom part resolves.
		    vp.put("menuFuncName", "mor_dhtml_menu_"+cfgName);
		    vp.put("hasChildren", hasChildren+"");
	    }
	    
	    response.append(pBottom.resolve(r).stringValue("")+"\n");
	    writeOutput(r, response.toString());
  	} catch (Exception e) {
  		e.printStackTrace();
  		// Service exceptions pass through unchanged; any other failure is wrapped.
  		if (e instanceof ServiceException) throw (ServiceException) e;
  		throw new DHTMLMenuException(e);
  	}
  }
  
  private static SecurityContext getSecurityContext(final ObsaRaRequest r, final Config cfg) throws SecurityContextException {
    try {
      // Failures from the security manager are rethrown as SecurityContextException, which
      // doService wraps in DHTMLMenuException.
      return org.obsara.security.SecurityManager.getSecurityContext(r,cfg.getName());
    } catch (Exception e) {
      throw new SecurityContextException(e);
    }
  }
  
  /**
   * write content to response object
   * @throws IOException
   */
  private void writeOutput(final ObsaRaRequest r, final String response) throws IOException {
    HttpServletResponse res = r.getResponse();
    res.setContentType("text/javascript");
    // The character encoding comes from the request parameter _enc, defaulting to iso-8859-1.
    res.setCharacterEncoding(r.getParameter("_enc", "iso-8859-1"));
    PrintWriter pw = res.getWriter();
    pw.println(response);
    pw.close();
  }  
}
