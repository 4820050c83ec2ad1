/*
 * Walks a ConditionalList, returning only items whose precondition the request satisfies and
 * skipping the rest.
 */
package org.obsara.config;

import org.obsara.servlet.ObsaRaRequest;

public class ConditionalListIterator
{
	private int index = -1;
	private ObsaRaRequest request;
	private ConditionalList clist;

	protected ConditionalListIterator(ConditionalList clist, 
		ObsaRaRequest request)
	{
		this.clist = clist;
		this.request = request;
	}

	public boolean hasMore()
		throws ConfigParameterException
	{
		// Looks ahead without moving index, so repeated calls before next give the same answer.
		return clist.nextItemIndex(request, index+1)!=-1;
	}

	public ConditionalListItem next() 
		throws ConfigParameterException
	{
		index = clist.nextItemIndex(request, ++index);
		if(index>-1) return clist.get(index);
		return null;
	}
}
