/*
 * Records one action sent for an inspection report. It is tied to its vehicle when mVIRDateTime
 * equals that vehicle's VIRLocalID, and sentLocal holds whether the action went out.
 */
package com.velterex.ccs.data;

import java.io.Serializable;

public class VirServerSendingData implements Serializable {

    public long mVIRDateTime = 0;
    /**
     * Compared against the vehicle's insert, update or delete action time. Report entries (type 3)
     * match on imageFileName instead.
     */
    public long actionTime = 0;
    public int actionType; //insert, update, delete, report
    public String imageFileName = "";
    public String VIRVehicleID = "";
    public String mReportID = "";
    public String mImageID = "";
    public boolean sentLocal = false;
}
