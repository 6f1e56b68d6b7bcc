/*
 * Keeps records in the public Vector v, flags edits in isChanged, and tells registered
 * StorageListeners about insertions and explicit change notifications. Removals, updates and clean
 * change the Vector without notifying anyone. Static helpers serialise objects into the app's
 * private files or files at an absolute path, and read them back. Reads from absolute paths go
 * through ExtFileInputStream, so only the listed classes can be deserialised. load and save are
 * empty here for subclasses to override.
 */
package com.velterex.ccs.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import com.velterex.ccs.data.objects.DamageItem;
import com.velterex.ccs.data.objects.DamageReason;
import com.velterex.ccs.data.objects.DamageReasonLocal;
import com.velterex.ccs.data.objects.DeliverReasonCodeLocal;
import com.velterex.ccs.data.objects.PODLocal;
import com.velterex.ccs.data.objects.ScannedBarcodeLocal;
import com.velterex.ccs.data.objects.ScannedItem;
import com.velterex.ccs.data.objects.StopDeliveryLocal;

//Base class for storages of data records, notifying registered listeners of changes.
//Also provides helpers to serialize objects to and from files.
public abstract class DataStorage implements Serializable
{
	protected abstract String getStorageName();

	/**
	 * Record list shared by all operations; indexes passed to get, remove, insertAt and update
	 * follow Vector bounds rules and throw when out of range.
	 */
	public Vector v;
	protected Vector _listeners;
	/**
	 * Set by clean, insert, insertAt and both removes but not by update. Nothing in this class
	 * resets it to false after construction.
	 */
	protected boolean isChanged;
	
	public void clean()
	{
		// Clears every record without calling any listener.
		isChanged = true;
		v.removeAllElements();				
	}
	
	
	public static boolean saveObject(Context context, String fileName, Object data)
    {
         boolean saveOK = true;
         FileOutputStream fos = null;
         ObjectOutputStream out = null;
         try
         {
                 // MODE_PRIVATE replaces any existing file of that name. Any IOException makes the
                 // method return false.
                 fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                 out = new ObjectOutputStream(fos);
                 out.writeObject(data);
                 out.close();
         }
         catch (IOException e)
         {
        	 e.printStackTrace();
                 saveOK = false;
         }
         return saveOK;
    }
	
	public static boolean saveObjectToExtFile(String fileName, Object data)
	{
		boolean saveOK = true;
		File file = null;
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try
		{
			 // Writes to an absolute path, creating or truncating the file. Both catch branches
			 // print the error and return false.
			 file = new File(fileName);
			 fos = new FileOutputStream(file);
			 out = new ObjectOutputStream(fos);
			 out.writeObject(data);
			 out.close();
		}
		catch (FileNotFoundException e)
		{
			 e.printStackTrace();
			 saveOK = false;
		}
		catch (IOException e)
		{
			 e.printStackTrace();
			 saveOK = false;
		}
	 
		return saveOK;
	}
	
	// Reads the app's files on external storage. Another app can replace those files, so only the
	// classes they hold are read from them. (A nested class, so DataStorage's serialVersionUID and
	// with it the files already saved stay as they were.)
	static class ExtFileInputStream extends ObjectInputStream
	{
		/**
		 * Exact binary class names accepted, including the Object array form
		 * "[Ljava.lang.Object;". A serialised class missing from this set makes reading fail.
		 */
		static final Set<String> CLASSES = new HashSet<String>(Arrays.asList(
				"java.util.Vector", "java.util.ArrayList", "java.util.Hashtable", "[Ljava.lang.Object;",
				DataStorage.class.getName(), DefectManager.class.getName(),
				DefectManager.DefectListSort.class.getName(), DefectManager.DefectServerListSort.class.getName(),
				VirDefectCodeGroup.class.getName(), VirDefectCode.class.getName(), VirListLocal.class.getName(),
				VIRVehicle.class.getName(), VIRDefect.class.getName(), VirServerSendingData.class.getName(),
				LocalImageData.class.getName(), NewsLocal.class.getName(), NewsInfo.class.getName(),
				ScannedDocumentLocal.class.getName(), DocumentInfo.class.getName(),
				DeliverReasonCodeListLocal.class.getName(), DeliverReasonCodeLocal.class.getName(),
				DamageItem.class.getName(), DamageReasonLocal.class.getName(), DamageReason.class.getName(),
				PODLocal.class.getName(), ScannedBarcodeLocal.class.getName(), ScannedItem.class.getName(),
				StopDeliveryLocal.class.getName()));

		ExtFileInputStream(InputStream in) throws IOException
		{
			super(in);
		}

