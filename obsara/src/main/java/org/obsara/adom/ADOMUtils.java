/*
 * Resolves node-path strings of the form prefix:name/... against ADOMs stored as attributes, where
 * letters in the prefix that XString.before takes at ':' select request ('r'), session ('s') or
 * application context ('a') scope. findADOM builds the key "ADOM_" plus the first path segment and
 * looks it up in the chosen scope; the other helpers split the same strings into scope, ADOM name
 * and inner path.
 */
package org.obsara.adom;

import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.XString;

public final class ADOMUtils {
    /**
     * Turns '/' into '.' and drops one leading '.', so "/cart/items" and "cart.items" are handled
     * alike.
     */
    public static String getNodePath(String str) {
        String result = XString.after(str, ':');
        result = result.replace('/', '.');
        if (result.charAt(0)=='.') {
            result = result.substring(1);
        }
        return XString.after(result, '.', null);
    }
    public static ADOM findADOM(ObsaRaRequest request, String nodePath) {
        ADOM adom = null;
        String prefix = XString.before(nodePath, ':', "");
        String adomName = XString.after(nodePath, ':').trim();
        char c;
        if (adomName.length()==0) {
return null;
        }
        if (adomName.charAt(0)=='/') {
            adomName = adomName.substring(1);
        }
        // The name is trimmed, stripped of one leading '/' and cut at the next '/', so
        // "/cart/items" gives the key "ADOM_cart"; an empty name gives null.
        int x = adomName.indexOf('/');
        if (x>-1) {
            adomName = adomName.substring(0, x);
        }
        adomName = "ADOM_" + adomName;
        char scope=' ';
        // The first 'r', 's' or 'a' in the prefix decides the scope; with none of them, request,
        // then session, then context are searched in turn.
        for (int i=0; i<prefix.length(); i++) {
            c = prefix.charAt(i);
            if (c=='r' || c=='s' || c=='a') {
                scope = c;
                break;
            }
        }
        if (scope=='r') {
            adom = (ADOM)request.getAttribute(adomName);
        }
        else if (scope=='s') {
            adom = (ADOM)request.getSession().getAttribute(adomName);
        }
        else if (scope=='a') {
            adom = (ADOM)request.getContext().getAttribute(adomName);
        }
        else if (scope==' ') {
            adom = (ADOM)request.getAttribute(adomName);
            if (adom==null) {
                adom = (ADOM)request.getSession().getAttribute(adomName);
                if (adom==null) {
                    adom = (ADOM)request.getContext().getAttribute(adomName);
                }
            }
        }
        return adom;
    }
    public static String getPureADOMName(String nodePath) {
        String result = XString.after(nodePath, ':');
        result = result.replace('/', '.');
        if (result.charAt(0)=='.') {
            result = result.substring(1);
        }
        return XString.before(result, '.');
    }
    /**
     * Checks for 'r' anywhere in the prefix first, then 's', then 'a'; ' ' means no scope letter
     * was found.
     */
    public static char getADOMScope(String nodePath) {
        String prefix = XString.before(nodePath, ':', " ");
        if (prefix.indexOf('r')>-1) {
            return 'r';
        }
        if (prefix.indexOf('s')>-1) {
            return 's';
        }
        if (prefix.indexOf('a')>-1) {
            return 'a';
        }
        return ' ';
    }
}
