/*
 * Holds the records of one submitted form block. The constructor finds the block's definition in
 * the _pbinfo request parameter, and prepareFields then loads the record statuses and one value
 * array per field from the request. getField answers reserved status names from those statuses,
 * then values set through setField, then the submitted values, so overrides shadow form input
 * without changing it. Objects are kept in a separate map under the same "name index" keys.
 */
package org.obsara.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.StringParser;

public class FormProcessBlock implements ProcessBlock {

	private ObsaRaRequest request;

	private BlockInfo pbinfo = null;
	
	private HashMap formFields;				// key: field names   types: String[]
	private HashMap customFields;			// key: field name (with record index) types: String
	private HashMap objects;				// key: field name (with record index)
	
	/**
	 * When the status parameter is absent, recordCount stays 0 and recstats stays null, and the
	 * status queries then answer false or empty.
	 */
	private RecordStatus[] recstats = null;
	private int recordCount;				// 0 if no record status parameter detected
	
	
	protected FormProcessBlock(ObsaRaRequest request, String blockName) throws ProcessManagingException {

		this.request = request;
		formFields = new HashMap();
		
		String pbinfoStr = request.getPlainParameter("_pbinfo");
		if (pbinfoStr == null)
			throw new ProcessManagingException("BLOCK_INFO_MISSING", new String[]{blockName}, null);

		// _pbinfo holds several definitions separated by '!'. Each one starting with the block
		// name and ';' is parsed, so when several match, the last one is kept.
		StringParser parser = new StringParser(pbinfoStr , '!');

		while (parser.hasMore()) {
			String def = parser.nextItem();
			if (def.startsWith(blockName + ";"))
				pbinfo = new BlockInfo(def);
		}

		if (pbinfo == null)
			throw new ProcessManagingException("PROCESS_BLOCK_MISSING", new String[]{blockName}, null);

		prepareFields(request);
	}

	
	public void clearRecords() {
		formFields.clear();
	}
	
	
	private String[] _fieldNames = null;
	
	public String[] getFieldNames() {

		// Names are collected once from the formFields keys and reused afterwards; their order
		// follows the HashMap, not the order in _pbinfo.
		if (_fieldNames == null) {
			Iterator itr = formFields.keySet().iterator();
			ArrayList names = new ArrayList();
			while (itr.hasNext())
				names.add((String)itr.next());
			_fieldNames = new String[names.size()];
			names.toArray(_fieldNames);
		}
		return _fieldNames;
	}
	
	
	public String getField(String fieldName, int index) {

		if (fieldName == null)
			return null;

		// Reserved names are read from the record status, never from the field maps.
		if (fieldName.equals("_selected")) {
			if (recstats == null)
				return "false";
			else
				return recstats[index].isSelected() ? "true" : "false";
		}

		if (fieldName.equals("_modified")) {
			if (recstats == null)
				return "false";
			else
				return recstats[index].isModified() ? "true" : "false";
		}

		if (fieldName.equals("_modified_fields")) {
			if (recstats == null)
				return "";
			else
				return recstats[index].getModifiedFieldsAsString();
		}
 
		if (fieldName.equals("_parent_recnum")) {
			if (recstats == null)
				return "";
			else
				return recstats[index].getParentRecNum();
		}
 
		String result = null;
		
		// setField values are stored under "name index", for example "qty 1", and take precedence
		// over submitted values.
		if (customFields != null) {
			String key = fieldName + " " + index;
			result = (String)customFields.get(key);
		}

		if (result == null && formFields != null) {
			String[] values = (String[]) formFields.get(fieldName);
			// A field listed in _pbinfo but absent from the request maps to null, so the lookup
			// falls through and null is returned.
			if (values != null)
				return values[index];
		}

		return result;
	}


	public boolean isModified(int index) {
	
		if (recstats == null) 
			return false;
		
		return recstats[index].isModified();
	}


	public boolean isSelected(int index) {
		
		if (recstats == null) 
			return false;
		
		return recstats[index].isSelected();
	}


	public boolean isFieldModified(String fieldName, int index) {

		if (recstats == null) 
			return false;
		
		return recstats[index].isFieldModified(fieldName); 
	}

	
	public RecordStatus getRecordStatus(int index) {
		return recstats[index];
	}

	
	public int getRecordCount() {
		return recordCount;
	}
		

	public void setField(String fieldName, String value, int index) {

		String key = fieldName + " " + index;
		// A null value removes the override, so getField reverts to the submitted value.
		if (value == null) {
			if (customFields == null)
				return;
			
			customFields.remove(key);
		}
		else {
			if (customFields == null)
				customFields = new HashMap();
			customFields.put(key, value);
		}
	}

	public Object getObject(String fieldName, int index) {

		if (objects == null)
			return null;
		
		String key = fieldName + " " + index;
		return objects.get(key);
	}
	
	public void setObject(String fieldName, Object object, int index) {

		String key = fieldName + " " + index;

		if (objects == null)
			objects = new HashMap();

		objects.put(key, object);
	}

	
	private void prepareFields(ObsaRaRequest request) {

		String statusFieldName = "px_" + pbinfo.sequence + "_recstat";

		// Status values come from px_<sequence>_recstat, and their count sets the record count;
		// for sequence 3 the name is px_3_recstat.
		String[] statuses = request.getParameterValues(statusFieldName);
		
		if (statuses != null) {

			recordCount = statuses.length;
			recstats = new RecordStatus[recordCount];

			for (int i = 0; i < recordCount; i++)
				recstats[i] = new RecordStatus(statuses[i]);

			// Field values are read from pf_<sequence>_<field>, for example pf_3_qty, as one array
			// per field indexed by record.
			String prefix = "pf_" + pbinfo.sequence + "_";

			if (pbinfo.fieldNames != null) {
				
				for (int i = 0; i < pbinfo.fieldNames.length; i++) {
					
					String fieldName = pbinfo.fieldNames[i];
					String[] v = request.getParameterValues(prefix + fieldName);
					formFields.put(fieldName, v);
				}
			}
		}
	}
	
	
	public String toString() {
		
		StringBuffer buf = new StringBuffer();
		
		buf.append("Form PB");
		buf.append("; record Q: " + recordCount);
		buf.append("; field Names : [");
		
                if (pbinfo != null && pbinfo.fieldNames != null) {
        		
                    for (int i = 0; i < pbinfo.fieldNames.length; i++) {
                            if (i > 0) 
                                    buf.append(',');
                            buf.append(pbinfo.fieldNames[i]);
                    }
                }
		
                buf.append("]");
		
                return buf.toString();
	}


    public ProcessBlock memoryProcessBlockClone() throws ProcessManagingException {

        String[] fieldNames = getFieldNames();
        MemoryProcessBlock clone = new MemoryProcessBlock(fieldNames);
        // The override and object maps are copied as shallow HashMap clones, so entries can change
        // independently in the clone while the stored objects themselves are shared.
        clone.customFields = customFields == null ? null : (HashMap)customFields.clone();
        clone.objects = objects == null ? null : (HashMap)objects.clone();

        // Each record is copied through getField, so overrides are already applied in the copied
        // values.
        for (int i = 0; i < getRecordCount(); i++) {
            Object[] record = new Object[fieldNames.length];
            for (int j = 0; j < fieldNames.length; j++)
                record[j] = getField(fieldNames[j], i);
            MemoryProcessRecord mpr = new MemoryProcessRecord();
            mpr.fields = record;
            clone.addRecord(mpr);
        }

        return clone;
    }

}
