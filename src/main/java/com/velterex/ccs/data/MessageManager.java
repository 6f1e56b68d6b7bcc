/*
 * Keeps the latest text messages, newest first, in a singleton DataStorage and tracks whether any
 * arrived since they were last read. doRead starts an HTTP request for "getmessages" whose
 * listener notifies storage observers once the reply is parsed.
 */
package com.velterex.ccs.data;

import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;

public class MessageManager extends DataStorage {
	static MessageManager _instance = null;
	
	public static MessageManager getInstance() {
		if(_instance == null)
			_instance = new MessageManager();
		return _instance;
	}
	
	boolean isNew = false;
	
	public boolean hasNew() {
		return isNew;
	} // end of hasNew()
	
	public void addMessage(String msg) {
		// Once five messages are held, the oldest at the end is dropped before the new one goes to
		// the front, keeping the count at five.
		if(v.size() == 5) v.remove(v.size()-1);
		v.insertElementAt(msg, 0);
		callInsertListeners(msg);
		isNew = true;
	} // end of addMessage
	
	/**
	 * Joins messages with a blank line, e.g. "b\n\na" when b is newest; reading clears the new
	 * flag and notifies observers.
	 */
	public String readAsString() {
		String result = "";
		for(int i=0; i<this.getCount(); i++) {
			if(!result.isEmpty())
				result += "\n\n";
			String value = (String)(this.get(i));
			result += value;
		} // end of for
		isNew = false;
		this.notifyStorageChanged(null);
		return result;
	} // end of readAsString()
	
	HttpThread httpThread = null;
	public void doRead() {
		httpThread = HttpThread.newInstance();
		httpThread.setListener(new LocalNetDataListener());
		new NetCommand(httpThread).sendCommand("getmessages");
	} // end of doRead()
	
	@Override
	protected String getStorageName() {
		return "messages";
	}
	
	class LocalNetDataListener implements HttpThreadListener {

		@Override
		public void connecting(String host) {}
		@Override
		public void connected(String host, int port, String sessionId) {}
		@Override
		public void disconnected(String cause) {}
		@Override
		public void error(String error) {}
		@Override
		public void terminated() {
			httpThread = null;
		} // end of terminated()
		
		@Override
		public void parsed() {
			CCSLog.d("CCS", "Parsed new messages");
			notifyStorageChanged(null);
		} // end of parsed()
		
	} // end of LocalNetDataListener class

} // end of MessageManager class
