/*
 * Splits a string into items at one delimiter character. Delimiters inside single or double
 * quotes, or inside (), [] or {} pairs, are ignored. A cursor moves forward through nextItem and
 * its typed variants, and firstItem and reset rewind it. itemCount walks the whole string
 * separately and caches its answer. The static locateChar and extractParameter apply the same
 * quote and bracket rules when searching a string directly.
 */
package org.obsara.util;

/**
* A parser for parameter strings.
*/
public class StringParser
{
  /**
   * Index at which the next item starts.
   */
  private int csr=0;
  private String str="";
  private char dlm=' ';
  /**
   * Stack of expected closing brackets, which allows up to 20 nested open brackets.
   */
  private char[] bracebuffer;
  /**
   * Cached result of itemCount, -1 until it is first computed.
   */
  private int icount=-1;
  private boolean trim=false;
  public StringParser(String str,char dlm)
  {
    this.str=str;
    this.dlm=dlm;
    bracebuffer=new char[20];
    csr=0;
  }
  public boolean eos()
  {
    return csr>=str.length();
  }
  public boolean hasMore()
  {
    return csr<str.length();
  }
  /**
   * Trimming is enabled only when the delimiter is not a space.
   */
  public void trimmed()
  {
    if(dlm!=' ')trim=true;
  }
  public String firstItem()
  {
    csr=0;
    return nextItem();
  }
  public String nextItem()
  {
    // With a space delimiter, spaces before the first non-space character do not end the item: "
    // a b" yields "  a" and then "b".
    boolean nsfound=dlm!=' ';
    if(eos())return "";
    int braceindex=-1;
    char quote=' ';
    int i;
    for(i=csr;i<str.length();i++)
    {
      char cc=str.charAt(i);
      char ch=' ';
      if(cc==dlm&&nsfound&&quote==' '&&braceindex==-1)break;
      if(!nsfound&&cc!=' ')nsfound=true;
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
          // A closer pops the stack only when it matches the top, so a stray ')' is ignored.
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
    }
    String result;
    if(trim)
    {
      // Leading characters up to ' ' are skipped, but only trailing spaces are cut: with ';', "aa
      // ;bb" yields "aa" and then "bb".
      while(csr<i&&str.charAt(csr)<=' ')
      {
        csr++;
      }
      int j;
      for(j=i;j>csr;j--)
      {
        if(str.charAt(j-1)!=' '){break;}
      }
      result=str.substring(csr,j);
    }
    else
    {
      result=str.substring(csr,i);
    }
    // Skips the delimiter. After the last item csr passes the end, so eos returns true.
    csr=i+1;
    return result;
  }
  /**
   * Counts delimiters outside quotes and brackets, plus one: "a;(b;c);d" gives 3 and "" gives 1.
   */
  public int itemCount()
  {
    if(icount!=-1)return icount;
    icount=0;
    int bi=-1;
    char[] bb=new char[20];
    char quote=' ';
    for(int i=0;i<str.length();i++)
    {
      char cc=str.charAt(i);
      char ch=' ';
      if(cc==dlm&&quote==' '&&bi==-1)
      {
        icount++;
      }
      else
      {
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
            if(bi>-1&&cc==bb[bi])
            {
              bi--;
            }
          }
        }
        if(ch!=' ')
        {
          bb[++bi]=ch;
          ch=' ';
        }
      }
    }
    icount++;
    return icount;
  }
  public void reset()
  {
    csr=0;
  }
  /**
   * Any parse failure, including an empty item, returns defValue.
   */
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
  /**
   * Strips the first and last characters only when the item is longer than 2, so "'ab'" becomes
   * "ab" but "''" is returned as it is.
   */
  public String nextEnclosed()
  {
    String str=nextItem();
    if(str.length()>2)str=str.substring(1,str.length()-1);
    return str;
  }
  public boolean nextItemAsBoolean()
  {
    return nextItem().equalsIgnoreCase("true");
  }
  /**
   * Returns the index of the first c at or after startPos that lies outside quotes and brackets,
   * or -1 if there is none. c is tested before the bracket update, so searching for '(' finds the
   * opening bracket itself.
   */
  public static int locateChar(String str,int startPos,char c)
  {
    int i=startPos;
    if(i>str.length())return -1;
    char[] bracebuffer=new char[20];
    int braceindex=-1;
    char quote=' ';
    while(i<str.length())
    {
      char cc=str.charAt(i);
      char ch=' ';
      if(cc==c&&quote==' '&&braceindex==-1)return i;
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
    return -1;
  }
  public static int locateChar(StringBuffer buffer,int startPos,char c)
  {
    int i=startPos;
    if(i>buffer.length())return -1;
    char[] bracebuffer=new char[20];
    int braceindex=-1;
    char quote=' ';
    while(i<buffer.length())
    {
      char cc=buffer.charAt(i);
      char ch=' ';
      if(cc==c&&quote==' '&&braceindex==-1)return i;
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
    return -1;
  }

  /**
   * Returns the trimmed value after the first "param=" up to the next unquoted, unbracketed ';':
   * "a=1;b='x;y'" with "b" gives "'x;y'".
   */
  public static String extractParameter(String str,String param)
  {
    if(str==null||str.length()==0)return "";
    if(param==null||param.length()==0)return "";
    String prm=new String(param+"=");
    int pos=str.indexOf(prm);
    if(pos==-1)return "";
    pos=pos+prm.length();
    int endpos=locateChar(str,pos,';');
    if(endpos==-1)endpos=str.length();
    return str.substring(pos,endpos).trim();
  }

  /**
   * Times 999999 parses of a sample string and prints the elapsed milliseconds.
   */
  public static void main(String[] args) throws Exception
  {
    long t1=System.currentTimeMillis();
    for(int j=0;j<999999;j++)
    {
      StringParser p=new StringParser("aa ;bb ;cc ;dd ;ee ;ff ",';');
      p.trimmed();
      while(!p.eos())
      {
        p.nextItem();
      }
    }
    long t2=System.currentTimeMillis();
    System.out.println((t2-t1)+"");
  }

}
