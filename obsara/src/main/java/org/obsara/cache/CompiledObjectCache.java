/*
 * Caches compiled objects keyed by the absolute path of their source file, evicting the entry with
 * the lowest popularity once the table grows past capacity. Each added file is registered with the
 * shared FileChangeDetector, whose change callback drops the entry, so the next lookup for that
 * file returns null.
 */
package org.obsara.cache;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class CompiledObjectCache implements FileChangeNotification {

	private final Hashtable cache =	new Hashtable();
	private int capacity = 5;

	public void setCapacity(int value) {
		capacity = value;
	}

	public Object getCompiledObject(File file) {
		return get(file.getAbsolutePath());
	}

	public void addCompiledObject(File file,Object co) {
		synchronized(cache) {
// when full, evict the entry with the lowest popularity count
			if (cache.size() > capacity)
				removeLeastImportant();
			// Eviction runs only when the size already exceeds capacity, so with capacity 5 the
			// table reaches 6 entries and holds 6 again after each later add.
			COEntry coe = new COEntry(file,co);
			cache.put(file.getAbsolutePath(),coe);
			FileChangeDetector cm = FileChangeDetector.getInstance();
			cm.addFile(file,this);
		}
	}

	public void doChange(File f) {
		remove(f);
	}
	public void doDelete(File f) {
	}

	private void removeLeastImportant() {
		File f = null;
		long lowestPopularity = 9999999;
		Enumeration e = cache.elements();
		while(e.hasMoreElements()) {
			COEntry coe = (COEntry)e.nextElement();
			// The first entry is always taken, so the 9999999 start value never limits the choice;
			// on a tie the entry enumerated first is kept as the victim.
			if (f == null || coe.popularity < lowestPopularity) {
				f = coe.file;
				lowestPopularity = coe.popularity;
			}
		}
		remove(f);
	}

	private Object get(String key) {
		COEntry coe = (COEntry)cache.get(key);
		if (coe == null) return null;
		coe.touch();
		return coe.co;
	}

	private void remove(File file) {
		synchronized(cache) {
			cache.remove(file.getAbsolutePath());
		}
	}

	public void clear() {
		synchronized(cache) {
			cache.clear();
		}
	}

}
