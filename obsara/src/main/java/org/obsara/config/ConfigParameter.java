/*
 * Holds one configuration parameter, built from a DOM element or from a name and value, as a tree:
 * an element with child elements gets sub-parameters instead of a value. The text is kept as given
 * except that blank text becomes null. Typed getters parse it on demand into int, double, boolean,
 * char, string array, Expression or password form and cache the last parsed form in one shared
 * field. Most getters without a default report bad text through ConfigParameterException; the
 * numeric, boolean, char and array getters that take a default fall back to it instead. resolve
 * gives a copy with MScript functions resolved against a request.
 */
package org.obsara.config;

import java.util.ArrayList;

import org.obsara.evaluator.Expression;
import org.obsara.evaluator.MScriptResolver;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.Encryption;
import org.obsara.util.XString;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ConfigParameter is a configuration parameter value node in the <strong>configuration dependency tree</strong>.
 * It provides access to underlying parameter value as <code>String</code>, or primitive objects.
 * In addition, it also provides a specialized <code>Expression</code> object to be used
 * by the <strong>ObsaRa Framework</strong>.
 *
 * @see org.obsara.servlet.SystemContext
 * @see org.obsara.config.ConfigCache
 * @see org.obsara.config.Config
 * @see org.obsara.config.ConfigUnit
 * @see org.obsara.config.ConfigParameter
 */
public class ConfigParameter {

  private String name;
  private String strValue;
  /**
   * Holds only one parsed form, so alternating types reparses each time; e.g. intValue, then
   * booleanValue, then intValue parses three times.
   */
  private Object object;
  /**
   * Non-null only when the element had child elements; such a parameter has no text of its own,
   * because setValue is then skipped.
   */
  private ConfigParameter[] subParameters = null;
  private boolean hasMScript = false;

  /**
   * Used only by resolve, which fills in the copy field by field.
   */
  private ConfigParameter() {
  }

  public ConfigParameter(String name, String value) {
    this.name = name;
    setValue(value);
  }

  /**
   * Empty or whitespace-only text becomes null, so ' ' counts as missing for isEmpty and
   * stringValue; null skips the MScript check, leaving hasMScript false.
   */
  private void setValue(String value) {
    strValue = value;
    if (value == null) return;
    if (value.length() == 0 || value.trim().length() == 0) {
      strValue = null;
      return;
    }
    hasMScript = MScriptResolver.hasFunctions(value);
  }

  /**
   * Text is read only when there are no child elements, so any text beside child elements is
   * ignored.
   */
  public ConfigParameter(Element elm) {
    ConfigNode cnode = new ConfigNode(elm);
    name = cnode.getName();
    if (!parseSubParameters(elm)) {
      setValue(cnode.getValue());
    }
  }

