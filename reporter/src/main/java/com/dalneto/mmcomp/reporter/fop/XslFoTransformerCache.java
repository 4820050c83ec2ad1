/*
 * Keeps compiled XslFoTransformer objects keyed by stylesheet File in a bounded compiled-object
 * cache, with a capacity of 10 by default, shared through a lazily created instance.
 * getTransformer compiles a stylesheet only on a miss and checks again under the lock, so two
 * concurrent misses on one file compile it once.
 */
package com.dalneto.mmcomp.reporter.fop;

import java.io.File;

import org.obsara.cache.CompiledObjectCache;

public class XslFoTransformerCache {	
	private CompiledObjectCache cache = null;
	private static XslFoTransformerCache instance = null;
	public XslFoTransformerCache(){
		this(10);
	}
	public XslFoTransformerCache(int capacity){
		cache = new CompiledObjectCache();
		cache.setCapacity(capacity);
	}
	public static XslFoTransformerCache getInstance(){
		if(instance == null){
			if(instance == null){
				instance = new XslFoTransformerCache();
			}
		}
		return instance;
	}
	
	public XslFoTransformer getTransformer(File xslFoFile) throws Exception{
		XslFoTransformer transformer = (XslFoTransformer) cache.getCompiledObject(xslFoFile);
		if(transformer == null){
			synchronized(this){
				transformer = (XslFoTransformer) cache.getCompiledObject(xslFoFile);
				if(transformer == null){
					transformer = new XslFoTransformer(xslFoFile);
					cache.addCompiledObject(xslFoFile, transformer);
				}
			}
		}
		return transformer;
	}
	
	/**
	 * Drops every cached transformer, so the next request for any stylesheet recompiles it from
	 * its file.
	 */
	public void clear(){
		cache.clear();
	}
}
