/*
 * Static helpers for the page layer: XML escaping and unescaping of text, a "pageinfo" element
 * describing the current page's name, language, charset and number separators, and an empty DOM
 * with a BODY root.
 */
package org.obsara.page;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obsara.config.ConfigParameterException;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.servlet.SystemConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PageUtils {

	public static boolean Debug = false;

	/**
	 * Looks at most seven characters from position and returns the text before the first ';', or
	 * null if none is found. For example, ("&amp;x", 1) gives "amp".
	 */
	public static String getTillSemicolumn(String str, int position) {
		for (int i = position; i < str.length() && (i - position) <= 6; i++) {
			if (str.charAt(i) == ';') return str.substring(position, i);
		}
		return null;
	}

	/**
	 * Escapes only '&', '<' and '"', so a"b becomes a&quot;b. The first loop only searches, and
	 * the source itself is returned when nothing needs escaping.
	 */
	public static String encodeXMLAttributeValue(String source) {
		if (source == null || source.length() == 0) {
			return source;
		}
		StringBuffer buffer = null;
		int i;
		for (i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == '&' || c == '<' || c == '"') {
				buffer = new StringBuffer(source.length() + 10);
				buffer.append(source.substring(0, i));
				break;
			}
		}
		if (buffer == null) return source;
		for (; i < source.length(); i++) {
			char c = source.charAt(i);
			switch (c) {
				case '"': {
					buffer.append("&quot;");
					break;
				}
				case '&': {
					buffer.append("&amp;");
					break;
				}
				case '<': {
					buffer.append("&lt;");
					break;
				}
				default: {
					buffer.append(c);
					break;
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Source starting with a CDATA section is returned unchanged. The 19-character "<!--
	 * #NO_ESCAPE -->" marker is removed and the rest returned unescaped. Otherwise '&', '<' and
	 * '>' are escaped.
	 */
	public static String encodeXMLElementValue(String source) {
		if (source == null || source.length() == 0) {
			return source;
		}
		if (source.startsWith("<![CDATA[")) {
			return source;
		}
		if (source.startsWith("<!-- #NO_ESCAPE -->")) {
			return source.substring(19);
		}
		StringBuffer buffer = null;
		int i;
		for (i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			if (c == '&' || c == '<' || c == '>') {
				buffer = new StringBuffer(source.length() + 10);
				buffer.append(source.substring(0, i));
				break;
			}
		}
		if (buffer == null) return source;
		for (; i < source.length(); i++) {
			char c = source.charAt(i);
			switch (c) {
				case '&': {
					buffer.append("&amp;");
					break;
				}
				case '<': {
					buffer.append("&lt;");
					break;
				}
				case '>': {
					buffer.append("&gt;");
					break;
				}
				default: {
					buffer.append(c);
					break;
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Decodes the five predefined XML entities. Any other name, including numeric references,
	 * keeps the '&' and the remaining characters are copied as plain text.
	 */
	public static String decodeXMLChars(String source) {
		if (source == null || source.length() == 0) {
			return source;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			String s;
			if (c == '&') {
				s = getTillSemicolumn(source, i + 1);
				if (s != null) {
					if (s.equals("amp")) {
						buffer.append('&');
						// Skips the name and ';'. For "&amp;" i moves from '&' to ';', and the
						// loop's increment steps past it.
						i += 4;
					}
					else if (s.equals("apos")) {
						buffer.append('\'');
						i += 5;
					}
					else if (s.equals("gt")) {
						buffer.append('>');
						// The increment is the name length plus one, so for "&lt;" i moves from
						// '&' to ';'.
						i += 3;
					}
					else if (s.equals("lt")) {
						buffer.append('<');
						i += 3;
					}
					else if (s.equals("quot")) {
						buffer.append('"');
						i += 5;
					}
					else {
						buffer.append(c);
					}
				}
				else {
					buffer.append(c);
				}
			}
			else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Writes each value twice, as an attribute and in a body such as
	 * "name:home;lang:en;charset:...;GS:,;DS:.;orp:1".
	 */
	public static String getPageInfoXml(ObsaRaServletRequest request) {
		StringBuffer value = new StringBuffer();
		StringBuffer attrs = new StringBuffer();
		String lang = request.getLanguage();
		Locale locale = new Locale(lang);
		DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
		String name = request.getCurrentPage().getPageName();
		value.append("name:" + name);
		attrs.append(" name=\"" + name + "\"");
		value.append(";lang:" + lang);
		attrs.append(" lang=\"" + lang + "\"");
		String encoding = "iso-8859-1";
		try {
			// Falls back to "iso-8859-1" when the page's encoding cannot be resolved.
			encoding = request.getCurrentPage().getEncoding();
		}
		catch (ConfigParameterException ex) {
			ex.printStackTrace();
		}
		value.append(";charset:" + encoding);
		attrs.append(" charset=\"" + encoding + "\"");
		// Separators come from the request language's locale, so "de" gives GS '.' and DS ','.
		char GS = dfs.getGroupingSeparator();
		value.append(";GS:" + GS);
		attrs.append(" GS=\"" + GS + "\"");
		char DS = dfs.getDecimalSeparator();
		value.append(";DS:" + DS);
		attrs.append(" DS=\"" + DS + "\"");
		// The session id appears only as an attribute, never in the body text.
		if (SystemConfig.enableSubSessions()) {
			attrs.append(" sid=\"" + request.getSession().getId() + "\"");
		}
		// Normalized so that any setting other than "1" is reported as "0", and the default is
		// "1".
		String orp = SystemConfig.getParameter("omitRandomParameters", "1");
		if (!orp.equals("1")) {
			orp = "0";
		}
		value.append(";orp:" + orp);
		attrs.append(" orp=\"" + orp + "\"");
		String result = "<pageinfo" + attrs.toString() + ">" +
				value.toString() +
				"</pageinfo>";
		return result;
	}

	/**
	 * Returns null if no DocumentBuilder can be configured.
	 */
	public static Node emptyDOMResult() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Node result = document;
			result.appendChild(document.createElement("BODY"));
			return result;
		}
		catch (ParserConfigurationException ex) {
			return null;
		}
	}
}
