/*
 * Keeps process records in memory as a list of MemoryProcessRecord, each holding one value per
 * entry of fieldNames. setField and setObject leave the records untouched. They write to overlay
 * maps keyed by field name, a space and the record index, and the getters check these overlays
 * before the record's own array. clearRecords drops the records and both overlays together,
 * because the overlay keys depend on record positions.
 */
package org.obsara.process;

import java.util.ArrayList;
import java.util.HashMap;

public class MemoryProcessBlock implements ProcessBlock {


	protected String[] fieldNames;
  protected ArrayList records=new ArrayList();
  /**
   * String overlay keyed like "city 3", created by the first setField call with a non-null value.
   */
  protected HashMap customFields;
  /**
   * Object overlay with the same key format, created by the first setObject call.
   */
  protected HashMap objects;
	

	protected MemoryProcessBlock(String[] fieldNames) {
		this.fieldNames=fieldNames;
    records=new ArrayList();
	}

  public void addRecord(MemoryProcessRecord record) throws ProcessManagingException {
    // Only the number of values is checked, not their names or types.
    if (fieldNames.length!=record.fields.length) {
      throw new ProcessManagingException("INVALID_PROCESS_RECORD_ADDING", null, null);
    }
    records.add(record);
  }

  public void clearRecords() {
    records.clear();
    customFields=null;
    objects=null;
  }

  public int getRecordCount() {
    return records.size();
  }

  /**
   * index goes straight to ArrayList.get, so an out-of-range index throws
   * IndexOutOfBoundsException, as in the other index-based methods here.
   */
  public ProcessRecord getRecord(int index) {
    return (ProcessRecord)records.get(index);
  }
	
	public String[] getFieldNames() {
		return fieldNames;
	}

  /**
   * Linear search that returns -1 when the name is not among fieldNames.
   */
  private int getFieldIndex(String name) {
    for (int i=0; i<fieldNames.length; i++) {
      if (name.equals(fieldNames[i])) {
        return i;
      }
    }
    return -1;
  }

	public String getField(String fieldName, int index) {
		if (fieldName==null) {
			return null;
		}
    MemoryProcessRecord record=(MemoryProcessRecord)records.get(index);
    // The pseudo-fields _selected, _modified and _modified_fields report the record status and
    // take precedence over both the overlay and any real field of the same name.
    if (fieldName.equals("_selected")) {
      return record.status.isSelected()?"true":"false";
    }
    else if (fieldName.equals("_modified")) {
      return record.status.isModified()?"true":"false";
    }
    else if (fieldName.equals("_modified_fields")) {
      return record.status.getModifiedFieldsAsString();
    }
    // An overlay value hides the stored value. Setting null through setField removes the overlay
    // entry and exposes the stored value again.
    if (customFields!=null) {
      String key=fieldName+" "+index;
      String s=(String)customFields.get(key);
      if (s!=null) {
        return s;
      }
    }
    int fix=getFieldIndex(fieldName);
    if (fix>-1) {
      Object o= record.fields[fix];
      // Non-string stored values are returned through toString.
      return o==null?null:o.toString();
    }
    return null;
	}

  public boolean isSelected(int index) {
    MemoryProcessRecord record=(MemoryProcessRecord)records.get(index);
    return record.status.isSelected();
  }

  public boolean isModified(int index) {
    MemoryProcessRecord record=(MemoryProcessRecord)records.get(index);
    return record.status.isModified();
  }

  public boolean isFieldModified(String fieldName, int index) {
    MemoryProcessRecord record=(MemoryProcessRecord)records.get(index);
    return record.status.isFieldModified(fieldName);
  }

	public void setField(String fieldName, String value, int index) {
    String key=fieldName+" "+index;
    if (value==null) {
      if (customFields==null) {
        // Removing a value from an overlay that was never created is a no-op.
        return;
      }
      customFields.remove(key);
    }
    else {
      if (customFields==null) {
        customFields=new HashMap();
      }
      customFields.put(key, value);
    }
	}

  public Object getObject(String fieldName, int index) {
    if (objects!=null) {
      String key=fieldName+" "+index;
      Object o=objects.get(key);
      if (o!=null) {
        return o;
      }
    }
    MemoryProcessRecord record=(MemoryProcessRecord)records.get(index);
    int fix=getFieldIndex(fieldName);
    if (fix>-1) {
      Object o= record.fields[fix];
      // Stored strings count as plain fields, so getObject returns null for them and getField must
      // be used.
      if (!(o instanceof String)) {
        return o;
      }
    }
    return null;
  }

	public void setObject(String fieldName, Object object, int index) {
    String key=fieldName+" "+index;
    if (objects==null) {
      objects=new HashMap();
    }
    // A null object is stored, but getObject treats null as absent and falls back to the record.
    objects.put(key, object);
	}

  public String toString() {
    StringBuffer buf=new StringBuffer();
    buf.append("Memory PB");
    buf.append("; record Q: "+(records==null?"null":(""+records.size())));
    buf.append("; field Names : [");
    if (fieldNames!=null) {
      for (int i=0; i<fieldNames.length; i++) {
        if (i>0) buf.append(',');
        buf.append(fieldNames[i]);
      }
    }
    buf.append("]");    
    return buf.toString();
  }

}
