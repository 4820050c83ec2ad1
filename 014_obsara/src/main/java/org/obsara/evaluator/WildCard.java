package org.obsara.evaluator;

import org.obsara.util.XString;

public class WildCard {

  String pattern = null;

  public WildCard(String pattern) {
    this.pattern = pattern;
  }

  public boolean match(String str) {
    if (pattern.equals("*")) return true;
    pattern = XString.replace(pattern,"**","*");
    StringBuffer p = new StringBuffer(pattern);
    StringBuffer s = new StringBuffer(str);
    int i=0;
    int j=0;
    while (i<p.length() && j<s.length()) {
      if (p.charAt(i)=='*') {
        i++;
        char c = p.charAt(i);
        while (j<s.length() && c!=s.charAt(j)) j++;
      } else if (p.charAt(i) == s.charAt(j)) {
        i++;
        j++;
      } else {
        return false;
      }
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
