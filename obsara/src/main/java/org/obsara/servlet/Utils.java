/*
 * Turns the message ADOMs attached to a request into readable text. Two entry points find the
 * ADOMs in different places: forced datasources whose key contains "_messages=", or request ADOMs
 * named in the obsara.message.adom.names attribute. Both render each child node of an ADOM's root
 * through generateMessageText. That method joins text, JDBC code and state, and details, runs them
 * through ResourceManager.replaceResDefinitions for the request language, and trims stack trace
 * lines.
 */
package org.obsara.servlet;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.resource.ResourceException;
import org.obsara.resource.ResourceManager;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class Utils 
{      
      /**
       * Messages are joined with no separator beyond each one's trailing newline, in the
       * Hashtable's key order, which is unspecified. A null table gives an empty string, and a
       * ResourceException from any message ends the whole call.
       */
      public static String collectMessageTextFromMessageADOMs(ObsaRaRequest request) throws ResourceException 
      {
            StringBuffer buf = new StringBuffer(200);
            Hashtable table = request.getForcedDatasources();
            if(table != null) 
            {
                  Enumeration en = table.keys();
                  while(en.hasMoreElements()) 
                  {
                        String key = (String) en.nextElement();
                        if(key.indexOf("_messages=") > -1) 
                        {
                              ADOM adom = (ADOM) table.get(key);
                              Iterator itr = adom.getRootNode().getNodes();
                              while( itr.hasNext() ) 
                              {
                                    ADOMNode msgNode = (ADOMNode) itr.next();
                                    buf.append( generateMessageText(msgNode, request.getLanguage() ) );
                              }
                        }
                  }
            }
            return buf.toString();
      }

      public static void buildErrorFromMesageAdoms(ObsaRaRequest request, PrintWriter out) 
      {
            // Without this attribute nothing is written to out.
            String adomNames = (String) request.getAttribute("obsara.message.adom.names");
            if(adomNames == null)
                  return;
            StringBuffer buf = new StringBuffer(); 
            // A comma-separated list of ADOM names, e.g. "errA,errB".
            StringParser parser = new StringParser(adomNames, ',');
            while(parser.hasMore()) 
            {
                  String adomName = parser.nextItem();
                  ADOM adom = request.getRequestADOM(adomName);
                  Iterator itr = adom.getRootNode().getNodes();
                  while( itr.hasNext() ) 
                  {
                        ADOMNode msgNode = (ADOMNode) itr.next();
                        // A failing message is printed and skipped, so the others are still
                        // written, separated by blank lines.
                        try 
                        {                            
                            String text = generateMessageText(msgNode, request.getLanguage() );
                            if(buf.length() > 0)
                                buf.append("\n\n");
                            buf.append(text);
                        }
                        catch(Exception e) 
                        {
                            e.printStackTrace();
                        } 
                  }
            }
            // The prefix is written even when no message text was collected.
            out.write("!ERROR:" + buf.toString());
      }
      
      /**
       * getNodeValue must return non-null for jdbc-error-code, jdbc-sql-state and details, because
       * length() is called on each of them; an empty value omits that line.
       */
      public static String generateMessageText(ADOMNode n, String language) throws ResourceException 
      {
            StringBuffer buf = new StringBuffer();
            String text = n.getNodeValue("text");
            text = ResourceManager.replaceResDefinitions(text, language);     
            buf.append(text + "\n");

            String jerrc = n.getNodeValue("jdbc-error-code");
            if(jerrc.length() > 0)
                  buf.append("JDBC Error Code : " + jerrc + "\n");

            String jsqls = n.getNodeValue("jdbc-sql-state");
            if(jsqls.length() > 0)
                  buf.append("JDBC SQL State  : " + jsqls + "\n");

            String det = n.getNodeValue("details");
            if(det.length() > 0) 
            {
                  buf.append("\n" + ResourceManager.replaceResDefinitions(det, language));
            }

            String details = buf.toString();
            // Keeps the text before the last mention of the JspFilter class, so trace lines from
            // that point on are dropped.
            details = XString.beforeLast(details, "org.obsara.servlet.JspFilter");

            //crop trace
            int x = details.lastIndexOf("org.obsara");
            if(x > -1) {
                  // Starts looking ten characters past the last org.obsara mention so the cut
                  // falls at the end of that line; a trace with only \n line breaks is not cut.
                  x = details.indexOf("\r\n", x + 10);
                  // Example: the last org.obsara is at index 300 and the search from 310 finds
                  // \r\n at 352, so the first 352 characters are kept; indexOf returns -1 when
                  // none is found, which leaves the text whole.
                  if(x > 0)
                        details = details.substring(0, x);
            }

            return details;
      }
}
