/*
 * Turns a field spec into a compiled Expression. A spec of two numbers split by a comma, such as
 * 5,10, is first rewritten to sstr(LINE,5,10). Any other text is compiled as written.
 */
package com.dalneto.mmcomp.filer;

import org.obsara.evaluator.EvalUtils;
import org.obsara.evaluator.Expression;
import org.obsara.evaluator.ParsingException;
import org.obsara.util.XString;

public class FieldMap 
{
  String name;
  Expression expression;
  
  
  
  public FieldMap(String name)
  {
    this.name=name;
  }
  
  public void setValue(String value) throws ParsingException
  {
    String p1=XString.before(value,',',null);
    String p2=XString.after(value,',',null);
    if ((p1!=null) && EvalUtils.isNumber(p1) && EvalUtils.isNumber(p2))
    {
      // Sabit pozisyonlu sütun belirtimi.
      // Kendi yapısına dönüştür.
      value="sstr(LINE,"+value+")";
      expression=new Expression(value);
    } else
    {
      expression=new Expression(value);
    }
    expression.compile();
  }
  
  
  
}
