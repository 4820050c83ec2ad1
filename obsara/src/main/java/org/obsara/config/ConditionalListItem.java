package org.obsara.config;

import org.obsara.evaluator.Expression;
import org.obsara.servlet.ObsaRaRequest;
import org.w3c.dom.Element;

/**
 *  A conditional list item is an item whose condition is found in the
 *  <code>if</code> attribute of its element. If present, the
 *  expression is parsed and can be evaluated on the fly as an expression.
 */
public class ConditionalListItem
{
  private Expression expr = null;
  
  protected ConditionalListItem(Element elm)
  {
    if(elm == null) return;
    parseIfAttribute(elm);
  }
  
  protected void parseIfAttribute(Element elm)
  {
    String precond = elm.getAttribute("if");
    // A missing "if" attribute yields an empty string, which leaves expr null.
    if(precond.length() > 0)
    {
      expr = new Expression(precond);
    }
  }

  /**
   *  Tests the preconditions for this item. If no precondition has been defined,
   *  this routine always returns true.
   */
  public boolean precondSatisfied(ObsaRaRequest request)  throws ConfigParameterException
  {
    if(expr == null) return true;
    
    try
    {
      // Evaluated on every call, so the result follows the current request's symbols.
      return expr.evalBool(request.getSymbolResolver());
    }
    catch(Exception ex)
    {
      // Any evaluation failure is wrapped with the expression text for the message.
      throw new ConfigParameterException("ERROR_WHEN_TESTING_CONDITION", 
                                         new String[]{expr.toString()}, ex);
    }
  }

  public void setCondition(Expression expr)
  {
    this.expr = expr;
  }
  
  public Expression getCondition()
  {
    return expr;
  }
  
}
