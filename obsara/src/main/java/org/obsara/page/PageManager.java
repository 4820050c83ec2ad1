/*
 * Keeps one process-wide cache of PageInfo objects, keyed by page name plus an optional
 * "@variant", and fills each entry on first lookup with the page file and its parsed XML config.
 * Both files are registered with FileChangeDetector, with this singleton as the listener. When a
 * file changes, doChange clears only the page file or config of the affected entries and leaves
 * them in the map. The next getPageInfo call sees the null field and reloads it. All reads and
 * writes of entries are synchronized on the static cache map.
 */
package org.obsara.page;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.obsara.cache.FileChangeDetector;
import org.obsara.cache.FileChangeNotification;
import org.obsara.servlet.ObsaRaRequest;
import org.obsara.util.FileUtils;
import org.obsara.util.XString;
import org.w3c.dom.Document;

public class PageManager
		implements FileChangeNotification {

	/**
	 * Keys are "pageName" or "pageName@variant". The map also serves as the lock for lookups,
	 * reloads and doChange.
	 */
	private static final HashMap cache = new HashMap();

	private static PageManager Instance = null;

	/**
	 * Lazily creates the single listener instance that is registered for every watched file. The
	 * method is synchronized so concurrent first calls cannot create two instances.
	 */
	public synchronized static PageManager getInstance() {
		if (Instance == null) {
			Instance = new PageManager();
		}
		return Instance;
	}

	public static PageInfo getPageInfo(ObsaRaRequest request, String pageName)
			throws PageGenerationException {
		return getPageInfo(request, pageName, null);
	}

	/**
	 * pageName must be non-empty because charAt(0) is read first. A leading '/' is dropped so
	 * "/home" and "home" share one entry, and variant "print" gives the key "home@print". A null
	 * or empty variant means no suffix.
	 */
	public static PageInfo getPageInfo(ObsaRaRequest request, String pageName, String variant)
			throws PageGenerationException {
		PageInfo result = null;
		if (pageName.charAt(0) == '/') {
			pageName = pageName.substring(1);
		}
		String key = pageName;
		if (variant != null && variant.length() > 0) {
			key += ("@" + variant);
		}
		synchronized (cache) {
			result = (PageInfo) cache.get(key);
		}
		// A cached entry can have its page file or config cleared by doChange, and each cleared
		// part is reloaded here. If the page file can no longer be found, the call returns null
		// while the entry stays cached.
		if (result != null) {
			if (result.getPageFile() == null) {
				synchronized (cache) {
					// Rechecked under the lock so that only one thread resolves the file after
					// another thread has already reloaded it.
					if (result.getPageFile() == null) {
						File file = FileUtils.getPageFile(request, pageName, variant);
						if (file == null) return null;
						result.setPageFile(file);
					}
				}
			}
			// A parse failure of the config is wrapped in PageGenerationException. With no config
			// file the entry simply keeps a null config.
			if (result.getPageConfig() == null) {
				synchronized (cache) {
					File configFile = FileUtils.getPageConfigFile(request, pageName, variant);
					if (configFile != null) {
						try {
							Document doc = getDocument(configFile);
							PageConfig pageConfig = new PageConfig(pageName, doc);
							result.setPageConfig(pageConfig);
						}
						catch (Exception e) {
							throw new PageGenerationException(e);
						}
					}
				}
			}
			return result;
		}
		else {
			synchronized (cache) {
				// Rechecked inside the lock so that concurrent first lookups of the same key build
				// and register only one entry.
				if (!cache.containsKey(key)) {
					File file = FileUtils.getPageFile(request, pageName, variant);
					if (file != null) {
						// Registered before the entry is cached, so later edits to the file reach
						// doChange.
						FileChangeDetector.getInstance().addFile(file, PageManager.getInstance());
						result = new PageInfo();
						result.setPageFile(file);
						File configFile = FileUtils.getPageConfigFile(request, pageName, variant);
						if (configFile != null) {
							FileChangeDetector.getInstance().addFile(configFile, PageManager.getInstance());
							try {
								Document doc = getDocument(configFile);
								PageConfig pageConfig = new PageConfig(pageName, doc);
								result.setPageConfig(pageConfig);
								result.setPageConfigFile(configFile);
							}
							catch (Exception e) {
								throw new PageGenerationException(e);
							}
						}
						// Nothing is cached when no page file exists, so a later call searches the
						// file system again.
						cache.put(key, result);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Uses a fresh builder with the factory defaults on every call.
	 */
	private static Document getDocument(File file)
			throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		return builder.parse(file);
	}

	/**
	 * Finds the variant directory. For a file named "_.x" it is the parent directory. Otherwise it
	 * is the absolute path without its extension, so /pages/home.xsl gives /pages/home, and a path
	 * without a dot is used as is. Each entry there starting with "_." yields the name after those
	 * two characters, cut by XString.before at '.'. Returns null when the directory is missing or
	 * any exception occurs.
	 */
	protected static String[] getVariants(File pageFile) {
		try {
			String pageFileName = pageFile.getAbsolutePath();
			File dir = null;
			if (pageFile.getName().startsWith("_.")) {
				dir = pageFile.getParentFile();
			}
			else {
				int x = pageFileName.lastIndexOf('.');
				if (x > 0) {
					dir = new File(pageFileName.substring(0, x));
				}
				else {
					dir = pageFile;
				}
			}
			String variants[] = null;
			if (variants == null && dir.exists()) {
				ArrayList al = new ArrayList();
				File files[] = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if (f.getName().startsWith("_.")) {
						String vn = f.getName().substring(2);
						vn = XString.before(vn, '.');
						al.add(vn);
					}
				}
				variants = new String[al.size()];
				al.toArray(variants);
			}
			return variants;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * For a .xsl or .html file, the extension is cut off and every entry whose page path starts
	 * with that stem loses its page file. For example, /pages/home.xsl clears both /pages/home.xsl
	 * and /pages/home/_.print.xsl. Any other file is compared exactly with each config path, and a
	 * match clears only that config.
	 */
	public void doChange(File f) {
		synchronized (cache) {
			boolean isPageFile = f.getName().endsWith(".xsl") || f.getName().endsWith(".html");
			String fPath = f.getAbsolutePath();
			if (isPageFile) {
				int lastDot = fPath.lastIndexOf('.');
				if (lastDot > -1) {
					fPath = fPath.substring(0, lastDot);
				}
			}
			Iterator itr = cache.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry) itr.next();
				PageInfo pageInfo = (PageInfo) entry.getValue();
				File pageFile = pageInfo.getPageFile();
				if (isPageFile && pageFile != null && pageFile.getAbsolutePath().startsWith(fPath)) {
					pageInfo.setPageFile(null);
				}
				else {
					File pageConfigFile = pageInfo.getPageConfigFile();
					if (pageConfigFile != null && pageConfigFile.getAbsolutePath().equals(fPath)) {
						pageInfo.setPageConfig(null);
					}
				}
			}
		}
	}

	/**
	 * A deleted file is handled like a change. The next lookup then finds no file and returns
	 * null.
	 */
	public void doDelete(File f) {
		doChange(f);
	}

}
