/*
 * Polls the mmzips folder under the web application's WEB-INF/MM-INF every five seconds on a
 * daemon thread and extracts archives into the application's web root. The tree is searched
 * recursively for .mmzip files, and for .zip files whose path contains "mmzips", that are newer
 * than their sibling .unzip.history file. Extraction appends to that history file, making it newer
 * than the archive, so the archive is not processed again until it is replaced. Any exception
 * during a pass stops the thread.
 */
package org.obsara.cache;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.obsara.servlet.SystemContext;

public class ZipDeployer implements Runnable {

	private Thread t;
	private boolean stop = false;
	private File root = null;

	public ZipDeployer() {
		root = new File(SystemContext.servletContext().getRealPath("/WEB-INF/MM-INF/mmzips/"));
		t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		while (stop == false) {
			try {
				synchronized (this) {
					List files = getFileListing(root);
					if (files != null) {
						for (int i=0; i<files.size(); i++) {
							File f = (File)files.get(i);
							unzip(f);
						}
					}
				}
				Thread.sleep(1000*5);
			}
			catch(Exception ex) {
				ex.printStackTrace();
				// Once stopped, this instance does not poll again, so later archives are not
				// deployed by it.
				stop();
			}
		}
	}

	public void stop() {
		stop = true;
	}

	public void finalize() {
		stop();
	}

	private void unzip(File zipfile) throws Exception {
		SystemContext.logger().printres("UNZIPPING_MMZIP",zipfile.getName());
		File histFile = new File(zipfile.getAbsolutePath() + ".unzip.history");
		FileOutputStream fos = new FileOutputStream(histFile,true);
		DataOutputStream hist = new DataOutputStream(fos);
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
		Date d = new Date();
		hist.writeBytes("Unzipping " + zipfile.getName() + " at " +
				 format.format(d) + "\n");
		ZipFile zip = new ZipFile(zipfile);
		Enumeration e = zip.entries();
		while (e.hasMoreElements()) {
			ZipEntry zipentry = (ZipEntry)e.nextElement();
			// Directory entries are skipped because the parent directories of each file are
			// created before writing.
			if (zipentry.isDirectory()) {}
			else {
				hist.writeBytes("Unpacking " + zipentry.getName() + "\n");
				InputStream in = zip.getInputStream(zipentry);
				File outfile = getOutFile(zipfile,zipentry.getName());
// skip entries that would be written outside the target directory
				String basePath = getOutFile(zipfile,".").getCanonicalPath() + File.separator;
				if (!outfile.getCanonicalPath().startsWith(basePath)) {
					in.close();
					continue;
				}
				outfile.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(outfile));
				int x;
				while((x=in.read()) != -1)
					out.write(x);
				out.close();
				in.close();
			}
		}
		zip.close();
		hist.flush();
		hist.close();
	}

	private File getOutFile(File zipfile,String name) {
		String path = zipfile.getParentFile().getAbsolutePath();
		String rootPath = root.getAbsolutePath();
		// An archive in a subfolder of root is extracted into the same-named subfolder of the web
		// root; one directly in root goes to the web root itself, and one elsewhere goes next to
		// the archive.
		if (path.startsWith(rootPath)) {
			String relativePath = path.substring(rootPath.length());
			if (relativePath.length() > 0)
				relativePath += File.separator;
			return new File(SystemContext.servletContext().getRealPath("/") +
					relativePath,name);
		}
		return new File(zipfile.getParentFile(),name);
	}

	private List getFileListing(File startDir) {
		ArrayList list = new ArrayList();
		collectZipFiles(startDir,list);
		return list;
	}

	private void collectZipFiles(File dir,ArrayList list) {
		if (dir.exists() == false) return;
		File[] files = dir.listFiles(new ZipFileFilter());
		if (files == null || files.length == 0) {
			return ;
		}
		File f = null;
		for (int i=0; i<files.length; i++) {
			f = files[i];
			if (f.isFile())
				list.add(f);
			if (f.isDirectory())
				collectZipFiles(f,list);
		}
	}

	class ZipFileFilter implements FileFilter {
		public boolean accept(File file) {
			// Directories are accepted so collectZipFiles can descend into them. A missing history
			// file has modification time 0, so any archive is accepted until it has been extracted
			// once.
			if (file.isDirectory())
				return true;
			String name = file.getName();
			if (name.endsWith(".mmzip") ||
			    (name.endsWith(".zip") && file.getAbsolutePath().indexOf("mmzips") > -1)) {
				File compareFile = new File(file.getAbsoluteFile() + ".unzip.history");
				if (file.lastModified() > compareFile.lastModified())
				    return true;
			}
			return false;
		}
	}
}
