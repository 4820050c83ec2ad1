/*
 * Collects XML fragments in append order and returns them either wrapped in one root element or
 * bare.
 */
package org.obsara.page;

public class PageXMLData
{
	private StringBuffer xmlbuffer = new StringBuffer(500);

	public void append(String xml)
	{
		xmlbuffer.append(xml);
	}

	public String getXml()
	{
		StringBuffer result = new StringBuffer(xmlbuffer.length() + 10);
		result.append("<root>");
		result.append(xmlbuffer);
		result.append("</root>");
		return result.toString();
	}

	/**
	 * Returns the buffered fragments with no wrapper element.
	 */
	protected String getXmlWithoutRootTag()
	{
		return xmlbuffer.toString();
	}
}
