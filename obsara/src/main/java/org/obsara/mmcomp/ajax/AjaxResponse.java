/*
 * Collects the pieces of one AJAX reply and serializes them with getResponseString into a
 * JavaScript object literal whose keys and strings use single quotes, so it must be evaluated as
 * JavaScript rather than parsed as strict JSON. The reply always carries name, type, handler,
 * props, meta and item, the last two derived from the top-level nodes of the ADOM. newSourceAreas
 * and styles appear only after a style map exists, and html, extjs, extcss and embjs only once
 * some html has been added. Collections are created on first add, so a null field means nothing
 * was added.
 */
package org.obsara.mmcomp.ajax;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;

public class  AjaxResponse
{
    /**
     * Start as empty strings so an unset name, type or handler serializes as '' rather than
     * 'null'.
     */
    private String name = "";
    private String type = "";
    private String handler = "";
    /**
     * Created on first addReponseProperty; its entries become the props object, in the Properties
     * hashtable order, which is not defined.
     */
    private Properties responseProps = null;
    private ADOM    adom = null;

        
    private ArrayList html = null;        // simple list of html strings
    private ArrayList extjs = null;       // List of scripts which must be loaded from external URLs
    private ArrayList extcss = null;      // List of css files which must be loaded from external URLs
    private HashMap   embjs = null;       // Unique set of embeded script fragments
    private HashMap   styles = null;      // Unique set of styles. key=name, value=style
    private ArrayList areas = null;       // All source areas, used in the response
   
    
    public void setADOM(ADOM adom)
    {
        this.adom = adom;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    public void addExternalScript(String src)
    {
        if (extjs == null) extjs = new ArrayList();
        extjs.add(src);
    }
    public void addExternalCss(String src)
    {
        if (extcss == null) extcss = new ArrayList();
        extcss.add(src);
    }
    public void addEmbededScript(String text)
    {
        if (embjs == null) embjs = new HashMap();
        // The script text is the map key and the value is unused, so adding the same fragment
        // twice emits it once.
        embjs.put(text, "");
    }
    public void addStyle(String name, String value)
    {
        if (styles == null) styles = new HashMap();
        // A second style with the same name replaces the first.
        styles.put(name, value);
    }
    

    /**
     * 
     * @return the styles
     */
    public HashMap getStyles()
    {
        return styles;
    }
    
    /**
     * @param styles the styles to set
     */
    public void setStyles(HashMap styles)
    {
        this.styles = styles;
    }

    public void addHtml(String html)
    {
        if (this.html == null) this.html = new ArrayList();
        this.html.add(html);
    }

    /**
     * Must be set whenever styles is non-null, because getResponseString then calls
     * getNewSourceAreaNamesJson, which iterates this list.
     */
    public void setAreas(ArrayList areas)
    {
        this.areas = areas;
    }
    
    public ArrayList getAreas()
    {
        return this.areas;
    }
    
    public void setResponseHandler(String handler)
    {
        this.handler = handler;
    }
    
    public void setType(String type)
    {
        this.type = type;
    }
    
    public void addReponseProperty(String name, String value)
    {
        if (responseProps == null) responseProps = new Properties();
        responseProps.setProperty(name, value);
    }
    
    
    /**
     * Example output: {'name':'grid.3','type':'','handler':'h', 'props':{
     * 'responseHandler':'h'},'meta':['id','label'],'item':[['1','x']]}. Name, type and handler are
     * inserted as given, not passed through escape.
     */
    public String getResponseString()
    {
        StringBuffer buf = new StringBuffer(1024);
        buf.append("{");
        buf.append("'name':'"+name+"',");
        buf.append("'type':'"+type+"',");
        buf.append("'handler':'"+handler+"',");
        
        buf.append(getPropsJson());
        buf.append(","+getMetaJson() +"," + getItemJson());
        if (styles != null) 
        {
            // Both helpers return an empty string when they have nothing to add and otherwise
            // start with their own comma, so no separator is written here.
            buf.append(getNewSourceAreaNamesJson());
            buf.append(getStylesJson());
        }
        // The html section also carries extjs, extcss and embjs, so scripts, css and embedded
        // scripts added without any html are not sent.
        if (html != null) buf.append(","+getHtmlJson());
        buf.append("}");
        
        return buf.toString();
    }
    
    private String getPropsJson()
    {
        StringBuffer buf = new StringBuffer();
        if (responseProps != null)
        {
            Enumeration keys = responseProps.keys();
            
            while(keys.hasMoreElements())
            {
                String key = (String)keys.nextElement();
                String value = responseProps.getProperty(key);
                if (buf.length() > 0) buf.append(',');
                
                buf.append("'"+key+"':'"+escape(value)+"'");
            }
        }
        // The props object is emitted even when empty, as 'props':{ }.
        return " 'props':{ " + buf.toString() + "}";
    }
    
    /**
     * Lists the child names of the first top-level node without an "extra" attribute, e.g.
     * 'meta':['id','label']; an exception keeps the names gathered so far and still yields a
     * well-formed array.
     */
    private String getMetaJson()
    {
        StringBuffer buf = new StringBuffer();

        if (adom != null)
        {
            try
            {
                Iterator itr = adom.getNodes();
                while(itr.hasNext())
                {
                    ADOMNode item = (ADOMNode)itr.next();
                    if (item.getAttribute("extra") == null)
                    {
                        // Reassigning itr to the child iterator means the outer loop ends once the
                        // children are exhausted, so only the first such node contributes names.
                        itr = item.getNodes();
                        while(itr.hasNext())
                        {
                            ADOMNode n = (ADOMNode)itr.next();
                            String nn = n.getName();
                            if (buf.length() > 0) buf.append(',');
                            buf.append("'"+nn+"'");
                        }
                    }
                }
            }
            catch(Exception e)
            {
    
            }
        }
        
        return "'meta':["+buf.toString()+"]";
    }
    
    /**
     * Emits one array per top-level node named "item", holding its children's values in order;
     * other nodes are skipped, so two items with values 1,x and 2,y give
     * 'item':[['1','x'],['2','y']].
     */
    private String getItemJson()
    {
        boolean firstItem = true;
        
        StringBuffer buf = new StringBuffer();

        if (adom != null)
        {
            Iterator itr = adom.getNodes();
            while(itr.hasNext())
            {
                ADOMNode item = (ADOMNode)itr.next();
                if (item.getName().equals("item"))
                {
                    if (!firstItem) buf.append(",");
                    buf.append("[");
                    firstItem = false;
                    boolean firstNode = true;
                    Iterator items = item.getNodes();
                    while(items.hasNext())
                    {
                        ADOMNode node = (ADOMNode)items.next();
                        String nv = node.getValue();
                        // Null values become '' so escape, which cannot take null, is never called
                        // with one.
                        if (nv == null || nv.length() == 0) nv = "";
                        else
                        {
                            nv = escape(nv);
                        }
                        if(!firstNode) buf.append(',');
                        buf.append("'"+nv+"'");
                        firstNode = false;
                    }
                    buf.append("]");
                }
            }
        }
        return "'item':["+buf.toString()+"]";
    }
    
    /**
     * Called only when html is non-null, since the html loop below has no null check.
     */
    private String getHtmlJson()
    {
        StringBuffer buf = new StringBuffer(1024);
        
        
        
        
        
        if (extjs != null) 
        {
            // Each optional section prepends a comma only when something precedes it, so only
            // embjs plus html gives 'embjs':[...],'html':[...].
            if (buf.length() > 0) buf.append(',');
            buf.append("'extjs':[");
            for(int i=0; i < extjs.size(); i++)
            {
                if (i > 0) buf.append(',');
                buf.append('\'');
                buf.append(escape((String)extjs.get(i)));
                buf.append('\'');
            }
            buf.append(']');
        }
        if (extcss != null) 
        {
            if (buf.length() > 0) buf.append(',');
            
            buf.append("'extcss':[");
            for(int i=0; i < extcss.size(); i++)
            {
                if (i > 0) buf.append(',');
                buf.append('\'');
                buf.append(escape((String)extcss.get(i)));
                buf.append('\'');
            }
            buf.append(']');
        }
        if (embjs != null) 
        {
            if (buf.length() > 0) buf.append(',');
            
            buf.append("'embjs':[");
            // HashMap iteration order, so embedded scripts are emitted in no defined order rather
            // than in the order added.
            Iterator itr = embjs.entrySet().iterator();
            boolean first = true;
            while(itr.hasNext())
            {
                Map.Entry e = (Map.Entry)itr.next();
                if (!first) buf.append(',');
                first = false;
                buf.append('\'');
                buf.append(escape((String)e.getKey()));
                buf.append('\'');
            }
            buf.append(']');
        }
        
        if (buf.length() > 0) buf.append(',');
        buf.append("'html':["); 
        for(int i=0; i < html.size(); i++)
        {
            if (i > 0) buf.append(',');
            buf.append('\'');
            buf.append(escape((String)html.get(i)));
            buf.append('\'');
        }
        buf.append(']'); 
        
        return buf.toString();
    }
    
    
    /**
     * For each area whose firstTimeForStyles() is true, emits 'page.area:sequence', e.g.
     * 'orders.grid:2'; an empty string when none qualify leaves the key out.
     */
    private String getNewSourceAreaNamesJson()
    {
        StringBuffer buf = new StringBuffer();
        for(int i=0; i < areas.size(); i++)
        {
            SourceArea area = (SourceArea)areas.get(i);
            if (area.firstTimeForStyles())
            {
                if (buf.length() > 0) buf.append(',');
                buf.append('\'');
                buf.append(area.getPageName());
                buf.append('.');
                buf.append(area.getAreaName());
                buf.append(':');
                buf.append(area.getStyleSequence());
                buf.append('\'');
            }
        }
        if (buf.length() == 0) return "";
        return ", 'newSourceAreas':["+buf.toString()+"]";
    }
    
    /**
     * Each style becomes a line of the form \n    .name{value} inside one single-quoted string;
     * the backslash and n are written as two characters, which JavaScript reads back as a newline.
     */
    private String getStylesJson()
    {
        StringBuffer buf = new StringBuffer(1024);
       
        
        if (styles != null) 
        {
            Iterator itr = styles.entrySet().iterator();
            while(itr.hasNext())
            {
                Map.Entry e = (Map.Entry)itr.next();
                buf.append("\\n");
                buf.append("    .");
                buf.append(fixedLenStr((String)e.getKey()));
                buf.append('{');
                buf.append(escape((String)e.getValue()));
                buf.append('}');
            }
        }
        if (buf.length() == 0) return "";
        return ",'styles':'"+buf.toString()+'\'';
    }
    
    /**
     * Pads names shorter than 8 characters to 8 with spaces, so "abc" gains 5 spaces; longer names
     * are returned unchanged.
     */
    private static String fixedLenStr(String s)
    {
        return (s.length() >= 8) ? s : (s + "        ".substring(s.length()));
    }
    
    
    

    
    // Check if exists
    private static boolean has(ArrayList al, String str)
    {
        for(int i=0; i < al.size();i++)
        {
            String s = (String)al.get(i);
            if (s.equals(str)) return true;
        }
        return false;
    }

    /**
     * This escapes any strings that go into a JS string. qu's are escaped with \
     * and EOLs are escaped \n. Also any \ is escaped with \ to make \. The returned 
     * result should be in quotes.
     * 
     * @param s The string to escape.
     * @return The escaped string.
     */
    public static String escape(String s)
    {
        // The buffer is created only at the first character needing escape, copying the untouched
        // prefix; when none is found s itself is returned.
        StringBuffer b = null;
        // s must not be null, as s.length() would throw NullPointerException.
        int ln = s.length();

        for(int i=0; i < ln; i++)
        {
            char c = s.charAt(i);
            // nc is the next character, or a space past the end, and is used only to spot a CR
            // that is followed by LF.
            char nc = (i+1 < ln) ? s.charAt(i+1): ' ' ;
            switch(c)
            {
                case '\n':
                    if (b == null)
                    {
                        b = new StringBuffer(s.length()+10);
                        b.append(s.substring(0,i));
                    }
                    
                    b.append("\\n");
                    break;
                case '\r':
                    if (b == null)
                    {
                        b = new StringBuffer(s.length()+10);
                        b.append(s.substring(0,i));
                    }
                    // A CR directly followed by LF is dropped so the LF alone yields one \n:
                    // "a\r\nb" becomes a\nb, not a\n\nb.
                    if (nc != '\n')
                    {
                        b.append("\\n"); // A CR without a following LF becomes \n.
                    }
                    break;
                case '\'':
                    if (b == null)
                    {
                        b = new StringBuffer(s.length()+10);
                        b.append(s.substring(0,i));
                    }
                    b.append("\\'");
                    break;
                case '\\':
                    if (b == null)
                    {
                        b = new StringBuffer(s.length()+10);
                        b.append(s.substring(0,i));
                    }
                    b.append("\\\\");
                    break;

                default:
                    // Plain characters are copied only once the buffer exists; before that they
                    // belong to the prefix copied when it is created.
                    if (b != null) b.append(c);
            }
        
        
        }
        
        if (b == null) return s;
        else return b.toString();
        
    }
    
    
    
}
