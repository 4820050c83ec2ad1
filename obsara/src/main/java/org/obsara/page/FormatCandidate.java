package org.obsara.page;

import org.obsara.adom.ADOM;

/**
 * Combination of an ADOM, its PageDataRequest and a language.
 */
class FormatCandidate
{
	protected String adomName;
	protected ADOM adom;
	protected PageDataRequest pdr;
	protected String language;

	protected FormatCandidate(
	    String adomName,
	    ADOM adom,
	    PageDataRequest pdr,
	    String language)
	{
		this.adomName = adomName;
		this.adom = adom;
		this.pdr = pdr;
		this.language = language;
	}
}
