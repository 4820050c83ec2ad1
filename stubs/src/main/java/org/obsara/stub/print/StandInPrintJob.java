/*
 * Stand-in for a printer device (not project code): one job of the stand-in printer. A byte stream
 * is written as it comes, a Pageable or Printable is first turned into PostScript by the JDK's
 * PostScript stream printer. The file is job-<time>-<n>.ps (.pdf for a PDF, .prn otherwise) in
 * StandInPrintService.folder().
 */
package org.obsara.stub.print;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;

public class StandInPrintJob implements DocPrintJob {

    private static final AtomicInteger COUNT = new AtomicInteger();

    private final PrintService service;

    StandInPrintJob(PrintService service) {
        this.service = service;
    }

    public PrintService getPrintService() {
        return service;
    }

    public PrintJobAttributeSet getAttributes() {
        return new HashPrintJobAttributeSet();
    }

    /**
     * Listeners are dropped and never told anything. A real DocPrintJob reports PrintJobEvents
     * such as job completion to its listeners.
     */
    public void addPrintJobListener(PrintJobListener listener) {
    }

    public void removePrintJobListener(PrintJobListener listener) {
    }

    public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
    }

    public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
    }

    /**
     * The attributes reach only the PostScript conversion. For byte streams they are ignored,
     * whereas a real printer honours settings such as Copies.
     */
    public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
        try {
            byte[] data;
            if (doc.getDocFlavor() instanceof DocFlavor.SERVICE_FORMATTED) {
                StreamPrintServiceFactory[] factories = StreamPrintServiceFactory
                        .lookupStreamPrintServiceFactories(doc.getDocFlavor(), "application/postscript");
                if (factories.length == 0)
                    throw new PrintException("No PostScript converter for " + doc.getDocFlavor());
                ByteArrayOutputStream ps = new ByteArrayOutputStream();
                factories[0].getPrintService(ps).createPrintJob().print(doc, attributes);
                data = ps.toByteArray();
            }
            else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = doc.getStreamForBytes()) {
                    in.transferTo(bytes);
                }
                data = bytes.toByteArray();
            }
            String ext = startsWith(data, "%!") ? ".ps" : startsWith(data, "%PDF") ? ".pdf" : ".prn";
            File file = new File(StandInPrintService.folder(),
                    "job-" + System.currentTimeMillis() + "-" + COUNT.incrementAndGet() + ext);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        }
        catch (IOException e) {
            throw new PrintException(e);
        }
    }

    private static boolean startsWith(byte[] data, String prefix) {
        if (data.length < prefix.length())
            return false;
        for (int i = 0; i < prefix.length(); i++)
            if (data[i] != prefix.charAt(i))
                return false;
        return true;
    }
}
