package org.obsara.resource;

import java.util.ArrayList;

import org.obsara.util.StringParser;

/**
 *  Resource(res_id) or $res(resource_id, p1, p2, pN,...)
 *
 *  $res(Welcome!)
 */

public class Resource {
  public static final String RES="$res(";

  private String      bundleName="no_resource";
  private String      id=null;
  private String[]    arguments=null;

  public Resource(String id) {
    this.id=id;
  }

  public Resource(String id,String[] arguments) {
    this.id=id;
    this.arguments=arguments;
  }

  /**
  *  Alternative constructor
  *
  *  @param id       Resource ID of the message
  *  @param arguments      Arguments for substituting message parameters
  *  @param resBundleName   ResourceBundle name, if message is not in default bundle
  */
  public Resource(String id,String[] arguments,String resBundleName) {
    this.id=id;
    this.arguments=arguments;
    bundleName=resBundleName;
  }

  public void setBundleName(String bundleName) {
    this.bundleName=bundleName;
  }

  public String getBundleName() {
    return bundleName;
  }

  public boolean bundleAssigned() {
    return !bundleName.equals("no_resource");
  }

  public String getId() {
    return id;
  }

  public String[] getArguments() {
    return arguments;
  }

  public void setArguments(String[] value) {
    arguments=value;
  }


  /**
  *  Creates syntactically correct representation of "$res(...)" string with given params
  */
  private static String makeResFunction(String message,String[] arguments,String bundleName) {
    StringBuffer buffer=new StringBuffer();
		buffer.append(RES);
    if (bundleName!=null) {
      buffer.append('#');
      buffer.append(bundleName);
      buffer.append(',');
    }
		if(message==null) message="";
		buffer.append(message.replace(',','\u0004').replace('\'','\u0005'));
		if (arguments!=null && arguments.length>0) {
			for(int i=0;i<arguments.length;i++) {
				String arg=arguments[i];
				if(arg!=null) {
          buffer.append(",");
          int j=arg.indexOf(RES);
          if (j>-1) {
            StringBuffer sb=new StringBuffer(arg.length());
            int k=0;
            while(j!=-1) {
              sb.append(escape(arg.substring(k,j)));
              k=StringParser.locateChar(arg,j+RES.length(),')');
              if (k==-1) {
                k=arg.length();
              }
              else {
                k++;
              }
              sb.append(arg.substring(j,k));
              j=arg.indexOf(RES,k);
            }
            sb.append(escape(arg.substring(k)));
            buffer.append(sb.toString());
          }
          else {
            buffer.append(escape(arg));
          }
				}
			}
		}
		buffer.append(")");
		return buffer.toString();
	}

  private static String escape(String s) {
    return s.replace(',','\u0004')
            .replace('\'','\u0005')
            .replace('(','\u0006')
            .replace(')','\u0007');
  }

  private static String unescape(String s) {
    return s.replace('\u0004',',')
            .replace('\u0005','\'')
            .replace('\u0006','(')
            .replace('\u0007',')');
  }

  /**
  *  Returns the syntactically correct string representation of this object
  *
  *  @return String
  */
	public String toString() {
    return makeResFunction(id,arguments,bundleName);
	}

  /**
  *  Get resource message in given language
  */
	public String format(String language) throws ResourceException {
    String msgText;
    if (bundleName!=null) {
  	  ResourceBundle bundle=ResourceManager.getResourceBundle(bundleName,language);
      msgText=bundle.getResourceText(id);
  		if(msgText.equals(id)) {
        return formatWithoutResource(msgText,arguments);
  		}
      int index=-1;
      if (arguments!=null) {
        for(int i=0;i<arguments.length;i++){
          Object o=arguments[i];
          index++;
          if(o!=null) {
            String sym="%"+i;
            int apos=msgText.indexOf(sym);
              while(apos>-1) {
              String symval=o.toString();
              msgText=msgText.substring(0,apos)+symval+msgText.substring(apos+sym.length());
              apos=msgText.indexOf(sym,apos+symval.length());
            }
          }
        }
      }
    }
    else {
  	  msgText=id;
      return formatWithoutResource(msgText,arguments);
    }
		return msgText;
	}

