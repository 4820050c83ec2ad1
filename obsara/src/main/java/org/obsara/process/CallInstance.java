package org.obsara.process;

import org.obsara.config.Config;
import org.obsara.config.ConfigParameterException;
import org.obsara.evaluator.Expression;
import org.obsara.log.LogDefinition;
import org.obsara.log.Logger;

/**
 * An instance of a process step. Unlike a definition, an instance holds the Process and the actual data.
 * One call definition can correspond to several instances.
 */
public class CallInstance {

	protected boolean prepared = false;
	protected CallInstance parent = null;
	protected CallDefinition callDef = null;
	protected Process process = null;
	protected CallInstance[] children = null;
	protected ProcessBlock processBlock = null;
	protected ProcessRecord processRecord = null;
	protected Expression recordFilter = null; 
	protected String blockName = null;
	protected Exception exception = null;
	protected int completionCode = 0;				// the process Completion Code 
	protected int level = -1;						// level from main stem (level 0) to the deepest
	protected int resetDepth = 200;					// Process record hierarchy reset value

	protected Config config = null;
	protected Logger logger = null;					// logger
	protected LogDefinition logdef = null;			// logger definition


	/**
	 * The level is fixed at construction from the parent chain: 0 for an instance without a
	 * parent, 1 for its child, and so on.
	 */
	public CallInstance(CallInstance parent, CallDefinition callDef) throws ConfigParameterException {

		this.parent = parent;
		this.callDef = callDef;
		setLevel();
	}

	public CallInstance getParent() {
		return parent;
	}

	public CallDefinition getCallDef() {
		return callDef;
	}

	
	private void setLevel() {
		
		level = -1;
		
		CallInstance ci = this;
		do {
			level++;
		} while ((ci = ci.parent) != null);
	}

	
	protected void setReset(String value) throws ConfigParameterException {

		if (callDef == null)
			return;

		if (value == null) {
			// With no reset value, only top-level and second-level instances reset fully (depth
			// 0); deeper ones keep the default depth of 200.
			if (parent == null || parent.parent == null) {
				resetDepth = 0;
			}
			return;
		}

		if (value.equalsIgnoreCase("true")) {
			resetDepth = 0;
		}
		else if (value.equalsIgnoreCase("false")) {
			// "false" sets depth 88.
			resetDepth = 88;
		}
		else {
			// a sequence of dots: the depth is the number of dots minus one
			boolean first = true;
			
			for (int i = 0; i < value.length(); i++) {
			
				char c = value.charAt(i);
				
				if (c != '.')
					throw new ConfigParameterException("INVALID_RESET_VALUE", new String[]{callDef.getTargetName(), value}, null);
				
				if (first) {
					// The first dot sets the count to 0, so "." gives 0 and "..." gives 2; an
					// empty string leaves the depth unchanged.
					resetDepth = -1;
					first = false;
				}

				resetDepth++;
			}
		}
	}


	/**
	 * Overwrites the code on this instance and every ancestor, even when the new code is lower.
	 */
	public void resetCompletionCode(int cc) {
		completionCode = cc;
		if (parent != null)
			parent.resetCompletionCode(cc);
	}
		
		
	public void setCompletionCode(int cc) {

		// Codes only ever rise: a lower code is ignored, and a higher one propagates up to each
		// ancestor.
		if (completionCode < cc) {
			completionCode = cc;
			if (parent != null)
				parent.setCompletionCode(cc);
		}
	}


	public int getCompletionCode() {
		return completionCode;
	}
	
	public int getMaxCompletionCode() {
		// Returns the root's code, which setCompletionCode keeps at least as high as any
		// descendant's.
		return parent != null ? parent.getMaxCompletionCode() : completionCode;
	}


	public int getMaxLevelCompletionCode() {
		// Returns the direct parent's code, not the root's.
		return parent != null ? parent.completionCode : completionCode;
	}

	
	public String toString() {

		StringBuffer buf = new StringBuffer();

		buf.append("callDef : " + callDef.toString());

		return buf.toString();
	}
}
