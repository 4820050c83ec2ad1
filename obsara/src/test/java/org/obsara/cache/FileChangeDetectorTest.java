/*
 * Checks that FileChangeDetector calls doChange exactly once for a single change, even when the
 * notification throws.
 */
package org.obsara.cache;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class FileChangeDetectorTest {

    @Test(timeout = 30000)
    public void aCallbackThatFailsIsCalledOnceForAChange() throws Exception {
        File file = File.createTempFile("fcd", ".xml");
        file.deleteOnExit();
        AtomicInteger calls = new AtomicInteger();
        FileChangeDetector.getInstance().addFile(file, new FileChangeNotification() {
            public void doChange(File f) {
                calls.incrementAndGet();
                throw new IllegalStateException("the reload fails");
            }
            public void doDelete(File f) {}
        });
        // Moving the timestamp 5 seconds ahead makes the file look changed without rewriting its
        // content.
        file.setLastModified(file.lastModified() + 5000);
        while (calls.get() == 0)
            Thread.sleep(50);
        // The extra half second gives the detector time to call again, which would happen if the
        // failure led to a retry.
        Thread.sleep(500);
        assertEquals(1, calls.get());
    }
}
