/*
 * Acts as a query over a form block. prepare looks up the configured block, and processRecord
 * stores the current process record and rewinds the cursor. Each getNextResultRecord call then
 * scans forward for the next form record whose parent record number equals that record's index,
 * and returns null when none remain.
 */
package org.obsara.process;

import org.obsara.config.ConfigParameterException;

/**
 * Query process returning all fields of the records of a specified block whose parent
 * record number matches the index of the current process record.
 * The block must be a FormProcessBlock.
 */
public class BlockQueryProcess extends QueryProcess {
	
	private FormProcessBlock formBlock;
	private ProcessRecord prec;
	private int recordIndex;
	
	public String[] getFieldNames() throws ProcessException {
		return formBlock.getFieldNames();
	}
	
	public MemoryProcessRecord getNextResultRecord() throws ProcessException {

        while (recordIndex < formBlock.getRecordCount()) {
            
            String recNumStr = formBlock.getRecordStatus(recordIndex).getParentRecNum();
            if (recNumStr != null) {
                try {
                    // A parent number that isn't an integer throws and is caught, so that record
                    // is skipped; for example, parent "2" matches only when prec.getIndex() is 2.
                    if (Integer.parseInt(recNumStr) == prec.getIndex()) {
                        MemoryProcessRecord record = getRecord();
                        // getRecord reads at the current recordIndex, so the cursor advances only
                        // after copying, and the next call resumes past this match.
                        recordIndex++;
                        return record;
                    }
                } catch (Exception e) {}
            }
            recordIndex++;
        }
        
		return null;                  
	}
	
	private MemoryProcessRecord getRecord() {
		
		String[] fieldNames = formBlock.getFieldNames();
		
        MemoryProcessRecord result = new MemoryProcessRecord();
        result.fields = new String[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++)
        	result.fields[i] = formBlock.getField(fieldNames[i], recordIndex);
        
        result.status = formBlock.getRecordStatus(recordIndex);
        
        return result;
	}
	
	public void prepare() throws ProcessException {
		
		try {
			ProcessConfig config = callDef.getProcessConfig();
			String blockName = config.getParameter("blockName").stringValue();
			ProcessBlock block = ProcessBlockPool.getPool(request).getBlock(blockName);
			
            // Only a FormProcessBlock is kept, since parent record numbers come from its record
            // statuses.
            if (block instanceof FormProcessBlock) {
                formBlock = (FormProcessBlock) block;
            }
		} catch (ProcessManagingException ex) {
			throw new ProcessException(ex);
		} catch (ConfigParameterException ex) {
			throw new ProcessException(ex);
		}
	}
	
	public void processRecord(ProcessRecord prec) throws ProcessException {
		this.prec = prec;
		recordIndex = 0;
	}
	
	public void finalizeProcess() throws ProcessException {}
}
