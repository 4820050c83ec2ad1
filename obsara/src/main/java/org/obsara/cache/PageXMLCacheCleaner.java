/*
 * Deletes stale files from a "~xmlcache" directory under the home path given to the first
 * getInstance call, on one daemon thread started by the singleton constructor. Every ten minutes
 * it formats the time thirty minutes earlier as a yyyyMMddHHmm stamp and removes the files whose
 * leading characters sort before that stamp.
 */
package org.obsara.cache;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PageXMLCacheCleaner implements Runnable {

	private Thread t;
	private boolean stop = false;
	private static PageXMLCacheCleaner Instance;
	private static File cacheDir = null;

	private PageXMLCacheCleaner(String obsaraHome) {
		String cachePath = obsaraHome + File.separator +
			"~xmlcache";
		cacheDir = new File(cachePath);
		if  (!cacheDir.exists())
			cacheDir.mkdirs();
		t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Later calls return the existing instance and ignore their argument.
	 */
	public static synchronized PageXMLCacheCleaner getInstance(String mmHome) {
		if (Instance == null)
			Instance = new PageXMLCacheCleaner(mmHome);
		return Instance;			
	}

	public void run() {
		while (stop == false) {
			try {
				synchronized (cacheDir) {
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
					Date d = new Date();
					long l = d.getTime();
// files older than 30 minutes are removed
					l -= (1000*30*60);
					d.setTime(l);
					String prefix = "" + format.format(d);
					CachedFilesFilter f = new CachedFilesFilter(prefix); 
					if (f != null) {
						File[] files = cacheDir.listFiles(f);
						if (files != null) {
							for (int i=0; i<files.length; i++) {
								files[i].delete();
							}
						}
					}
				}
// run once every 10 minutes
				Thread.sleep(1000*60*10);
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void stop() {
		stop = true;
	}

	public void finalize() {
		stop();
	}

	class CachedFilesFilter implements FileFilter {
		private String prefix = null;
		CachedFilesFilter(String prefix) {
			this.prefix = prefix;
		}
		public boolean accept(File file) {
			String name = file.getName();
// must be longer than the prefix (YYYYMMDDHHMM) to be accepted
			if (name.length() <= prefix.length())
				return false;
// compare prefix
			String filePrefix = name.substring(0, prefix.length());
			// Fixed-width digit stamps sort lexically in time order, so a name whose first 12
			// characters are below the cutoff was stamped more than thirty minutes ago; an equal
			// stamp is kept.
			int result = filePrefix.compareTo( prefix );
			if (result < 0) {
// age is past
				return true;
			}
			return false;
		} 
	}
}
