/*
 * Parses a field mapping text into an ordered array of named field expressions, and turns
 * spreadsheet-style column letters into 0-based indexes. Entries are separated by semicolons or
 * newlines and written as name:expression. The fields array keeps them in mapping order, and
 * getFieldNames reports their names in that same order.
 */
package com.dalneto.mmcomp.filer;

import java.util.ArrayList;

import org.obsara.evaluator.ParsingException;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class RecordMap
{

  /**
   * Filled once by the constructor in mapping order; the query classes in this package read it
   * directly to evaluate each field.
   */
  protected FieldMap[] fields; 
	private String[] fieldNames=null;
  private static final String LETTERS="ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public RecordMap(String mapping,boolean separated) throws InvalidFieldMappingException
	{
		ArrayList list=new ArrayList();
    // Newlines are turned into semicolons, so a mapping written one entry per line splits the same
    // way as one written with semicolons.
    StringParser sp=new StringParser(mapping.replace('\n',';'),';');
    while (sp.hasMore()) 
    {
      String item=sp.nextItem().trim();      
      if (item.length()==0) 
      {
        continue;
      }
      String fieldName=XString.before(item,':',"0").trim();
      String fieldExpr=XString.after(item,':',"").trim();
      // An entry with nothing after its colon has no expression to evaluate, so the whole mapping
      // is rejected.
      if (fieldExpr.length()==0) 
      {
        throw new InvalidFieldMappingException("INVALID_FIELD_MAPPING");
      }
      FieldMap field=new FieldMap(fieldName);
      list.add(field);
      int n=0;      
      // Number-to-reference rewriting applies only to separated records; otherwise a bare number
      // stays a plain expression.
      if (separated) 
      {
        // 1-based column numbers become 0-based column references
        try
        {
          // For "price:3" this gives n=2 and the expression "_COLNR_2", which the query classes
          // resolve to the third split column. A non-numeric expression such as "B" fails the
          // parse and is kept as written.
          n=Integer.parseInt(fieldExpr);
          n--;
          fieldExpr="_COLNR_"+n;
        }
        catch(Exception e){}
      }
      try 
      {
        field.setValue(fieldExpr);      
      }
      catch (ParsingException pe) 
      {
        // The parser's failure is kept as the cause, so the position of the bad expression is not
        // lost.
        throw new InvalidFieldMappingException("INVALID_FIELD_MAPPING",null,pe);
      }
    }
    fields=new FieldMap[list.size()];
		list.toArray(fields);
	}
  
  
  public String[] getFieldNames() 
  {
    // Built lazily on the first call; every later call returns the same cached array.
    if (fieldNames==null) 
    {
      fieldNames=new String[fields.length];
      for (int i=0;i<fields.length;i++) 
      {
        fieldNames[i]=fields[i].name;
      }
    }    
    return fieldNames;
  }            

  /**
   * Maps spreadsheet-style column letters to a 0-based index: "A" is 0, "Z" is 25, "AB" is
   * 26*1+1=27. Anything longer than two letters, or with a non-letter, returns -1.
   */
  public static int getFieldIndex(String field) 
  {
    field=field.toUpperCase();
    if (field.length()==1) 
    {
      // indexOf yields -1 for any character outside A to Z, so digits or symbols give -1 here too.
      return LETTERS.indexOf(field.charAt(0));
    }
    else if (field.length()==2) 
    {
      int n1=LETTERS.indexOf(field.charAt(0));
      int n2=LETTERS.indexOf(field.charAt(1));
      if (n1>-1 && n2> -1) 
      {
        // Two-letter names follow the single letters: "AA" is 26 and "BA"
        // is 52.
        return (26*(n1+1))+n2;
      }
    }
    return -1;
  }
  
  
}
