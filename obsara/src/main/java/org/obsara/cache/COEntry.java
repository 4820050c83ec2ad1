package org.obsara.cache;

import java.io.File;

/**
 * Holds the compiled object,
 * its file and its popularity value
 */
 class COEntry {

	/**
	 * The popularity value
	 */
	protected long popularity;

	/**
	 * Time of the last use
	 */
	protected long lastUsed;

	/**
	 * The file used 
	 */
	protected File file;

	/**
	 * The compiled object
	 */
	protected Object co;

	/**
	 * Popularity starts at 0, so a new entry is the first eviction candidate until it is used.
	 */
	protected COEntry(File file, Object co){
		this.file=file;
		this.co=co;
		// Create an entry with an usage count of 0
		this.popularity=0;
		this.lastUsed=System.currentTimeMillis();
	}

	/**
	 * The method can be called whenever the object
	 * is used.
	 */
	protected void touch(){
		// Every lookup through the cache calls this, so popularity counts the number of reads.
		this.popularity++;
		this.lastUsed=System.currentTimeMillis();
	}

}
