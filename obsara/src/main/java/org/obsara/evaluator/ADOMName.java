/*
 * Splits text via ADOMUtils into a name and a one-character scope; toString gives scope:name, or
 * only the name when the scope is a space.
 */
package org.obsara.evaluator;

import org.obsara.adom.ADOMUtils;

public class ADOMName {
 private String name;
 private char scope;

 public ADOMName(String text) {
  name = ADOMUtils.getPureADOMName(text);
  scope = ADOMUtils.getADOMScope(text);
 }

 public String getName() {
  return name;
 }

 public char getScope() {
  return scope;
 }

 public void setScope(char value) {
  scope = value;
 }

 public String toString() {
  return scope == ' ' ? name : scope + ":" + name;
 }
}
