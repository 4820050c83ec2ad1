package org.obsara.evaluator;

import java.util.ArrayList;

import org.obsara.util.StringParser;

public class Array implements Evaluable {
 private String text = null;
 private Expression[] items;
 private boolean parsed = false;

 public Array(String text) {
  this.text = text; 
 }
 
 public Object evaluate(SymbolResolver sr) throws EvaluationException {
  parse();
  return this;
 }
 
 public Object eval(SymbolResolver sr) throws EvaluationException {
  return this;
 }

 private void parse() {
  if (parsed) {
   return;
  }
  parsed = true;
  if (text.trim().length() == 0) {
   items = new Expression[0];
   return;
  }
  ArrayList a = new ArrayList();
  StringParser p = new StringParser(text, ',');
  p.trimmed();
  while (p.hasMore()) {
   String s = p.nextItem();
   Expression e = new Expression(s);
   a.add(e);
  }
  items = new Expression[a.size()];
  a.toArray(items);
 }

 /**
  Returns the items in this Array object.
  */
 public Expression[] getItems() {
  if (!parsed) {
   parse();
  }
  return items;
 }
 
 public String toString() {
  parse();
  StringBuffer sb = new StringBuffer();
  for (int i = 0; i < items.length; i++) {
   Expression e = items[i];
   if (i > 0) {
    sb.append(',');
   }
   sb.append(e.toString());
  }
  return sb.toString();
 }

 public static void main(String[] args) {
  try {
   String s = "";
   Expression x = new Expression(s);
   System.out.println(x.eval());
  }
  catch (Exception e) {
   e.printStackTrace();
  }
 }
}
