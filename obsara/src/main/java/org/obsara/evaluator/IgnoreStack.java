/*
 * Holds a stack of ignore flag, satisfied flag and instruction code in three parallel arrays
 * sharing one index, with a base entry pushed at construction.
 */
package org.obsara.evaluator;

/**
 * A fixed-size stack of ignore, satisfied and instruction states.
 */

class IgnoreStack
{
	private boolean[] ignoreArray;
	private boolean[] satisfiedArray;
	private int[] instrArray;
	private int index = -1;
	
	protected IgnoreStack(int size)
	{
		ignoreArray = new boolean[size];
		satisfiedArray = new boolean[size];
		instrArray = new int[size];
		
		push(false, false, MScriptResolver.NONE);
	}
	
	protected int getIndent()
	{
		if (index < 0)
			return 0;
		// Two per level above the base, so index 3 gives an indent of 6.
		return index * 2;
	}
	
	protected void push(boolean ignore, boolean satisfied, int instr)
	{
		index++;
		
		ignoreArray[index] = ignore;
		satisfiedArray[index] = satisfied;
		instrArray[index] = instr;
	}
	
	protected void pop()
	{
		// Stops at index 0, so the constructor's base entry remains for the peek methods.
		if (index > 0)
			index--;
	}
	
	protected boolean peekIgnore()
	{
		return ignoreArray[index];
	}
	
	protected boolean peekSatisfied()
	{
		return satisfiedArray[index];
	}
	
	protected int peekInstr()
	{
		return instrArray[index];
	}
	
	protected void clear()
	{
		index = -1;
	}
}
