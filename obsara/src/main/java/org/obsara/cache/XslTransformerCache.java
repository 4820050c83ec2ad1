package org.obsara.cache;

import java.io.File;

/**
 * A cache of XslTransformer. It provides
 * controlled number of preloaded XslTransformer to
 * be cached and routines to create XslTransformer
 * from a File.
 * @see XslTransformer
 */
public class XslTransformerCache{

	private CompiledObjectCache cache=null;

	public XslTransformerCache(){
		// Default capacity is 10. With the eviction rule in CompiledObjectCache that allows up to
		// 11 entries.
		this(10);
	}

	public XslTransformerCache(int capacity){
		cache = new CompiledObjectCache();
		cache.setCapacity(capacity);
	}
	
	/**
	 * Sets the capacity of the cache.
	 */
	public void setCapacity(int capacity){
		// Creates a cache if none exists yet, so this is safe to call before other setup.
		if (cache==null) cache=new CompiledObjectCache();
		cache.setCapacity(capacity);
	}

	/**
	 * Returns an instance of XslTransformer.
	 * It returns the cached instance if possible.
	 * Otherwise, it creates a new transformer, caches it
	 * and returns it.
	 * @param xsl The source of the XSL template.
	 * If the source can not be used to create the
	 * transformer, an exception is thrown.
	 */
	public XslTransformer getTransformer(File xsl)
	throws Exception{
		XslTransformer result=null;
		// Fast path without locking; a cache hit also increases the entry's popularity.
		result =(XslTransformer)cache.getCompiledObject(xsl);
		if (result==null){
			// The second check under the lock stops two threads from compiling the same stylesheet
			// together.
			synchronized(this){
				result =(XslTransformer)cache.getCompiledObject(xsl);
				if (result==null){
					result=new XslTransformer(xsl);
					cache.addCompiledObject(xsl, result);
				}
			}
		}
		return result;
	}

	/**
	 *  Clears all XSL transformer
	 */
	public void clear(){
		// Transformers already handed out stay valid; only later lookups compile again.
		cache.clear();
	}

}
