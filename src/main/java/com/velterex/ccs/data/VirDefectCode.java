/*
 * Describes one defect code that can be picked, with the ID of the group it belongs to. It is
 * built either from explicit values or from a server Hashtable. The server path reads absent keys
 * through HashtableUtils.safeGetStr and replaces the raw type with a localized major or minor
 * label.
 */
package com.velterex.ccs.data;

import android.content.Context;

import com.velterex.ccs.R;
import com.velterex.ccs.utils.HashtableUtils;

import java.io.Serializable;
import java.util.Hashtable;

public class VirDefectCode implements Serializable{
    
    public String mDefectCode="";
    public String mDefectName="";
    public String mDefectType="";
    public String mDefectID="";
    public String mDefectGroupID="";
    public VirDefectCode(){

    }

    /**
     * The arguments come ID first, then group ID, then code, name and type, which is not the order
     * the fields are declared in.
     */
    public VirDefectCode(String mDefectID, String mDefectGroupID, String mDefectCode, String mDefectName, String mDefectType) {
        this.mDefectCode = mDefectCode;
        this.mDefectName = mDefectName;
        this.mDefectType = mDefectType;
        this.mDefectID = mDefectID;
        this.mDefectGroupID = mDefectGroupID;
    }

    public VirDefectCode(Hashtable ht, Context context){
		mDefectCode=HashtableUtils.safeGetStr(ht,"DefectCode");
		mDefectName=HashtableUtils.safeGetStr(ht,"DefectName");
		mDefectType=HashtableUtils.safeGetStr(ht,"DefectType");
        // Only a type starting with uppercase "M" becomes the major label. Anything else,
        // including an empty type, becomes minor.
        if (mDefectType.startsWith("M"))
            mDefectType = context.getString(R.string.label_major);
        else
            mDefectType = context.getString(R.string.label_minor);
        mDefectID = HashtableUtils.safeGetStr(ht, "VirDefectID");
        mDefectGroupID = HashtableUtils.safeGetStr(ht, "VirDefectGroupID");
    }
}
