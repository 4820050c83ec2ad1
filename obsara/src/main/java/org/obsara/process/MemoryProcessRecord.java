/*
 * Holds one record's field values together with its selection and modification status.
 */
package org.obsara.process;

public class MemoryProcessRecord {

	public Object[] fields=null;
	public RecordStatus status= new RecordStatus(null);

  public void setFieldValues(String[] fieldValues) {
    fields=fieldValues;
  }
}
