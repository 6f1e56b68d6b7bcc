/*
 * Keeps one shared set of defect codes and their groups in two forms: raw lists filled by
 * insertDefectGroup and insertDefect, and a sorted view that the expandable-list queries read.
 * sortDefects rebuilds the sorted view from the raw lists, keeping only codes that match the
 * current search word. The sorted view can also be replaced wholesale from a serialized file on
 * external storage or from a bundled raw resource, and saveDefectList writes it back. The isfr
 * flag picks the file or resource variant. Until a sort or a read has filled the sorted view, the
 * position-based getters see empty lists.
 */
package com.velterex.ccs.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.velterex.ccs.R;
import com.velterex.ccs.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class DefectManager extends DataStorage
{
	
    /**
     * Sorted view: defectGroupList gives the display order and positions, and defectCollection
     * maps each of those groups to its code list. This whole object is what gets serialized and
     * restored.
     */
    public class DefectListSort implements Serializable
    {
        private static final long serialVersionUID = 1113799434508676095L;
        private Vector<VirDefectCodeGroup> defectGroupList = new Vector<VirDefectCodeGroup>();
        private Hashtable<VirDefectCodeGroup, List<VirDefectCode>> defectCollection = new Hashtable<VirDefectCodeGroup, List<VirDefectCode>>();
    }
	
    /**
     * Unfiltered input lists, filled only by the insert methods and never written to disk by this
     * class.
     */
    public class DefectServerListSort implements Serializable
    {
        private Vector<VirDefectCode> defectListServer = new Vector<VirDefectCode>();
        private Vector<VirDefectCodeGroup> defectGroupListServer = new Vector<VirDefectCodeGroup>();
    }    

	public Vector<VirDefectCode> defectList = new Vector<VirDefectCode>();
	/**
	 * An empty word means no filtering; it only takes effect on the next sortDefects call.
	 */
	private String mSearchWord = "";	
	public DefectListSort mDefectList = new DefectListSort();
	public DefectServerListSort mDefectServerList = new DefectServerListSort();
	/**
	 * Created lazily on the first getInstance call and shared by every caller afterwards.
	 */
	static DefectManager _instance;

	private DefectManager()
	{		
	}
	
	public static DefectManager getInstance()
	{
		if (_instance == null)
		{
			_instance = new DefectManager();						
		}
		
		return _instance;
	}
	
	/**
	 * The path is the external storage root plus radius/schedule/, and the directory is created
	 * before writing. readDefectList and isServerSchduleValid build the same path, so the file
	 * names must stay in step.
	 */
	public void saveDefectList(Context context, boolean isfr)
	{
		String FILENAME = "";
		if (isfr)
		{
			FILENAME = "schedulelist_fr.obj";
		}
		else
		{
			FILENAME = "schedulelist.obj";
		}
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ "radius" + File.separator + "schedule" + File.separator;
		
		FileUtils.createDirectory(filePath);
		filePath = filePath + FILENAME;
		this.saveObjectToExtFile(filePath, mDefectList);
	}
		
	/**
	 * When the file yields null, the current sorted view is kept. Any exception is printed and
	 * swallowed, which also leaves the previous view in place.
	 */
	public void readDefectList(Context context, boolean isfr) 
	{
		try 
		{
			String FILENAME = "";
			if (isfr)
			{
				FILENAME = "schedulelist_fr.obj";
			}
			else
			{
				FILENAME = "schedulelist.obj";
			}
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
						+ "radius" + File.separator + "schedule" + File.separator;
			filePath = filePath + FILENAME;		
			Object object = this.getObjectFromExtFile(filePath);
			if (object != null)
			{				
				mDefectList = (DefectListSort) object;								
			}					
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
	}
	
    /**
     * Replaces the sorted view from the bundled raw resource. A null result leaves the existing
     * view unchanged, and exceptions are not caught here.
     */
    public void readBuildInDefectList(Context context, boolean isfr)
    {		
    	Resources resource = context.getResources();
    	Object object = null;
    	
    	if (isfr)
    	{
    		object = this.getObject(context, resource.openRawResource(R.raw.scheduledefectlist_fr));
    	}
    	else
    	{
    		object = this.getObject(context, resource.openRawResource(R.raw.scheduledefectlist));
    	}
		if (object != null)
		{				
			mDefectList = (DefectListSort) object;								
		}					
    }

	/**
	 * Only checks that the saved file exists; it does not check whether the file deserializes.
	 */
	public boolean isServerSchduleValid(Context context, boolean isfr)
	{
		String FILENAME = "";
		if (isfr)
		{
			FILENAME = "schedulelist_fr.obj";
		}
		else
		{
			FILENAME = "schedulelist.obj";
		}
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ "radius" + File.separator + "schedule" + File.separator;
		filePath = filePath + FILENAME;		
		return FileUtils.isFileExisted(filePath);		
	}
	
	/**
	 * Opens the matching raw resource just to prove it is present, then closes it. An IOException
	 * on close counts as invalid.
	 */
	public boolean isBuildinSchduleValid(Context context, boolean isfr)
	{
		try
		{
			Resources resource = context.getResources();
			InputStream in = null;
			if (isfr)
			{
				in = resource.openRawResource(R.raw.scheduledefectlist_fr);
			}
			else
			{
				in = resource.openRawResource(R.raw.scheduledefectlist);
			}
			if (in == null)
			{
				return false;
			}	
			else
			{
				in.close();
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
		
	protected long getStorageKey()
	{
		return 0;
	}
	
	@Override
	protected String getStorageName()
	{
		return "Defect";
	}
	
	/**
	 * Empties the flat list, the sorted group order and both raw lists after the base class
	 * cleanup.
	 */
	@Override
    public void clean()
    {
		super.clean();
		defectList.removeAllElements();
		mDefectList.defectGroupList.removeAllElements();
		mDefectServerList.defectListServer.removeAllElements();
		mDefectServerList.defectGroupListServer.removeAllElements();
    }
	
	public void setSearchWord(String searchWord)
	{
		mSearchWord = searchWord;
	}
	
	public void insertDefectGroup(VirDefectCodeGroup group)
	{
		mDefectServerList.defectGroupListServer.addElement(group);
	}
	
	public void insertDefect(VirDefectCode code)
	{
		mDefectServerList.defectListServer.addElement(code);
	}
	
	/**
	 * Looks up the code list for the group at this position. The position must be below
	 * getGroupCount, or elementAt throws.
	 */
	public int getDefectCount(int groupPosition) 
	{
		List<VirDefectCode> subDefects = mDefectList.defectCollection.get(getGroup(groupPosition));
		return subDefects.size();
	}
	
	public int getGroupCount()
	{
		return mDefectList.defectGroupList.size();
	}

	public int getServerGroupCount()
	{
		return mDefectServerList.defectGroupListServer.size();
	}

	public Object getGroup(int groupPosition) 
	{
		return mDefectList.defectGroupList.elementAt(groupPosition);
	}
	
	/**
	 * Returns null when the group has no code list. A childPosition outside that list still
	 * throws.
	 */
	public Object getCode(int groupPosition, int childPosition)
	{
		if (getGroup(groupPosition) == null || mDefectList.defectCollection.get(getGroup(groupPosition)) == null)
		{
			return null;
		}

		return mDefectList.defectCollection.get(getGroup(groupPosition)).get(childPosition);
	}
	
	/**
	 * Leaves the old view untouched if either raw list is empty. Otherwise it clears and rebuilds
	 * the view, scanning every code for every group.
	 */
	public void sortDefects()
	{
		if (mDefectServerList.defectListServer.size() == 0 || mDefectServerList.defectGroupListServer.size() ==0 )
		{
			return;
		}
		
		mDefectList.defectCollection.clear();
		mDefectList.defectGroupList.clear();
					
		for (int i = 0;i < mDefectServerList.defectGroupListServer.size();i++)
		{
			List<VirDefectCode> codelist =  new ArrayList<VirDefectCode>();
			VirDefectCodeGroup group = mDefectServerList.defectGroupListServer.elementAt(i);	
			VirDefectCode defectCode = null;
			for (int j = 0;j < mDefectServerList.defectListServer.size();j++)
			{

				defectCode = mDefectServerList.defectListServer.elementAt(j);
				// Group IDs are matched case-insensitively, so "a1" and "A1" belong together.
				if (group.mGroupID.equalsIgnoreCase(defectCode.mDefectGroupID))
				{
					if (mSearchWord.length() == 0)
					{
						codelist.add(defectCode);
					}
					else
					{
						String searchLabel;
						boolean retBool;
						// The search matches any substring of "code type name" with case ignored.
						// For example, the word "crack" matches a code whose name is "Hairline
						// Crack".
						searchLabel = defectCode.mDefectCode + " " + defectCode.mDefectType + " " + defectCode.mDefectName;
						retBool = searchLabel.toLowerCase().indexOf(mSearchWord.toLowerCase()) >= 0;
						if (retBool)
						{
							codelist.add(defectCode);	
						}
					}
				}			
			}
			
			// Groups with no matching codes are left out, so group positions shift whenever the
			// search word changes.
			if (codelist.size() > 0)
			{
				mDefectList.defectGroupList.add(group);
				mDefectList.defectCollection.put(group, codelist);
			}
		}
	}
	
}
