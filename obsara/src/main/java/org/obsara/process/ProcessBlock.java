package org.obsara.process;

/**
 * Process Block interface.
 * Classes which implement this interface can be used as a process target.
 */
public interface ProcessBlock {
  public String[] getFieldNames();

  /**
   * Each field is addressed by one of the names from getFieldNames plus a record index.
   */
  public String getField(String fieldName, int index);

  public void setField(String fieldName, String value, int index);

  public Object getObject(String fieldName, int index);

  public void setObject(String fieldName, Object object, int index);

  /**
   * Modification and selection are tracked per record, separately from per-field modification.
   */
  public boolean isModified(int index);

  public boolean isSelected(int index);

  public boolean isFieldModified(String fieldName, int index);

  public int getRecordCount();

}
