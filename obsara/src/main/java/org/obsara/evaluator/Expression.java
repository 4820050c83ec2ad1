/*
 * Parses a script expression string lazily into operand Nodes joined by operators, then evaluates
 * them as one OPNode. parse scans the text once, tracking quotes and a stack of expected closing
 * brackets, so that only top-level whitespace and operator characters split operands. Each
 * finished operand becomes a Node that then receives the operator following it. All evaluate
 * variants parse on first use; the no-argument ones use the resolver given to the constructor.
 */
package org.obsara.evaluator;

import java.util.ArrayList;

public class Expression implements Evaluable {
 /**
  * Holds the trimmed source String until parse runs, then the OPNode built from it; evaluate casts
  * it to OPNode after parsing.
  */
 private Object expr;
 private Node[] nodes = null;
 private boolean parsed = false;
 private SymbolResolver sr = null;

 public Expression(String text) {
  expr = text.trim();
 }

 public Expression(String text, SymbolResolver sr) {
  expr = text.trim();
  this.sr = sr;
 }

 public Expression(Node node) {
  expr = new OPNode(node);
  parsed = true;
 }
 
 public Object evaluate(SymbolResolver sr) throws EvaluationException {
  parse();
  return ((OPNode)expr).evaluate(sr);
 }

 public String eval() throws EvaluationException {
  Object o = evaluate(sr);
  return EvalUtils.toStr(o);
 }
 
 public String eval(SymbolResolver sr) throws EvaluationException {
  Object o = evaluate(sr);
  return EvalUtils.toStr(o);
 }
 public boolean evalBool() throws EvaluationException {
  Object o = evaluate(sr);
  if (o instanceof Boolean) {
   return (Boolean)o;
  }
  return EvalUtils.getBoolean(o.toString());
 }
 public boolean evalBool(SymbolResolver sr) throws EvaluationException {
  Object o = evaluate(sr);
  if (o instanceof Boolean) {
   return (Boolean)o;
  }
  return EvalUtils.getBoolean(o.toString());
 }
 public double evalNumber() throws EvaluationException {
  Object o = evaluate(sr);
  if (o instanceof Double) {
   return (Double)o;
  }
  return EvalUtils.getNumber(o.toString());
 }
 public double evalNumber(SymbolResolver sr) throws EvaluationException {
  Object o = evaluate(sr);
  if (o instanceof Double) {
   return (Double)o;
  }
  return EvalUtils.getNumber(o.toString());
 }

 public String toString() {
  return expr.toString();
 }
 
 private boolean isWhitespace(char c) {
  return (c == ' ' || c == '\t' || c == '\n');
 }

 public void compile() throws ParsingException {
  parse();
 }

 private void parse() throws ParsingException {
  if (parsed) {
   return;
  }
  parsed = true;
  char prevOpr = ' ';
  ArrayList al = null;
  boolean sf = false;
  // Stack of closing brackets still expected, with the top at bi (-1 when empty); its size caps
  // nesting at 20 levels.
  char[] bb = new char[20];
  int bi = -1;
  char quote = ' ';
  Node n = null;
  boolean scopr = false;
  StringBuffer opr = new StringBuffer();
  boolean oprStarted = false;
  int startPos = 0;
  int endPos = -1;
  int i = 0;
  String text = (String)expr;
  while (i < text.length()) {
   char cc = text.charAt(i);
   // Operand and operator boundaries are recognised only outside quotes and brackets, so nested
   // text stays inside one operand.
   if (quote == ' ' && bi == -1) {
    if (oprStarted) {
     if (isWhitespace(cc) || cc == '(' || (scopr && "".indexOf(cc) == -1)) {
      String o = opr.toString();
      if (prevOpr == '?' && o.charAt(0) == ';') {
       o = "";
      }
      prevOpr = o.charAt(0);
      n.setOperator(Operator.getOperatorAsInt(o));
      // Skips blanks after the operator; reaching the end of the text means an operator with no
      // right operand, which is rejected.
      for (; i < text.length() && isWhitespace(text.charAt(i)); i++);
      if (i == text.length()) {
       throw new ParsingException("");
      }
      startPos = i; 
      oprStarted = false;
      sf = false;
      // Continues without ++i, so the character that ended the operator, such as '(', is scanned
      // again as the start of the next operand.
      continue;
     }
     else {
      opr.append(cc);
     }
    }
    else if (isWhitespace(cc)) {
     sf = true;
     endPos = i; 
    }
    else {
     scopr = ("".indexOf(cc) > -1);
     // An operator starts at a non-'(' character after whitespace (so 'f (x)' stays one operand),
     // or at ':' or '/' next to digits, quotes or parentheses.
     if ((sf && (cc != '(')) || scopr ||
      ((cc == ':') && (
       i > 0 && ("')0123456789".indexOf(text.charAt(i-1)) > -1) ||
       i+1 < text.length() && ("'(0123456789".indexOf(text.charAt(i+1)) > -1))) ||
      ((cc == '/') && (
       i > 0 && (text.charAt(i-1) == ')') ||
       i+1 < text.length() && ("(0123456789".indexOf(text.charAt(i+1)) > -1)))) {
      if (cc == ':' || cc == '/') {
       scopr = true;
      }
      if (endPos == -1) {
       endPos = i;
      }
      // If no whitespace marked an end after startPos, the operand ends right at the operator.
      if (endPos <= startPos) {
       endPos = i;
      }
      oprStarted = true;
      n = new Node(text.substring(startPos, endPos));
      if (al == null) {
       al = new ArrayList();
      }
      al.add(n);
      opr.setLength(0);
      opr.append(cc);
     }
    }
   }
   char ch = ' ';
   if (quote == ' ') {
    if (cc == '\'' || cc == '"') {
     quote = cc;
    }
   }
   else if (quote == cc) {
    quote = ' ';
   }
   if (quote == ' ') {
    if (cc == '(') {
     ch = ')';
    }
    if (cc == '[') {
     ch = ']';    
    }
    else if (bi > -1 && cc == bb[bi]) {
     if (--bi == -1) {
      sf = true;
      endPos = i+1;
     }
    }
   }
   if (ch != ' ') {
    bb[++bi] = ch;
    ch = ' ';
   }
   ++i;
  }
  if (oprStarted) {
   throw new ParsingException("");
  }
  // The last operand runs to the end of the text; 'a + b' yields Node 'a' with operator '+', then
  // Node 'b'.
  n = new Node(text.substring(startPos, i).trim());
  if (al == null) {
   al = new ArrayList();
  }
  al.add(n);
  nodes = new Node[al.size()];
  al.toArray(nodes);
  expr = new OPNode(nodes, 0, nodes.length);
 }
}
