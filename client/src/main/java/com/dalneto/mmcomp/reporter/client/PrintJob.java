package com.dalneto.mmcomp.reporter.client;

import java.lang.reflect.Field;
import java.util.Locale;

import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.RequestingUserName;

/**
 * A print job: the file to print, the printer (an index into the print services, -1 for the
 * default printer), the language and the print request attributes as written by PRASerializer.
 */
public class PrintJob
{
	private String language;

	private int printerId = -1;

	private String praString;

	private String fileName;

	public void setLanguage( String language )
	{
		this.language = language;
	}

	public void setPrinterId( int printerId )
	{
		this.printerId = printerId;
	}

	public int getPrinterId()
	{
		return printerId;
	}

	public void setPraString( String praString )
	{
		this.praString = praString;
	}

	public void setFileName( String fileName )
	{
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * A new attribute set read from the PRA string, e.g. "en,Copies,2,Sides,TWO_SIDED_LONG_EDGE"
	 * gives Copies 2 and Sides.TWO_SIDED_LONG_EDGE. The set may be added to by the caller.
	 */
	public PrintRequestAttributeSet getAttributeSet()
	{
		PrintRequestAttributeSet set = new HashPrintRequestAttributeSet();
		StringDeserializer reader = new StringDeserializer( praString );
		// The first token is always the language, since PRASerializer writes it first. The tokens
		// after it are read as name and value pairs.
		Locale locale = new Locale( reader.nextString() );
		while( reader.hasMore() )
		{
			String name = reader.nextString();
			// One unknown name or value throws IllegalArgumentException, so the whole set is
			// rejected, not just that pair.
			set.add( toAttribute( name, reader.nextString(), locale ) );
		}
		return set;
	}

	private static Attribute toAttribute( String name, String value, Locale locale )
	{
		if( name.equals( "Copies" ) )
		{
			// Numbers may come as "2.0"; the part before the dot is the count.
			int dot = value.indexOf( '.' );
			// For example, "2.0" gives 2 and "3" gives 3. Text before the dot that is not a whole
			// number makes parseInt throw NumberFormatException, and Copies refuses counts below
			// 1.
			return new Copies( Integer.parseInt( dot > -1 ? value.substring( 0, dot ) : value ) );
		}
		if( name.equals( "JobName" ) )
		{
			return new JobName( value, locale );
		}
		if( name.equals( "RequestingUserName" ) )
		{
			return new RequestingUserName( value, locale );
		}
		if( name.equals( "PageRanges" ) )
		{
			// e.g. "1-3,5"
			return new PageRanges( value );
		}
		// The other attributes (Sides, MediaSizeName, OrientationRequested, SheetCollate,
		// Chromaticity) are constants of their class in javax.print.attribute.standard, named by
		// the value: "TWO_SIDED_LONG_EDGE", or "iso-a4" for MediaSizeName.ISO_A4.
		try
		{
			Class type = Class.forName( "javax.print.attribute.standard." + name );
			// Locale.ENGLISH keeps the upper-casing the same whatever the default locale is (a
			// Turkish default would turn "i" into a dotted capital). For example, "iso-a4" becomes
			// "ISO_A4".
			Field field = type.getField( value.toUpperCase( Locale.ENGLISH ).replace( '-', '_' ) );
			Object attribute = field.get( null );
			// The field must hold an instance of the named class that is also a print request
			// attribute, so other public static fields are refused.
			if( type.isInstance( attribute ) && attribute instanceof PrintRequestAttribute )
			{
				return (Attribute)attribute;
			}
		}
		catch( Exception e )
		{
			// falls through to the error below
		}
		throw new IllegalArgumentException( "Unknown print request attribute " + name + " = " + value );
	}
}
