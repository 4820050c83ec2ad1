/*
 * Checks that the attribute string PRASerializer writes reads back through
 * PrintJob.getAttributeSet as the matching javax.print attributes, and that a value naming no
 * constant of its attribute class is refused.
 */
package com.dalneto.mmcomp.reporter.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;

import org.junit.Test;

public class PrintJobTest
{
	@Test
	public void praStringOfPrintProcessReadsBackAsAttributeSet()
	{
		// The nine adds of PrintProcess, values as its processRecord leaves them.
		PRASerializer pra = new PRASerializer( "tr" );
		// PrintJob cuts the value at the dot, so "2.0" becomes Copies 2.
		pra.add( "Copies", "2.0" );
		// Commas, braces and a caret in a value must come back unchanged through the string.
		pra.add( "JobName", "Fatura, {2024} ^1" );
		// A null value is not written, so nine adds give eight attributes and no
		// RequestingUserName.
		pra.add( "RequestingUserName", null );
		pra.add( "Sides", "TWO_SIDED_LONG_EDGE" );
		// PrintJob upper-cases this to "ISO-A4" and turns the dash into an underscore, which names
		// MediaSizeName.ISO_A4.
		pra.add( "MediaSizeName", "iso-a4" );
		pra.add( "OrientationRequested", "LANDSCAPE" );
		pra.add( "PageRanges", "1-3,5" );
		pra.add( "SheetCollate", "COLLATED" );
		pra.add( "Chromaticity", "MONOCHROME" );

		PrintJob job = new PrintJob();
		job.setPraString( pra.toString() );
		PrintRequestAttributeSet set = job.getAttributeSet();

		assertEquals( 8, set.size() );
		assertEquals( new Copies( 2 ), set.get( Copies.class ) );
		assertEquals( new JobName( "Fatura, {2024} ^1", new Locale( "tr" ) ), set.get( JobName.class ) );
		assertNull( set.get( RequestingUserName.class ) );
		assertEquals( Sides.TWO_SIDED_LONG_EDGE, set.get( Sides.class ) );
		// MediaSizeName belongs to the Media category of an attribute set, so it is fetched by
		// Media.class.
		assertEquals( MediaSizeName.ISO_A4, set.get( Media.class ) );
		assertEquals( OrientationRequested.LANDSCAPE, set.get( OrientationRequested.class ) );
		assertEquals( new PageRanges( "1-3,5" ), set.get( PageRanges.class ) );
		assertEquals( SheetCollate.COLLATED, set.get( SheetCollate.class ) );
		assertEquals( Chromaticity.MONOCHROME, set.get( Chromaticity.class ) );
	}

	@Test( expected = IllegalArgumentException.class )
	public void unknownValueIsRejected()
	{
		PRASerializer pra = new PRASerializer( "en" );
		// Sides has no field BOTH_WAYS; the failed lookup is caught and becomes an
		// IllegalArgumentException.
		pra.add( "Sides", "BOTH_WAYS" );
		PrintJob job = new PrintJob();
		job.setPraString( pra.toString() );
		job.getAttributeSet();
	}
}
