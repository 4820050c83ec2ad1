package org.obsara.util;

/**
 * Advanced string parser class.
 * Example Usage:
 * <p>
 *   String s=" products p, product_cats pc JOIN HHH";
 *   StringParserEx p=new StringParserEx(s,new String[] {",","JOIN"},null,null);
 *   p.trimmed();
 *   while(p.hasMore())System.out.println(p.nextItem());
 * </p>
 * Outputs:
 * <p>
 *   products p
 *   product_cats pc
 *   HHH
 * </p>
 * Unlike Stringparser this class deliminates strings with more than one delimminator string and it can have all allowed chars as opening enclosers and closing enclosers.
 * It returns empty string if there are no more items.
 * Examples:
 * <p>
 *   String s=" products p, product_cats pc JOIN HHH";
 *   StringParserEx p=new StringParserEx(s,new String[] {",","JOIN"},null,null);
 *   p.trimmed();
 *   while(p.hasMore())System.out.println(p.nextItem());
 * </p>
 * <p>
 *   String s=" products (p, dd) JOIN HHH pc JOIN (AAA, BBB)";
 *   StringParserEx p=new StringParserEx(s,new String[] {",","JOIN"},new char[] {'(',' '},new char[] {')',' '});
 *   p.trimmed();
 *   while(p.hasMore())System.out.println(p.nextItem());
 * </p>
 */
public class StringParserEx
{
  private int csr=0;
  private String str="";
  private String[] dlms;
  private char[] oencls;
  private char[] cencls;
  private char [] bracebuffer;
  private int icount=-1;
  private boolean trim=false;
  private int dlmIndx=-1;
  private boolean ignoreCase=false;
  /**
   * Creates a StringParserEx instance.
   * @param str String to be parsed
   * @param dlms Possible delimiter values.
   * @param oencls Possible opening enclosers,null if unused
   * @param cencls Possible closing enclosers,null if unused
   */
  public StringParserEx(String str, String[] dlms, char[] oencls,
      char[] cencls)
  {
    this.str=str;
    this.dlms = dlms;
    this.oencls=oencls;
    this.cencls=cencls;
    bracebuffer=new char[20];
    csr=0;
  }
  public boolean hasMore()
  {
    return csr<str.length();
  }
  public void ignoreCase()
  {
    ignoreCase=true;
  }
  public void trimmed()
  {
    trim=true;
  }
  public String firstItem()
  {
    csr=0;
    return nextItem();
  }
  /**
   * Returns the position just past a delimiter found at pos, or -1 if none matches. When opening
   * enclosers are given, the character before pos must be one of them; when closing enclosers are
   * given, the character after the delimiter must be one, and it is consumed as well.
   */
  private int match(int pos)
  {
    boolean f=true;
    if(pos>0&&oencls!=null)
    {
      f=false;
      char c=str.charAt(pos-1);
      for(int i=0;i<oencls.length;i++)
      {
        if(oencls[i]==c){f=true;break;}
      }
      if(!f)return -1;
    }
    for(int di=0;di<dlms.length;di++)
    {
      String dlm = dlms[di];
      int p=pos;
      f = true;
      for (int j = 0; j < dlm.length (); j++)
      {
        if(p==str.length()){f=false;break;}
        char c=str.charAt (p);
        Character.toUpperCase(c);
        if (ignoreCase)
        {
          if (Character.toUpperCase (c)!= Character.toUpperCase (dlm.charAt (j)))
          {
            f = false;
            break;
          }
        }
        else
        {
          if (c != dlm.charAt (j))
          {
            f = false;
            break;
          }
        }
        p++;
      }
      if(f)
      {
        // A delimiter at the end of the string matches without checking closing enclosers.
        if(p>=str.length())return str.length();
        char c=str.charAt(p);
        // With no closing enclosers, the next item starts right after the delimiter.
        if(cencls==null)return p;
        for(int k=0;k<cencls.length;k++)
        {
          if(cencls[k]==c){dlmIndx=di;return p+1;}
        }
      }
    }
    return -1;
  }
  /**
   * Like StringParser.nextItem but supports several delimiter strings. getDelimiter reports which
   * one ended the item; it is recorded only when closing enclosers are given.
   */
  public String nextItem()
  {
    dlmIndx=-1;
    if(!hasMore())return "";
    int braceindex=-1;
    char quote=' ';
    int j,i=csr;
    j=i;
    while(i<str.length())
    {
      char cc=str.charAt(i);
      char ch=' ';
      if(quote==' '&&braceindex==-1)
      {
        int m=match(i);
        if(m>-1)
        {
          j=m;
          break;
        }
      }
      if(quote==' ')
      {
        if(cc=='\''||cc=='"'){quote=cc;}
      }
      else
      {
        if(quote==cc){quote=' ';}
      }
      if(quote==' ')
      {
        if(cc=='('){ch=')';}
        else if(cc=='['){ch=']';}
        else if(cc=='{'){ch='}';}
        else
        {
          if(braceindex>-1&&cc==bracebuffer[braceindex])
          {
            braceindex--;
          }
        }
      }
      if(ch!=' ')
      {
        bracebuffer[++braceindex]=ch;
        ch=' ';
      }
      i++;
    }
    String result=str.substring(csr,i);
    // The cursor jumps past the matched delimiter; at the end of the string it stays at i.
    csr=i>j?i:j;
    if(trim)return result.trim();
    return result;
  }
  public void reset()
  {
    csr=0;
  }

  public String getDelimiter()
  {
    return dlmIndx==-1?"":dlms[dlmIndx];
  }

  public int nextItemAsInt(int defValue)
  {
    try
    {
      return Integer.parseInt(nextItem());
    }
    catch(Exception e)
    {
      return defValue;
    }
  }
  public boolean nextItemAsBoolean()
  {
    return nextItem().equalsIgnoreCase("true");
  }
  public String nextEnclosed()
  {
    String str=nextItem();
    // Strips the first and last character only when more than two characters are present.
    if(str.length()>2)str=str.substring(1,str.length()-1);
    return str;
  }


  public static void main(String[] args)
  {
    String s=" products p, product_cats pc JOIN HHH";
    StringParserEx p=new StringParserEx(s,new String[] {",","JOIN"},null,null);
    p.trimmed();
    while(p.hasMore())System.out.println(p.nextItem());
  }

}
