/*
 * Lists files under a configured root directory, optionally filtered by a query, and writes one
 * item node per file into the target ADOM. Each item holds one value per requested result field,
 * stored under its alias. Config parameters are resolved against the request, the field list is
 * parsed, the root is listed through Filer, and the result is then cut to the requested page. The
 * total number of matches, before paging, is stored in the request's variable pool as counter.
 */
package com.dalneto.mmcomp.filer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMNode;
import org.obsara.config.ConfigParameterException;
import org.obsara.datasrc.DataService;
import org.obsara.datasrc.DataServiceContext;
import org.obsara.datasrc.DataSourceConfig;
import org.obsara.datasrc.Paging;
import org.obsara.evaluator.MMSymbolResolver;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.servlet.ServiceException;
import org.obsara.util.StringParser;
import org.obsara.util.XString;

public class FileQueryDataService 
  implements DataService
{


  
  
  public void doService(ADOM adom,DataServiceContext dsctx) throws ServiceException
  {
    try
    {
    
      // Filer Extra lisans bilgisini denetle.
      if (!Filer.checkLicence(dsctx.getRequest()))
        throw new FilerExtraException("NO_LICENCE_AVAILABLE",new String[]{"mor.Filer.Extra"},null);
      
      // Log at
      if (dsctx.logger.LEVEL1) dsctx.logger.print("File Query Data Service started...\n");
      
      DataSourceConfig config=dsctx.getDataSourceConfig();
      ObsaRaRequest req=dsctx.getRequest();
      
      
      // Yapılandırma parametrelerinden kullanıcının istediği sorgulama parametrelerini oku.
      String rootDir=config.getParameter("rootdir").resolve(req).stringValue("");
      String theQuery=config.getParameter("query").resolve(req).stringValue("");
      // Without a resultfields setting, only NAME is returned.
      String fieldDefs=config.getParameter("resultfields").resolve(req).stringValue("NAME");
      boolean recursive=config.getParameter("recursive").resolve(req).booleanValue(false);
      File rootDirFile=dsctx.getRequest().getRealFile(rootDir);
      // A trailing separator is added so that stripping this prefix from a full name for RELNAME
      // leaves a path without a leading separator.
      rootDir=rootDirFile.getAbsolutePath()+File.separator;
      if (dsctx.logger.LEVEL2)
      {
        dsctx.logger.print("[Data Service Params]\n\n" +
          "\t * Root Directory : " + rootDir + "\n" +
          "\t * Query          : " + theQuery + "\n" +
          "\t * Result Fields  : " + fieldDefs + "\n" +
          "\t * Recursive      : " + recursive
        );
      }
      
      // Sonuçlarda döndürülecek alanları parse edip, alan isimleri ve alias'larını 
      // al.
      ArrayList fields=new ArrayList();
      ArrayList aliases=new ArrayList();
      StringParser sp=new StringParser(fieldDefs,',');
      sp.trimmed();
      while (sp.hasMore())
      {
        String[] pair=parseAlias(sp.nextItem());
        fields.add(pair[0]);
        aliases.add(pair[1]);
      }
      
      // Hedef ADOM ağacını temizle.
      adom.clear();
      // Sorgulamayı başlat.
      Filer filer = new Filer();
      ArrayList result;
      MMSymbolResolver symres=req.getSymbolResolver();
      ResultFilter resultFilter=null;
      // A blank query builds no ResultFilter, so listPath is given null.
      if ((theQuery!=null) && (theQuery.trim().length()>0))
      {
        resultFilter=new ResultFilter(rootDir,theQuery,symres);
      }  
      result=filer.listPath(rootDirFile,resultFilter,recursive);     
      if (resultFilter!=null) resultFilter.finalize();
      if ((result.size()==0) && dsctx.logger.LEVEL2) 
      {
        dsctx.logger.print("No result has found\n");
      }
      // ADOMNode'ları meydana getir.
      int itemCount=0;
      int startPoint=0;
      boolean paged=false;
      Paging paging=dsctx.getPaging();
      // Paging applies only when a page size above zero is set; the total is handed to Paging
      // before the skip amount is read.
      if (paging.getItemsPerPage()>0)
      {
        // Elimizde toplam kaç tane sonuç olduğunu biliriz şimdi. Bunu Paging nesnesine bildirmemiz gerek.
        paging.setNumberOfItems(result.size());
        itemCount=0; // satır numarası, paging sonucunda belli olacak.
        paged=true;
        // Paging nesnesine skipAmount (atlanacak) değeri sorulur.
        startPoint=paging.getSkipAmount();
        if (dsctx.logger.LEVEL2) dsctx.logger.print("[Paging requested]\n\n\t * Skip amount value : " + startPoint);
      } else 
      {
        if (dsctx.logger.LEVEL2) dsctx.logger.print("[Paging not requested]\n");
      }
        
      if (dsctx.logger.LEVEL2) dsctx.logger.print("Creating ADOMs...\n");
      // Example: page size 10, skip 20 and 35 files give items 20 to 29, because at index 30
      // itemCount reaches 11 and the loop stops. Without paging the count check is ignored, and
      // every file from index 0 is written.
      for (int i=startPoint;i<result.size();i++)
      {
        itemCount++;
        if (itemCount>paging.getItemsPerPage()) if (paged) break;
        ADOMNode item=new ADOMNode("item");
        adom.addNode(item);    
        File f=(File) result.get(i);
        Iterator fieldIter=fields.iterator();
        Iterator aliasIter=aliases.iterator();
        while (fieldIter.hasNext())
        {
          String fieldName=(String) fieldIter.next();
          String alias=(String) aliasIter.next();
          String value;
          // RELNAME is not passed to Filer; it is the FULLNAME with the root prefix removed.
          if (fieldName.equals("RELNAME")) 
          {
            value=Filer.getFileAttrValue(f,"FULLNAME").toString();
            value=XString.after(value,rootDir);
          } else
            value=Filer.getFileAttrValue(f,fieldName).toString(); 
          item.setNodeValue(alias,value);
        }
      }
if (dsctx.logger.LEVEL2) dsctx.logger.print("ADOMs has successfully created\n");    
      // counter holds the full match count, not the number of items on this page.
      req.getVPool().put("counter",String.valueOf(result.size()));
    
    } catch (ConfigParameterException err)
    {
      throw new ServiceException(err);
    } catch (FilerExtraException err)
    { 
      throw new ServiceException(err);
    }
    
  }
  

  
  /**
   * Splits a field spec into name and alias: "SIZE as bytes" and "SIZE bytes" both give SIZE and
   * bytes, while "SIZE" alone uses SIZE for both. The " as " form is tried first so that its
   * keyword is not taken into the alias.
   */
  private String[] parseAlias(String s)
  {
    // 0. s'de " as " varsa..
    String[] r=new String[2];
    int x=s.indexOf(" as ");
    if (x>-1)
    {
      r[0]=s.substring(0,x).trim();
      r[1]=s.substring(x+4).trim();
    } else
    {
      x=s.indexOf(' ');
      if (x>-1)
      {
        r[0]=s.substring(0,x).trim();
        r[1]=s.substring(x+1).trim();
      } else
      {
        r[0]=s;
        r[1]=s;
      }
    }
    return r;
  }
  
  
  
}
