/*
 * Keeps one pool per request, stored as request attribute "obsara.process.block.pool", mapping
 * block names to process blocks. Unknown names are created on first lookup and cached. Names
 * prefixed "ADOM:" wrap the named ADOM, and any other name becomes a FormProcessBlock for the
 * request.
 */
package org.obsara.process;

import java.util.HashMap;

import org.obsara.adom.ADOM;
import org.obsara.adom.ADOMUtils;
import org.obsara.servlet.ObsaRaRequest;

public class ProcessBlockPool {


	private HashMap blocks=null;
	private ObsaRaRequest request;
	
	private ProcessBlockPool(ObsaRaRequest request) throws ProcessManagingException {
		blocks=new HashMap();
		this.request=request;
	}


  /**
   * Builds a block with no fields and one empty record. The matching lengths of zero mean
   * addRecord's length check passes.
   */
  public static MemoryProcessBlock getDummyBlock()  {
    MemoryProcessBlock block=new MemoryProcessBlock(new String[0]);
    try {
      MemoryProcessRecord record=new MemoryProcessRecord();
      record.fields=new String[0];
      block.addRecord(record);
    }
    catch (Exception e) {

    }
    return block;
  }

	public static ProcessBlockPool getPool(ObsaRaRequest request) throws ProcessManagingException {
		ProcessBlockPool pool=(ProcessBlockPool)request.getAttribute("obsara.process.block.pool");
		if (pool==null) {
			pool=new ProcessBlockPool(request);
			request.setAttribute("obsara.process.block.pool", pool);
		}
		return pool;
	}
	
	/**
	 * Replaces any block already cached under that name.
	 */
	public void addBlock(String blockName, ProcessBlock block) {
		blocks.put(blockName, block);
	}
	
	public ProcessBlock getBlock(String blockName) throws ProcessManagingException {
		ProcessBlock result=(ProcessBlock)blocks.get(blockName);
		if (result==null) {
			if (blockName.startsWith("ADOM:")) {
				// "ADOM:" is five characters long, so "ADOM:orders" yields "orders".
				String adomName=blockName.substring(5);
				ADOM adom=ADOMUtils.findADOM(request, adomName);
				if (adom==null) {
					throw new ProcessManagingException("ADOM '"+adomName+"' is missing...");
				}
				result=new ADOMProcessBlock(adom);
			}
			else {
				result=new FormProcessBlock(request, blockName);
			}
      blocks.put(blockName, result);
		}
		return result;
	}
}
