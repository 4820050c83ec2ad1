/*
 * Static helpers that test and repair names: entity identifiers, field names and XML element
 * names. The isValid checks only answer yes or no. generateValidId and safeXmlNodeName turn
 * arbitrary text into a usable name by replacing rejected characters with '_'. Both repairers
 * reject anything below '!', which covers space and control characters. No state is kept, so the
 * methods may be called in any order.
 */
package org.obsara.evaluator;

import java.util.Locale;

public class Conventions
{
  private static final String fieldChars =
    "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_0123456789";
  private static final String invalidEntityChars = "?<>[]{}()$@\"=*&/\\!'^+%~;,|`. ";
  private static final String invalidEntityFirstChars = "-:0123456789";

  /**
   * A first character must avoid both character sets and must not be a space or control character.
   */
  private static boolean isValidEntityStartChar(char c)
  {
    if (invalidEntityChars.indexOf(c) > -1) return false;
    if (invalidEntityFirstChars.indexOf(c) > -1) return false;
    if (c < '!') return false;
    return true;
  }

  private static boolean isValidEntityBodyChar(char c)
  {
    if (invalidEntityChars.indexOf(c) > -1) return false;
    if (c < '!') return false;
    return true;
  }

  public static boolean isValidEntityIdentifier(String id)
  {
    if (id == null) return false;
    if (id.length() < 1) return false;
    // Only the first character is tested against the digit, '-' and ':' set, so these characters
    // are allowed later in the id.
    if (invalidEntityFirstChars.indexOf(id.charAt(0)) != -1) return false;
    for (int i = 0 ; i < id.length() ; i++)
    {
      char c = id.charAt(i);
      if (invalidEntityChars.indexOf(c) != -1) return false;
    }
    return true;
  }

  public static boolean isValidFieldName(String name)
  {
    if (name == null) return false;
    if (name.length() < 1) return false;
    // Character.isDigit also matches non-ASCII digits, but the loop rejects any non-ASCII
    // character anyway, since fieldChars holds only ASCII letters, digits and '_'.
    if (Character.isDigit(name.charAt(0))) return false;
    for (int i = 0 ; i < name.length() ; i++)
    {
      if (fieldChars.indexOf(name.charAt(i)) == -1) return false;
    }
    return true;
  }

  /**
   * Checks an XML element name without namespace prefix (an NCName of XML 1.0): a letter, '_' or
   * another name start character, then also digits, '-', '.' and combining characters. A ':' is
   * rejected, because the page XML declares no namespace prefixes.
   */
  public static boolean isValidXmlTagName(String name)
  {
    if (name == null) return false;
    if (name.length() < 1) return false;
    int i = 0;
    while (i < name.length())
    {
      // Stepping by code points tests a surrogate pair as one value, so characters above 0xFFFF
      // reach the 0x10000-0xEFFFF range check.
      int c = name.codePointAt(i);
      if (i == 0 ? !isXmlNameStartChar(c) : !isXmlNameChar(c)) return false;
      i += Character.charCount(c);
    }
    return true;
  }

  private static boolean isXmlNameStartChar(int c)
  {
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'
      || (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
      || (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
      || (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
      || (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
  }

  private static boolean isXmlNameChar(int c)
  {
    return isXmlNameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
      || (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
  }

  /**
   * May return null.
   *
   */
  public static String generateValidId(String str)
  {
    if ((str == null) || (str.length() == 0)) return null;
    StringBuffer sb = new StringBuffer(str.length());
    char c = str.charAt(0);
    if (isValidEntityStartChar(c))
    {
      sb.append(c);
    }
    else
    if (isValidEntityBodyChar(c))
    {
      // A digit, '-' or ':' may appear inside an id but not first, so it is kept behind an 'N'.
      // For example, "9 lives!" becomes "N9_lives_", then "n9_lives_" after lower-casing.
      sb.append("N" + c);
    }
    else
    {
      sb.append("_");
    }
    for (int i = 1 ; i < str.length() ; i++)
    {
      c = str.charAt(i);
      if (isValidEntityBodyChar(c))
      {
        sb.append(c);
      }
      else
      {
        sb.append("_");
      }
    }
    String id = sb.toString();
    // The 25-character cap includes any added 'N'. Lower-casing in Locale.US keeps the result the
    // same whatever the default locale is.
    if (id.length() > 25)
    {
      id = id.substring(0, 25);
    }
    return id.toLowerCase(Locale.US);
  }

  public static String safeXmlNodeName(String str)
  {
    if (str == null) return null;
    if (str.length() == 0) return null;
    char c = str.charAt(0);
    // Returns the input itself when every character passes. Only a failure makes a copy through
    // _safeXmlNodeName, which applies the same two character sets.
    if (((c >= '!') && 
      (".-:0123456789?<>[]{}()$@\"=*&/\\!'^+%~;,|`".indexOf(c) > -1))
      || ((c >= '!') == false))
    {
      return _safeXmlNodeName(str);
    }
    for (int i = 1 ; i < str.length() ; i++)
    {
      c = str.charAt(i);
      // Later characters may be '.', '-', ':' or digits. Only space, control characters and the
      // listed punctuation are rejected, and non-ASCII characters pass unchecked.
      if ((c < '!') || ("?<>[]{}()$@\"=*&/\\!'^+%~;,|`".indexOf(c) > -1))
      {
        return _safeXmlNodeName(str);
      }
    }
    return str;
  }

  private static String _safeXmlNodeName(String str)
  {
    StringBuffer sb = new StringBuffer(str.length());
    char c = str.charAt(0);
    if (((c >= '!') && 
      (".-:0123456789?<>[]{}()$@\"=*&/\\!'^+%~;,|`".indexOf(c) > -1))
      || ((c >= '!') == false))
    {
      // Each rejected character becomes one '_', so the result keeps the input's length. For
      // example, "1a b" gives "_a_b".
      sb.append("_");
    }
    else
    {
      sb.append(c);
    }
    for (int i = 1 ; i < str.length() ; i++)
    {
      c = str.charAt(i);
      if ((c < '!') || ("?<>[]{}()$@\"=*&/\\!'^+%~;,|`".indexOf(c) > -1))
      {
        sb.append("_");
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
