/*
 * Stand-in for a printer device (not project code): a javax.print service named "Stand-in printer"
 * that accepts byte streams (PostScript, PDF, autosensed) and 2D (Pageable/Printable) jobs and writes
 * each job as a file into its folder: the system property print.stub.dir, by default
 * ${java.io.tmpdir}/print-stub.
 */
package org.obsara.stub.print;

import java.io.File;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintServiceAttributeListener;

public class StandInPrintService implements PrintService {

    public static final String NAME = "Stand-in printer";

    private static final DocFlavor[] FLAVORS = {
        DocFlavor.INPUT_STREAM.AUTOSENSE,
        DocFlavor.INPUT_STREAM.POSTSCRIPT,
        DocFlavor.INPUT_STREAM.PDF,
        DocFlavor.BYTE_ARRAY.AUTOSENSE,
        DocFlavor.SERVICE_FORMATTED.PAGEABLE,
        DocFlavor.SERVICE_FORMATTED.PRINTABLE,
    };

    /** The folder the jobs are written to, made when missing. */
    public static File folder() {
        File dir = new File(System.getProperty("print.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "print-stub").getPath()));
        dir.mkdirs();
        return dir;
    }

    public String getName() {
        return NAME;
    }

    public DocPrintJob createPrintJob() {
        return new StandInPrintJob(this);
    }

    /**
     * Listeners are never kept or notified. A real print service reports attribute changes, such
     * as the printer stopping accepting jobs.
     */
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    public PrintServiceAttributeSet getAttributes() {
        PrintServiceAttributeSet set = new HashPrintServiceAttributeSet();
        set.add(new PrinterName(NAME, null));
        set.add(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
        return set;
    }

    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return category.cast(getAttributes().get(category));
    }

    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    public boolean isDocFlavorSupported(DocFlavor flavor) {
        for (DocFlavor f : FLAVORS)
            if (f.equals(flavor))
                return true;
        return false;
    }

    /** No settable attributes: every job is written as it comes, whatever it asks for. */
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[0];
    }

    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        // Reports every category as unsupported, whereas a real printer supports categories such
        // as Copies or Media.
        return false;
    }

    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return null;
    }

    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
        return false;
    }

    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    public String toString() {
        return NAME;
    }
}