  private static String formatWithoutResource(String str,String[] arguments) {
    StringBuffer buf=new StringBuffer();
    buf.append(str);
    if (arguments!=null) {
      for(int i=0;i<arguments.length;i++){
        Object o=arguments[i];
        buf.append(", "+o);
      }
    }
    return buf.toString();
  }



  public static Resource parse(String resfunc) throws ResourceException {
    if (resfunc==null) {
      throw new ResourceException("PARSING_RES_FUNCTION_FAILED:NULL_VALUE");
    }
    if (!resfunc.startsWith(RES)) {
      throw new ResourceException("PARSING_RES_FUNCTION_FAILED:MISSING_RES_SYMBOL",new String[] {resfunc},null);
    }
    if (!resfunc.endsWith(")")) {
      throw new ResourceException("PARSING_RES_FUNCTION_FAILED:MISSING_RIGTH_PARANTHESIS",new String[] {resfunc},null);
    }
    String content=resfunc.substring(RES.length(),resfunc.length()-1);
    StringParser sp=new StringParser(content,',');
    sp.trimmed();
    String resname=null;
    String msg=sp.nextItem();
    if(msg.startsWith("#")) {
      resname=msg.substring(1);
      msg=unescape(sp.nextItem());
    }
    else {
      msg=unescape(msg);
    }
    String args[]=null;
    if (sp.hasMore()) {
      ArrayList argList=new ArrayList();
      while(sp.hasMore()) {
        String arg=unescape(sp.nextItem());
        argList.add(arg);
      }
      args=new String[argList.size()];
      argList.toArray(args);
    }
    if (msg.equals("")) {
      throw new ResourceException("PARSING_RES_FUNCTION_FAILED:RESOURCE_ID_MISSING",new String[] {resfunc},null);
    }
    Resource result=new Resource(msg,args);
    if (resname!=null) {
      result.setBundleName(resname);
    }

    return result;
  }



  public static void main(String[] args) throws Exception {
    testParse();
  }

  private static void testExtract() {
    String str="$res(User not found!) bla bla bla $res((ABC((()))CDE), (,,,,,), qwer)";
  }

  private static void testParse() {
    try {
      String str="$res( User not found! [username %1], Franklin, Benjamin)";
      System.out.println("#1: "+Resource.parse(str).toString());

      str="$res((User not found! [username %1]),(Franklin, Benjamin))";
      System.out.println("#2: "+Resource.parse(str));

      str="$res( User not found! [username %1])";
      System.out.println("#3: "+Resource.parse(str));

      str="$res((I like these animals: %1, NOT this: %2), (cat, dog, dove), donkey)";
      System.out.println("#4: "+Resource.parse(str));

      str="$res(I like %1, banana)";
      System.out.println("#5: "+Resource.parse(str));

    }
    catch(Exception e) {
    }
  }

  private static void testToString() {
    System.out.println("#1: "+new Resource("User is %%20 %%% invalid {yep} [username: %0]"));
    String[] oneArgument={"ABC"};
    System.out.println("#3: "+new Resource("User is invalid {yep} [username: %1]",oneArgument));
    String[] threeArguments={"ABC","DEF","XYZ"};
    System.out.println("#4: "+new Resource("User is invalid {yep} [username: %1]",threeArguments));
    System.out.println("#5: "+new Resource("abc xyz %20"));
    System.out.println("#6: "+new Resource("abc xyz %%20"));
    System.out.println("#7: "+new Resource("abc xyz %%"));
    System.out.println("#8: "+new Resource("abc xyz 5%%"));

    try {
      System.out.println("#9: "+new Resource("abc xyz 5%"));
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    try {
      System.out.println("#10: "+new Resource("abc xyz %A"));
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    try {
      System.out.println("#11: "+new Resource("%A abc xyz"));
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

}
