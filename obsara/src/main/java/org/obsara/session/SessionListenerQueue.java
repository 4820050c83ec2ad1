/*
 * Forwards servlet session create and destroy events to every listener in a static registry keyed
 * by class name, so all instances of this class share one listener set. Listeners are added by
 * name through reflection or as instances; a name already registered keeps its first listener.
 */
package org.obsara.session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

// Forwards session events to registered listeners, keeping one listener per class name.
public class SessionListenerQueue implements HttpSessionListener{

	/**
	 * Shared by all instances; HashMap iteration does not follow registration order, so neither
	 * does dispatch.
	 */
	private static HashMap listeners = new HashMap();

	public static void addListener(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		if (listeners.get(className) == null){
		    // Uses the class's no-argument constructor; lookup or construction failures propagate
		    // as the declared exceptions.
		    HttpSessionListener listener = (HttpSessionListener) Class.forName(className).newInstance();
		    listeners.put(className, listener);
		}
	}

	public static void addListener(HttpSessionListener listener) throws ClassNotFoundException, InstantiationException, IllegalAccessException{
		String className = listener.getClass().getName();
		if (listeners.get(className) == null){
		    listeners.put(className, listener);
		}
	}

	public static void removeListener(String className){
		listeners.remove(className);
	}

	public static void removeListener(HttpSessionListener listener){
		// Removal goes by class name, so another registered instance of the same class is removed
		// too.
		String className = listener.getClass().getName();
		listeners.remove(className);
	}

	public void sessionCreated(javax.servlet.http.HttpSessionEvent se){
		Iterator itr = listeners.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry e = (Map.Entry) itr.next();
			HttpSessionListener listener = (HttpSessionListener)e.getValue();
			listener.sessionCreated(se);
		}
	}
	public void sessionDestroyed(javax.servlet.http.HttpSessionEvent se){
		Iterator itr = listeners.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry e = (Map.Entry) itr.next();
			HttpSessionListener listener = (HttpSessionListener)e.getValue();
			listener.sessionDestroyed(se);
		}
	}
}
