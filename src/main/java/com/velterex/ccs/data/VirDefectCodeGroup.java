/*
 * Describes a defect code group. Its mGroupID is read from the same "VirDefectGroupID" key that
 * VirDefectCode stores as mDefectGroupID.
 */
package com.velterex.ccs.data;

import com.velterex.ccs.utils.HashtableUtils;

import java.io.Serializable;
import java.util.Hashtable;

public class VirDefectCodeGroup implements Serializable{
    
    public String mGroupCode="";
    public String mGroupName="";
    public String mGroupID="";

    public VirDefectCodeGroup(){
        
    }

    /**
     * The arguments come ID first, then code and name.
     */
    public VirDefectCodeGroup(String mGroupID, String mGroupCode, String mGroupName) {
        this.mGroupCode = mGroupCode;
        this.mGroupName = mGroupName;
        this.mGroupID = mGroupID;
    }

    public VirDefectCodeGroup(Hashtable ht){
		mGroupCode=HashtableUtils.safeGetStr(ht,"GroupCode");
		mGroupName=HashtableUtils.safeGetStr(ht,"GroupName");
        mGroupID = HashtableUtils.safeGetStr(ht, "VirDefectGroupID");
    }

}
