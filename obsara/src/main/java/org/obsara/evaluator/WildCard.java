/*
 * Tests whether a whole string fits a pattern in which '*' matches any run of characters and every
 * other character must match exactly, walking pattern and text with two indexes and going back to
 * the last star on a mismatch.
 */
package org.obsara.evaluator;

import org.obsara.util.XString;

public class WildCard {

  String pattern = null;

  public WildCard(String pattern) {
    this.pattern = pattern;
  }

  public boolean match(String str) {
    if (pattern.equals("*")) return true;
    // Collapses doubled stars in the stored pattern field itself, so the field stays changed for
    // later calls.
    pattern = XString.replace(pattern,"**","*");
    StringBuffer p = new StringBuffer(pattern);
    StringBuffer s = new StringBuffer(str);
    int i=0;
    int j=0;
    int star=-1;
    int mark=0;
    while (j<s.length()) {
      if (i<p.length() && p.charAt(i)=='*') {
        star=i;
        i++;
        char c = p.charAt(i);
        while (j<s.length() && c!=s.charAt(j)) j++;
        // mark keeps where the skip stopped, so a later mismatch restarts the text one character
        // past it.
        mark=j;
      } else if (i<p.length() && p.charAt(i) == s.charAt(j)) {
        i++;
        j++;
      } else if (star>=0) {
        i=star;
        j=mark+1;
      } else {
        return false;
      }
      // A star in last place matches whatever remains; for "aaa*" against "aa" the text runs out
      // first at i=2, so the final check gives false.
      if (i+1==p.length() && p.charAt(i)=='*') return true;
    }
    return (i==p.length() && j==s.length());
  }


  //===== main

  public static void main(String[] args) throws Exception {
    WildCard wc = new WildCard("aaa*");
    System.out.println(wc.match("aa"));
  }

}
