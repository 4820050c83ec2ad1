/*
 * Stand-in for a printer device (not project code): with this jar on the class path, javax.print
 * finds one printer, "Stand-in printer", which writes every job it receives into a folder (see
 * StandInPrintService). Registered through META-INF/services/javax.print.PrintServiceLookup.
 */
package org.obsara.stub.print;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

public class StandInPrintServiceLookup extends PrintServiceLookup {

    private static final PrintService SERVICE = new StandInPrintService();

    /** The stand-in printer if it takes the flavor (null: any), else none. */
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        if (flavor == null || SERVICE.isDocFlavorSupported(flavor))
            return new PrintService[] { SERVICE };
        return new PrintService[0];
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    public PrintService getDefaultPrintService() {
        return SERVICE;
    }

    public PrintService[] getPrintServices() {
        return new PrintService[] { SERVICE };
    }
}
