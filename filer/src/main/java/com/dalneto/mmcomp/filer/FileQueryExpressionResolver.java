package com.dalneto.mmcomp.filer;

import java.io.File;

import org.obsara.evaluator.EvaluationException;
import org.obsara.evaluator.SymbolResolver;
import org.obsara.util.XString;

/**
 * Dosya sorgulama ifadeleri için kullanılacak olan SymbolResolver.
 */
class FileQueryExpressionResolver implements SymbolResolver
{
  private File currentFile=null;
  private String root=null;
  
  
  
  /**
   * Every getter reads this file, so it must be set before each evaluation.
   */
  public void setCurrentFile(File file)
  {
    currentFile=file;
  }  
  
  public void setRoot(String root)
  {
    this.root=root;
  }
  
  
  public boolean getBoolValue(String name) throws EvaluationException
  {
    return ((Boolean) Filer.getFileAttrValue(currentFile,name)).booleanValue();
  }
  
  public double getNumberValue(String name) throws EvaluationException
  {
    Double dx;
    // dönüşüm başarılı olmazsa -1
    try 
    {
      // A missing attribute or a non-Double value throws here and is swallowed, so callers cannot
      // tell a failed lookup from a real -1.
      dx=(Double) Filer.getFileAttrValue(currentFile,name);
      return dx.doubleValue();
    } catch (Exception err) {};
    return -1;
  }
  
  public String getStringValue(String name) throws EvaluationException
  {
    return Filer.getFileAttrValue(currentFile,name).toString();
  }
  
  /**
   * Değişken isimlerine karşılık gelen veri türünü bildirir.
   * Tanınmayan değişken isimleri için 0 döner.
   * @param name Sorgulanacak değişken adı (büyük harfle)
   * @return Değişken tipi: 0:String 1:Number 2:Boolean
   */
  public int getType(String name) throws EvaluationException
  {   
    if ("ISDIR EXISTS HIDDEN CANREAD CANWRITE".indexOf(name)>-1) return 2;
    if ("SIZE MODTIME".indexOf(name)>-1) return 1;
    return 0;  // default
  }
  
  /**
   * Değişken adlarına karşılık gelen değerleri döndürür. Bu metot dışındaki
   * diğer metotlar vasıtasıyla (örneğin {@link #getStringValue(String)}) talep
   * edilen değerler bu sınıf tarafından sessizce başka değerlere dönüştürülebilir. 
   * Bu metot ise sorgulanan değişkenin en aslı halini döndürecektir. Çağıran kod 
   * buna göre değerin bir alanı boş mu, değil mi tespit eder.
   * @param name Sorgulanacak değişken adı (büyük harfle).
   * @return Değişkenin alabileceği değer. Eğer değişken dolu değilse null döner.
   */
  public String getValue(String name) throws EvaluationException
  {
    String v=Filer.getFileAttrValue(currentFile,name).toString();
    // boş değer null olarak döndürülür ki '' => NULL olsun
    if (v.length()==0) return null;
    // RELNAME is returned with the root prefix removed, so setRoot must be called before it is
    // queried. For example, root "/data" turns "/data/a.txt" into "/a.txt". Emptiness is checked
    // before stripping, so a path equal to root yields "" rather than null.
    if (name.equals("RELNAME")) 
    {
      v=XString.after(v,root);
    }
    return v;
  }

  /**
   * Değişken değeri atar. Bu sınıfta gerçek bir uygulamaya gerek yoktur.
   * @param name Değişken adı
   * @param value Değeri
   */
  public void setValue(String name, String value) throws EvaluationException
  {
  }
  
  
}
