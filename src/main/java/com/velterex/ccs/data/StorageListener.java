/*
 * Callbacks for DataStorage events: inserted objects, changed objects and integer status changes.
 */
package com.velterex.ccs.data;

public interface StorageListener {	
	public void objectInserted(Object obj,DataStorage st);
	public void storageChanged(Object obj, DataStorage st);
	public void statusChanged(int newStatus);
}