		/**
		 * Each class descriptor in the stream is checked before it is resolved. An unlisted name
		 * throws InvalidClassException, which getObjectFromExtFile catches as an IOException.
		 */
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			if (!CLASSES.contains(desc.getName()))
				throw new InvalidClassException(desc.getName(), "not a class of the app's files");
			return super.resolveClass(desc);
		}
	}

	/**
	 * Returns null on every failure: missing file, a rejected or unknown class, or a corrupt or
	 * truncated stream.
	 */
	public static Object getObjectFromExtFile(String fileName)
	{
		File file = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try
		{
			 file = new File(fileName);
			 fis = new FileInputStream(file);
			 ois = new ExtFileInputStream(fis);
			 Object data = ois.readObject();
			 ois.close();
			 return data;
		}
		catch (FileNotFoundException e)
		{
			 e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			 e.printStackTrace();
		}
		catch (OptionalDataException e)
		{
			 e.printStackTrace();
		}
		catch (StreamCorruptedException e)
		{
			 e.printStackTrace();
		}
		catch (IOException e)
		{
			 e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads from the app's private files with a plain ObjectInputStream, which applies no class
	 * list.
	 */
	public static Object getObject(Context context, String fileName)
    {
         FileInputStream fis = null;
         ObjectInputStream ois = null;
         try
         {
                 fis = context.openFileInput(fileName);
                 ois = new ObjectInputStream(fis);
                 Object data = ois.readObject();
                 ois.close();
                 
                 // Every non-null reference is an instance of Object, so this check filters only
                 // null.
                 if ((data == null) || (!(data instanceof Object)))
                         return null;                  
                 return data;
         }
         catch (IOException e)
         {
        	 e.printStackTrace();
         }
         catch (ClassNotFoundException e)
         {
        	 e.printStackTrace();
         }
         return null;
    }
	
	public static Object getObject(Context context, InputStream stream)
    {
         ObjectInputStream ois = null;
         try
         {
                 // Closing ois also closes the caller's stream, so it cannot be reused after this
                 // call.
                 ois = new ObjectInputStream(stream);
                 Object data = ois.readObject();
                 ois.close();
                 
                 if ((data == null) || (!(data instanceof Object)))
                         return null;                  
                 return data;
         }
         catch (IOException e)
         {
        	 e.printStackTrace();
         }
         catch (ClassNotFoundException e)
         {
        	 e.printStackTrace();
         }
         return null;
    }
	public DataStorage()
	{
		v = new Vector();
		_listeners = new Vector();
		isChanged = false;		
	}
	
	public void load()
	{
	}
	public Object get(int index)
	{
		return v.elementAt(index);
	}
	
	public void insert(Object item)
	{
		isChanged = true;
		v.addElement(item);
		
		// Listeners run synchronously after the element is added, so they already see it in v.
		callInsertListeners(item);
	}
	
	public void insertAt(Object item, int index)
	{
		isChanged = true;
		v.insertElementAt(item, index);
		
		callInsertListeners(item);
	}
	
	public void callInsertListeners(Object item)
	{
		Enumeration enu = _listeners.elements();
		// Listeners run in registration order.
		while(enu.hasMoreElements())
		{
			StorageListener sl = (StorageListener)enu.nextElement();
			sl.objectInserted(item, this);
		}
	}
	
	/**
	 * Never called by this class's own mutators; callers invoke it after changes they want
	 * reported.
	 */
	public void notifyStorageChanged(Object item)
	{
		Enumeration enu = _listeners.elements();
		while(enu.hasMoreElements())
		{
			StorageListener sl = (StorageListener)enu.nextElement();
			sl.storageChanged(item, this);
		}
	}
	
	public void remove(int index)
	{
		isChanged = true;
		v.removeElementAt(index);		
	}
	public void remove(Object d)
	{
		isChanged = true;
		v.removeElement(d);
	}

	/**
	 * Replaces the element in place without setting isChanged or notifying listeners.
	 */
	public void update(Object item, int index)
	{
		v.setElementAt(item, index);
	}

	public int getCount()
	{
		return v.size();
	}
	
	public boolean getChanged()
	{
		return isChanged;		
	}


	public void addListener(StorageListener list)
	{
		// Duplicate checks use equals through indexOf, so the same listener is registered at most
		// once.
		if(_listeners.indexOf(list) < 0)
			_listeners.addElement(list);
	}
	
	public void removeListener(StorageListener list)
	{
		_listeners.removeElement(list);
	}
	
	public void removeAllListeners(StorageListener list)
	{
		// The argument is ignored; every listener is removed.
		_listeners.clear();
	}

	public void save()
	{
	}
}