  /**
   * Recurses through the element constructor for each child element in document order, skipping
   * text and comment nodes; returns false, leaving subParameters null, when there are none.
   */
  private boolean parseSubParameters(Element elm) {
    ArrayList list = null;
    NodeList nlist = elm.getChildNodes();
    for (int i=0; i<nlist.getLength(); i++) {
      Node node = nlist.item(i);
      if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
        if (list == null) list = new ArrayList();
        list.add(new ConfigParameter((Element)node));
      }
    }
    if (list != null) {
      subParameters = new ConfigParameter[list.size()];
      list.toArray(subParameters);
    }
    return (list != null);
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return strValue;
  }

  public boolean isEmpty() {
    return (strValue == null);
  }

  public boolean hasValue() {
    return (strValue != null);
  }

  public boolean hasMScript() {
    return hasMScript;
  }

  /**
   * Resolve any MScript functions that utilize the data in the given <code>ObsaRaRequest</code> object.
   * If no MScript functions were present in the original value of this configuration parameter, this method
   * returns itself. Otherwise it returns a separate and independent configuration parameter object
   * that's identical to the original except for its resolved value.
   *
   * @param request a <code>ObsaRaRequest</code> object
   * @return a <code>ConfigParameter</code> object, possibly a new and separate one
   * @throws ConfigParameterException if something goes wrong
   */
  public ConfigParameter resolve(ObsaRaRequest request) throws ConfigParameterException {
    // The copy bypasses setValue, so a blank resolved value stays blank rather than becoming null;
    // it also has hasMScript false and no sub-parameters.
    if (request != null && hasMScript) {
      ConfigParameter copy = new ConfigParameter();
      copy.name = name;
      copy.strValue = resolvedValue(request);
      // The copy starts without a cached parsed object, so it is parsed from the resolved value.
      copy.object = null;
      return copy;
    } else {
      return this;
    }
  }

  /**
   * Any failure from request.resolve is wrapped with the parameter name and its unresolved text.
   */
  private String resolvedValue(ObsaRaRequest request) throws ConfigParameterException {
    try {
      return request.resolve(strValue);
    } catch (Exception ex) {
      throw new ConfigParameterException("INVALID_CONFIGURATION_PARAMETER_VALUE", new String[] { name, strValue }, ex);
    }
  }

  public String stringValue() throws ConfigParameterException {
    if (strValue == null) {
      throw new ConfigParameterException("MISSING_CONFIGURATION_PARAMETER", new String[] { name }, null);
    }
    return strValue;
  }

  /**
   * setValue has already turned blank text into null, so the length check matters for a copy made
   * by resolve.
   */
  public String stringValue(String defValue) {
    return (strValue == null || strValue.length() == 0) ? defValue : strValue;
  }

  /**
   * Text the Encryption helper recognizes as encrypted with these fixed arguments is decrypted;
   * any other text is returned as it is, so plain-text passwords also work.
   */
  private String parsePassword(String value) {
    if (!Encryption.isEncrypted(value, 10, 52845, 11719, 133)) {
      return value;
    } else {
      return Encryption.decrypt(value, 10, 52845, 11719, 133);
    }
  }

  public String passwordValue() throws ConfigParameterException {
    if (object == null) {
      object = parsePassword(strValue);
    }
    return (String)object;
  }

  /**
   * A cached value wins; empty text gives defValue without calling parsePassword.
   */
  public String passwordValue(String defValue) throws ConfigParameterException {
    if (object != null) {
      return (String)object;
    } else if (strValue != null && strValue.length() != 0) {
      object = parsePassword(strValue);
      return (String)object;
    } else {
      return defValue;
    }
  }

  private Expression parseExpressionObject(String value) {
    return new Expression(value);
  }

  public Expression expressionValue() {
    // Any cached value of another type is replaced, so the Expression is rebuilt after another
    // typed getter has run.
    if (object == null || !(object instanceof Expression)) {
      object = parseExpressionObject(strValue);
    }
    return (Expression)object;
  }

  public Expression expressionValue(Expression defValue) {
    if (object != null && object instanceof Expression) {
      return (Expression)object;
    } else if (strValue != null && strValue.trim().length() != 0) {
      object = parseExpressionObject(strValue);
      return (Expression)object;
    } else {
      return defValue;
    }
  }

  /**
   * Follows Integer parsing: an optional sign and decimal digits only, so '12' parses while ' 12',
   * '1.5' and '3000000000' fail.
   */
  private Integer parseIntegerObject(String value) throws ConfigParameterException {
    try {
      return new Integer(value);
    } catch (Exception e) {
      throw new ConfigParameterException("INVALID_CONFIGURATION_PARAMETER_VALUE", new String[] { name, strValue }, e);
    }
  }

  public int intValue() throws ConfigParameterException {
    if (object == null || !(object instanceof Integer)) {
      object = parseIntegerObject(strValue);
    }
    return ((Integer)object).intValue();
  }

  /**
   * A parse failure returns defValue and leaves object unchanged, so the parse is tried again on
   * the next call.
   */
  public int intValue(int defValue) {
    if (object != null && object instanceof Integer) {
      return ((Integer)object).intValue();
    } else if (strValue != null && strValue.length() != 0) {
      try {
        object = parseIntegerObject(strValue);
        return ((Integer)object).intValue();
      } catch (Exception ex) {
        return defValue;
      }
    } else {
      return defValue;
    }
  }

  /**
   * Double parsing accepts forms such as '1.5', '-2e3' and text with surrounding whitespace; null
   * text fails with a NullPointerException, which is wrapped here.
   */
  private Double parseDoubleObject(String value) throws ConfigParameterException {
    try {
      return new Double(value);
    } catch (Exception e) {
      throw new ConfigParameterException("INVALID_CONFIGURATION_PARAMETER_VALUE", new String[] { name, strValue }, e);
    }
  }

  public double doubleValue() throws ConfigParameterException {
    if (object == null || !(object instanceof Double)) {
      object = parseDoubleObject(strValue);
    }
    return ((Double)object).doubleValue();
  }

  public double doubleValue(double defValue) {
    if (object != null && object instanceof Double) {
      return ((Double)object).doubleValue();
    } else if (strValue != null && strValue.length() != 0) {
      try {
        object = parseDoubleObject(strValue);
        return ((Double)object).doubleValue();
      } catch (Exception ex) {
        return defValue;
      }
    } else {
      return defValue;
    }
  }

  /**
   * Accepts true/yes/1 and false/no/0, words in any letter case but digits exactly; anything else,
   * such as 'on', is rejected.
   */
  private Boolean parseBooleanObject(String value) throws ConfigParameterException {
    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1")) {
      return new Boolean(true);
    } else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equals("0")) {
      return new Boolean(false);
    } else {
      throw new ConfigParameterException("INVALID_CONFIGURATION_PARAMETER_VALUE", new String[] { name, strValue }, null);
    }
  }

  public boolean booleanValue() throws ConfigParameterException {
    if (object == null || !(object instanceof Boolean)) {
      object = parseBooleanObject(strValue);
    }
    return ((Boolean)object).booleanValue();
  }

  public boolean booleanValue(boolean defValue) {
    if (object != null && object instanceof Boolean) {
      return ((Boolean)object).booleanValue();
    } else if (strValue != null && strValue.length() != 0) {
      try {
        object = parseBooleanObject(strValue);
        return ((Boolean)object).booleanValue();
      } catch (Exception ex) {
        return defValue;
      }
    } else {
      return defValue;
    }
  }

  // Holder for a single character value parsed from the parameter
  class Char {
    /**
     * The constructor either replaces this space or throws, so a constructed Char never keeps it.
     */
    private char value = (char)0x20;
    Char(String s) throws Exception {
      if (s != null && s.length() > 0) {
        value = s.charAt(0);
      } else {
        throw new Exception("NULL_OR_EMPTY_VALUE");
      }
    }
    char parseChar(String s) throws Exception {
      if (s != null && s.length() > 0) {
        return s.charAt(0);
      } else {
        return 0x20;
      }
    }
    char charValue() {
      return value;
    }
  }

  /**
   * Only the first character is kept, so 'abc' gives 'a'; null or empty text throws, and the
   * exception is wrapped here.
   */
  private Char parseCharObject(String value) throws ConfigParameterException {
    try {
      return new Char(value);
    } catch (Exception ex) {
      throw new ConfigParameterException("INVALID_CONFIGURATION_PARAMETER_VALUE", new String[] { name, strValue }, ex);
    }
  }

  public char charValue() throws ConfigParameterException {
    if (object == null || !(object instanceof Char)) {
      object = parseCharObject(strValue);
    }
    return ((Char)object).charValue();
  }

  /**
   * Checks for text before the cache, so empty text returns defValue even when a Char is cached.
   */
  public char charValue(char defValue) {
    if (strValue != null && strValue.length() != 0) {
      try {
        if (object == null || !(object instanceof Char)) {
          object = parseCharObject(strValue);
        }
        return ((Char)object).charValue();
      } catch (Exception ex) {
        return defValue;
      }
    } else {
      return defValue;
    }
  }

  /**
   * Splits on commas, e.g. 'a,b,c' into three elements; any split failure is wrapped with the name
   * and text.
   */
  private String[] parseArrayObject(String value) throws ConfigParameterException {
    try {
      return XString.split(value, ',', true);
    } catch (Exception ex) {
      throw new ConfigParameterException("INVALID_CONFIGURATION_PARAMETER_VALUE", new String[] { name, strValue }, ex);
    }
  }

  /**
   * Returns the cached array itself, so changes a caller makes to its elements show up in later
   * calls.
   */
  public String[] arrayValue() throws ConfigParameterException {
    if (object == null || !(object instanceof String[])) {
      object = parseArrayObject(strValue);
    }
    return (String[])object;
  }

  public String[] arrayValue(String[] defValue) {
    if (strValue != null && strValue.length() != 0) {
      try {
        if (object == null || !(object instanceof String[])) {
          object = parseArrayObject(strValue);
        }
        return (String[])object;
      } catch (Exception ex) {
        return defValue;
      }
    } else {
      return defValue;
    }
  }

  /**
   * Null, not an empty array, for a parameter with no child elements.
   */
  public ConfigParameter[] subParameters() {
    return subParameters;
  }

}
