/*
 * Parses a mapping of name:spec entries, split by semicolons or newlines, into parallel arrays of
 * names, start indexes and end indexes. In column mode each spec is a 1-based number or a column
 * letter pair; it is stored 0-based in starts, and ends is left at 0. Otherwise each spec is
 * start,length, stored as a 0-based start and an exclusive end.
 */
package com.dalneto.mmcomp.filer;

import org.obsara.util.StringParser;
import org.obsara.util.XString;

class FieldMapX
{
  protected String names[];    // alan adları
  protected int starts[];   // alanlara karşılık gelen satır başı indistleri
  protected int ends[];     // alanlara karşılık gelen satır sonu indistleri
  private static final String LETTERS="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  
  
  
  FieldMapX(String mapping,boolean isColumn) throws InvalidFieldMappingException
  {
    StringParser sp=new StringParser(mapping.replace('\n', ';'),';');
    int position;
    int count=0;
    while (!sp.eos())
    {
      if (sp.nextItem().trim().length()>0) count++;
    }
    names=new String[count];
    starts=new int[count];
    ends=new int[count];
    int i=-1;
    // The second pass needs a fresh parser, because the first one was used up counting the
    // non-blank entries that sized the three arrays.
    sp=new StringParser(mapping.replace('\n',';'),';');
    while (sp.hasMore())
    {
      String part=sp.nextItem().trim();
      if (part.length()==0) continue;
      i++;
      String l="";
      String s="";
      names[i]=XString.before(part,':',"0").trim();
      s=XString.after(part,':',"").trim();
      if (s.length()==0) throw new InvalidFieldMappingException("INVALID_FIELD_MAPPING");
      if (isColumn)
      {
        int clm=-1;
        try 
        {
          clm=Integer.parseInt(s)-1;
        } catch (Exception err)
        {
          // Harf ile verilmiş sütun adı (A, B, ..., AA, AB, ...)
          if (s.length()>2) s=s.substring(0,2); else
          if (s.length()==1) s=" "+s;
          // Letters are read as a right-aligned pair: B gives 1, AA gives 0+1*26=26 and AB gives
          // 27. A single letter is padded with a space, so the high position adds nothing.
          clm=LETTERS.indexOf(s.charAt(1));
          if (clm==-1) clm++;
          int clm2=LETTERS.indexOf(s.charAt(0))+1;
          if (clm2>0) clm=clm+clm2*26;
        }
        starts[i]=clm;
        ends[i]=0;
      } else
      {
        try 
        {
          l=XString.before(s,',',"?").trim();
          position=Integer.parseInt(l);
          if (position<1) throw new InvalidFieldMappingException("INVALID_FIELD_MAPPING");
          starts[i]=position-1;
        } catch (NumberFormatException err)
        {
          throw new InvalidFieldMappingException("INVALID_FIELD_MAPPING");
        }
        try
        {
          l=XString.after(s,',',"?").trim();
          position=Integer.parseInt(l);
          if (position<1) throw new InvalidFieldMappingException("INVALID_FIELD_MAPPING"); 
          // Example: 5,10 gives start 4 and end 14.
          ends[i]=starts[i]+position;
        } catch (NumberFormatException err)
        {
          throw new InvalidFieldMappingException("INVALID_FIELD_MAPPING");
        }
      } // is column (xls) 
    } // while (sp.hasMore())
    
  }
  
  
  
  
}
