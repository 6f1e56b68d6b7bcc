/*
 * Passes objects between screens through one lazily created process-wide table: getObjectForKey
 * returns and removes the entry so it is consumed once, while getObjectForKeyKeep leaves it in
 * place.
 */
package com.velterex.ccs.data;

import java.util.Hashtable;

public class IntentParameters {
	private Hashtable<String, Object> _hash = new Hashtable<String, Object>();
	
	private IntentParameters() {
	} // end of IntentParameters()
	
	private static IntentParameters _instance = null;
	
	private static IntentParameters getInstance() {
		if(_instance == null)
			_instance = new IntentParameters();
		return _instance;
	} // end of getInstance()
	
	/**
	 * Hashtable rejects null, so a null key or object throws.
	 */
	public static void addObjectForKey(Object obj, String key) {
		getInstance()._hash.put(key, obj);
	}
	public static Object getObjectForKey(String key) {
		IntentParameters ip = getInstance();
		Object obj = ip._hash.get(key);
		ip._hash.remove(key);
		return obj;
	}
	public static Object getObjectForKeyKeep(String key) {
		IntentParameters ip = getInstance();
		return ip._hash.get(key);
	}

} // end of IntentParameters() class
