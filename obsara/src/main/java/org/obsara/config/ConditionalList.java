package org.obsara.config;

import java.util.ArrayList;

import org.obsara.servlet.ObsaRaRequest;

/**
 * Ordered list of items, each guarded by an optional "if" condition evaluated per request.
 */
public class ConditionalList
{
	ArrayList listItems = new ArrayList();	
	
	public ConditionalList()
	{
	}

	public void add(ConditionalListItem listItem)
	{
		listItems.add(listItem);
	}

	/**
	 * Return an iterator for this ConditionalList
	 *
	 * @param request  The ObsaRaRequest
	 * @return  An iterator containing items that apply in the context
	 *          of this request
	 */	
	public ConditionalListIterator iterator(ObsaRaRequest request)
	{
		return new ConditionalListIterator(this, request);
	}

	/**
	 * Return all items in this ConditionalList that apply in the context
	 * of this request.
	 *
	 * @param request  The ObsaRaRequest
	 * @return  An array containing items that apply in the context
	 *          of this request.
	 */
	public ConditionalListItem[] getItems(ObsaRaRequest request)
		throws ConfigParameterException
	{
		// Conditions are evaluated twice per item here, once by hasMore and again by next.
		ArrayList items = new ArrayList();
	
		ConditionalListIterator itr = iterator(request);
		while(itr.hasMore()) 
		{
			items.add(itr.next());
		}

		ConditionalListItem[] result = new ConditionalListItem[items.size()];
		items.toArray(result);

		return result;
	}
	
	/**
	 * Returns the first index at or after currIndex whose precondition holds for this request, or
	 * -1 past the end. Recurses once per skipped item, so stack depth grows with the run of
	 * failing items.
	 */
	protected int nextItemIndex(ObsaRaRequest request, int currIndex)
		throws ConfigParameterException
	{
		if(currIndex>=listItems.size()) return -1;

	  	ConditionalListItem cli = (ConditionalListItem)listItems.get(currIndex);
		if(cli.precondSatisfied(request)) return currIndex;

		return nextItemIndex(request, currIndex+1);
	}

	protected ConditionalListItem get(int currIndex)
	{
		return (ConditionalListItem)listItems.get(currIndex);
	}
	
	/**
	 * Returns the live list, so changes by the caller affect this ConditionalList.
	 */
	public ArrayList getList() { return listItems; }
}
