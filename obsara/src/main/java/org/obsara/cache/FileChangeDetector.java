/*
 * Polls registered files on one daemon thread, created lazily as a singleton, and notifies
 * listeners of changes and deletions. fileMap holds one timestamp record per watched path. cbeMap
 * groups watched paths under a callback entry keyed by listener class name and reported file, so
 * several watched files can trigger one callback that reports a single file. Each scan first
 * clears per-entry flags and then checks every file, so a callback entry fires at most once per
 * scan for a change and once for a delete.
 */
package org.obsara.cache;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.obsara.servlet.SystemConfig;

public class FileChangeDetector implements Runnable {

	private final Map fileMap;
	private Map cbeMap;
	private Thread t;
	private boolean stop = false;
	private static FileChangeDetector Instance;

	private FileChangeDetector() {
		fileMap = new HashMap();
		cbeMap = new HashMap();
		t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}
	
	public static synchronized FileChangeDetector getInstance() {
		if (Instance == null)
			Instance = new FileChangeDetector();
		return Instance;			
	}

	public void addFile(File f,FileChangeNotification fcn) {
		addFile(f,fcn,null);
	}

	public void addFile(File f,FileChangeNotification fcn,File rf) {
		if (f == null || fcn == null) return;
		// With no reported file given, the listener is told about the watched file itself.
		if (rf == null) rf = f;
		synchronized(fileMap) {
			// Registering a path again replaces its record and resets its timestamp to the current
			// modification time, so a change made before re-registration is not reported.
			fileMap.put(f.getAbsolutePath(),new FileEntry(f));
			String cbeKey = fcn.getClass().getName() +
				"@" + rf.getAbsolutePath();
			CallBackEntry cbe = (CallBackEntry)cbeMap.get(cbeKey);
			// The key uses the listener's class name, so a second instance of the same class
			// registering for the same reported file joins the existing entry, and only the first
			// instance is called.
			if (cbe == null) {
				cbe = new CallBackEntry(fcn,rf);
				cbeMap.put(cbeKey,cbe);
			}
			cbe.addFile(f);
		}
	}

	/**
	 * Only detaches f from the callback entry; its record stays in fileMap and is still scanned.
	 * An entry for this listener class and rf must already exist.
	 */
	public void removeFile(File f,FileChangeNotification fcn,File rf) {
		String cbeKey = fcn.getClass().getName() + "@" + rf.getAbsolutePath();
		CallBackEntry cbe = (CallBackEntry)cbeMap.get(cbeKey);
		synchronized(cbe) {
			cbe.removeFile(f);
		}
	}

	public void run() {
		FileEntry fe;
		while (stop == false) {
			try {
				synchronized (fileMap) {
					HashMap x = new HashMap(fileMap);
					clearFlags();
					Iterator it = x.values().iterator();
					while (it.hasNext()) {
						fe = (FileEntry)it.next();
						// Deletion is tested first, so a vanished file is never also reported as
						// changed.
						// The entry is synced even when a callback throws, so the callback is not
						// called again for the same change.
						if (fe.isDeleted()) {
							try { processAssociatedCBEsForDelete(fe.f); }
							finally { fe.syncDel(); }
						}
						else
							if (fe.isChanged()) {
								try { processAssociatedCBEsForChange(fe.f); }
								finally { fe.syncLM(); }
							}
					}
				}
				// The sleep runs outside the lock, so registrations can proceed between scans;
				// 1000L keeps the millisecond product in long arithmetic. Exceptions are printed
				// and the loop continues.
				Thread.sleep(1000L * SystemConfig.configurationScanIntervalInSeconds());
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

	private void clearFlags() {
		Iterator it = cbeMap.values().iterator();
		while (it.hasNext()) {
			CallBackEntry cbe = (CallBackEntry)it.next();
			cbe.setChangeProcessed(false);
			cbe.setDeleteProcessed(false);
		}
	}

	private void processAssociatedCBEsForChange(File f) {
		Iterator it = cbeMap.values().iterator();
		while (it.hasNext()) {
			CallBackEntry cbe = (CallBackEntry)it.next();
			if (cbe.hasFile(f) && cbe.isChangeProcessed() == false) {
				cbe.processChange();
			}
		}
	}

	private void processAssociatedCBEsForDelete(File f) {
		Iterator it = cbeMap.values().iterator();
		while (it.hasNext()) {
			CallBackEntry cbe = (CallBackEntry)it.next();
			if (cbe.hasFile(f) && cbe.isDeleteProcessed() == false) {
				cbe.processDelete();
			}
		}
	}

	private class FileEntry {

		public File f;
		public long lm;
		private boolean everExisted = false;

		public String toString() {
			return "[name: " + f.getName() +
				", lm: " + lm +
				", ever existed:" + everExisted +
				", changed: " + isChanged() + "]";
		}

		FileEntry(File f) {
			this.f = f;
			lm = f.lastModified();
		}

		/**
		 * A file missing at registration has lm 0; once it appears, its existence sets everExisted
		 * and its positive modification time counts as a change on that scan.
		 */
		boolean isChanged() {
			boolean e = f.exists();
			if (e) everExisted = true;
			return everExisted && f.lastModified() > lm;
		}

		boolean isDeleted() {
			return everExisted && !f.exists();
		}

		void syncLM() {
			lm = f.lastModified();
		}

		/**
		 * Resetting everExisted reports a deletion only once; if the file returns, lm still holds
		 * the old time, so a newer modification time is reported as a change.
		 */
		void syncDel() {
			everExisted = false;
		}
	}

	private class CallBackEntry {

		FileChangeNotification fcn;
		File rf;
		/**
		 * Used as a set of absolute paths; the "." value is only a placeholder.
		 */
		Hashtable files;
		boolean changeProcessed = false;
		boolean deleteProcessed = false;

		CallBackEntry(FileChangeNotification fcn,File rf) {
			this.fcn = fcn;
			this.rf = rf;
			files = new Hashtable();
		}

		void addFile(File f) {
			files.put(f.getAbsolutePath(),".");
		}

		boolean hasFile(File f) {
			return files.get(f.getAbsolutePath()) != null;
		}

		boolean hasFile() {
			return files.size() > 0;
		}

		void removeFile(File f) {
			files.remove(f.getAbsolutePath());
		}

		void setChangeProcessed(boolean value) {
			changeProcessed = value;
		}

		boolean isChangeProcessed() {
			return changeProcessed;
		}

		void processChange() {
			changeProcessed = true;
			fcn.doChange(rf);
		}

		void setDeleteProcessed(boolean value) {
			deleteProcessed = value;
		}

		boolean isDeleteProcessed() {
			return deleteProcessed;
		}

		void processDelete() {
			deleteProcessed = true;
			fcn.doDelete(rf);
		}

		public String toString() {
			return "[\n" +
				"file: " + rf.getName() + ", \n" +
				"change processed: " + changeProcessed + ", \n" +
				"delete processed: " + deleteProcessed + "\n" +
				"]";
		}

	}

}
