/*
 * Hands out temporary file paths under a root directory whose names encode an expiry time, and
 * sweeps expired ones on a daemon thread started by the constructor. getTempFile and the sweep
 * lock the same instance, so counter updates and deletions do not interleave. Every five minutes
 * the sweep removes each entry whose first 14 characters sort before the current yyyyMMddHHmmss
 * stamp, deleting directories recursively.
 */
package org.obsara.cache;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TempFileManager implements Runnable {

	private Thread t;
	private boolean stop = false;
	private long unique = 0;
	private File root = null;

	public TempFileManager(File rootFile) {
		root = rootFile;
		if  (root.exists() == false)
			root.mkdirs();
		t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	public File getTempFile(int duration) {
		File f = null;
// duration is measured in seconds
		synchronized (this) {
// the format YYYYMMDDHHMMSS will generate files with alphabetical order ascending
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
// determine temporary file expiration date
			Date now = new Date();
			long t = now.getTime() + (1000L*duration);
			Date end = new Date();
			end.setTime(t);
// add unique number to avoid any collisions
			String name = format.format(end) + "_" + (++unique);
			// Only a path is built; nothing is created on disk. With duration 90 the name carries
			// now plus 90 seconds, so the file is swept on the first pass after that time, up to
			// five minutes later.
			f = new File(root, name);
			f.deleteOnExit();
		}
		return f;
	}
	
	/**
	 * The caller's name carries no expiry stamp, so the sweep removes it only if the name is
	 * longer than 14 characters and sorts below the current stamp.
	 */
	public File getTempFile(String fileName) {
		return new File(root, fileName);
	}

	public void run() {
		while (stop == false) {
			try {
				synchronized (this) {
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					Date d = new Date();
					String prefix = "" + format.format(d);
					TempFilesFilter f = new TempFilesFilter(prefix); 
					if (f != null) {
						File[] files = root.listFiles(f);
						if (files != null) {
							for (int i=0; i<files.length; i++) {
								delete(files[i]);
							}
						}
					}
				}
				Thread.sleep(1000*60*5);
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

	/**
	 * Children are deleted before their directory, and the first failure returns false, leaving
	 * the remaining entries in place.
	 */
	public static boolean delete(File file) {
		if (file.isDirectory() == false)
			return file.delete();
		File[] files = file.listFiles();
		for (int i=0; i<files.length; i++) {
			boolean success = delete(files[i]);
			if (success == false)
				return false;
		}
		return file.delete();
	}

	class TempFilesFilter implements FileFilter {
		private String prefix = null;
		TempFilesFilter(String prefix) {
			this.prefix = prefix;
		}
		public boolean accept(File file) {
			String name = file.getName();
// must be longer than the prefix (YYYYMMDDHHMMSS) to be accepted
			if (name.length() <= prefix.length())
				return false;
// compare prefix
			String filePrefix = name.substring(0, prefix.length());
			int result = filePrefix.compareTo( prefix );
			if (result < 0) {
// age is past
				return true;
			}
			return false;
		} 
	}
}
