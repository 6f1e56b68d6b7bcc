/*
 * Tracks which inspection report actions have already reached the server, using a list stored in a
 * fixed file under external storage. The static lookups scan a VirListLocal of
 * VirServerSendingData entries. Each entry is matched to a VIRVehicle by VIRLocalID, by action
 * type (0 insert, 1 update, 2 delete, 3 report), and by the vehicle's pending action time or
 * report file name. cleanServerData drops entries whose vehicle is gone and that are more than 48
 * hours old. The list is written with saveServerVirToLocal and reloaded with readVirFromLocal. The
 * singleton itself only supplies the storage name and key to DataStorage.
 */
package com.velterex.ccs.data;

import android.os.Environment;
import android.text.TextUtils;

import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.FileUtils;

import java.io.File;
import java.util.Vector;

public class VIRServerManager extends DataStorage {

    static VIRServerManager _instance = null;

    private VIRServerManager() {
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static VIRServerManager getInstance() {
        if (_instance == null)
            _instance = new VIRServerManager();
        return _instance;
    }

    @Override
    protected String getStorageName() {
        return "virserver";
    }

    protected long getStorageKey() {
        return 0;
    }

    /**
     * Returns the sentLocal flag of the first insert entry (actionType 0) for this vehicle whose
     * actionTime equals insertActionTime. It returns false when the vehicle has no pending insert.
     * Because the times must match, giving the vehicle a new insertActionTime makes it count as
     * unsent even if an older insert was sent.
     */
    public static boolean isInsertSentVIR(VIRVehicle vir, VirListLocal serverData) {
        for (int i = 0; i < serverData.mLocalVirList.size(); i++) {
            VirServerSendingData data = (VirServerSendingData) serverData.mLocalVirList.get(i);
            if (data.mVIRDateTime == vir.VIRLocalID && data.actionType == 0 && vir.sendInsert && data.actionTime == vir.insertActionTime) {
                return data.sentLocal;
            }
        }
        return false;
    }

    /**
     * Works the same way as the insert check, using actionType 1 and updateActionTime, and it
     * applies only while sendUpdate is set.
     */
    public static boolean isUpdateSentVIR(VIRVehicle vir, VirListLocal serverData) {
        for (int i = 0; i < serverData.mLocalVirList.size(); i++) {
            VirServerSendingData data = (VirServerSendingData) serverData.mLocalVirList.get(i);
            if (data.mVIRDateTime == vir.VIRLocalID && data.actionType == 1 && vir.sendUpdate && data.actionTime == vir.updateActionTime) {
                return data.sentLocal;
            }
        }
        return false;
    }

    /**
     * Works the same way as the insert check, using actionType 2 and deleteActionTime, and it
     * applies only while sendDelete is set.
     */
    public static boolean isDeleteSentVIR(VIRVehicle vir, VirListLocal serverData) {
        for (int i = 0; i < serverData.mLocalVirList.size(); i++) {
            VirServerSendingData data = (VirServerSendingData) serverData.mLocalVirList.get(i);
            if (data.mVIRDateTime == vir.VIRLocalID && data.actionType == 2 && vir.sendDelete && data.actionTime == vir.deleteActionTime) {
                return data.sentLocal;
            }
        }
        return false;
    }

    /**
     * Reports have no action time, so they match on the image file name, ignoring case. Attaching
     * a different report file to the same vehicle therefore makes the report count as unsent.
     */
    public static boolean isReportSentVIR(VIRVehicle vir, VirListLocal serverData) {
        for (int i = 0; i < serverData.mLocalVirList.size(); i++) {
            VirServerSendingData data = (VirServerSendingData) serverData.mLocalVirList.get(i);
            if (data.mVIRDateTime == vir.VIRLocalID && data.actionType == 3 && vir.sendReport &&
                    data.imageFileName.compareToIgnoreCase(vir.localDamagedReportFile) == 0) {
                return data.sentLocal;
            }
        }
        return false;
    }

    /**
     * Returns true only when at least one entry was removed. Any exception is printed and reported
     * as false. Example: an entry 50 hours old with no vehicle of the same VIRLocalID is removed,
     * while an entry 50 hours old whose vehicle still exists is kept.
     */
    public static boolean cleanServerData(VirListLocal virData, VirListLocal serverData) {
        try {
            boolean cleaned = false;
            // Removals are gathered first and applied after the scan, so the index loop never
            // skips entries when the list shrinks under it.
            Vector<VirServerSendingData> delItems = new Vector<VirServerSendingData>();
            for (int i = 0; i < serverData.mLocalVirList.size(); i++) {
                VirServerSendingData data = (VirServerSendingData) serverData.mLocalVirList.get(i);
                boolean bValid = false;
                for (int m = 0; m < virData.mLocalVirList.size(); m++) {
                    VIRVehicle vir = (VIRVehicle) virData.mLocalVirList.get(m);
                    if (data.mVIRDateTime == vir.VIRLocalID) {
                        bValid = true;
                        break;
                    }
                }
                if (!bValid) {
                    // mVIRDateTime doubles as the entry's timestamp here. Orphaned entries younger
                    // than 48 hours survive, so a vehicle reloaded within that window keeps its
                    // sent state.
                    if ((DateUtilsEx.getUTCTime() - data.mVIRDateTime) > (48 * DateUtilsEx.HOUR)) {
                        delItems.add(data);
                    }
                }
            }

            if (delItems.size() > 0){
                cleaned = true;
                for (VirServerSendingData data : delItems) {
                    serverData.mLocalVirList.remove(data);
                }
            }

            return cleaned;
        } catch (Exception err) {
            err.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the first non-empty server VIRVehicleID recorded for this vehicle under any action
     * type, or an empty string when none has been stored yet.
     */
    public static String lookVIRID(VIRVehicle vir, VirListLocal serverData) {
        for (int i = 0; i < serverData.mLocalVirList.size(); i++) {
            VirServerSendingData data = (VirServerSendingData) serverData.mLocalVirList.get(i);
            if (data.mVIRDateTime == vir.VIRLocalID && !TextUtils.isEmpty(data.VIRVehicleID)) {
                return data.VIRVehicleID;
            }
        }
        return "";
    }

    /**
     * Only report entries (type 3) for the vehicle's current report file count. The result is an
     * empty string when the vehicle has no report file or the matching entry has no image ID yet.
     */
    public static String lookImageID(VIRVehicle vir, VirListLocal serverData) {
        for (int i = 0; i < serverData.mLocalVirList.size(); i++) {
            VirServerSendingData data = (VirServerSendingData) serverData.mLocalVirList.get(i);
            if (!TextUtils.isEmpty(vir.localDamagedReportFile) && data.actionType == 3 && data.mVIRDateTime == vir.VIRLocalID &&
                    data.imageFileName.compareToIgnoreCase(vir.localDamagedReportFile) == 0 &&
                    !TextUtils.isEmpty(data.mImageID)) {
                return data.mImageID;
            }
        }

        return "";
    }

    /**
     * The folder is created before writing so the save has somewhere to go. The same folder and
     * file name are rebuilt in the read, availability and delete methods, so they must all change
     * together.
     */
    public static void saveServerVirToLocal(VirListLocal virList) {
        String saveFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator +
                "VIR" + File.separator;
        FileUtils.createDirectory(saveFolderName);
        String listFileName = saveFolderName + "virCommunicationlist.obj";

        saveObjectToExtFile(listFileName, virList);
    }

    public static VirListLocal readVirFromLocal() {
        try {
            String saveFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator +
                    "VIR" + File.separator;
            String listFileName = saveFolderName + "virCommunicationlist.obj";
            Object readData = getObjectFromExtFile(listFileName);
            // A null result deletes the list file, so isVirServerLocalListAvailable then reports
            // no list. A failed cast or read error is only logged, and the method still returns
            // null.
            if (readData != null) {
                return (VirListLocal) readData;
            } else {
                deleteLocalVirList();
                CCSLog.d("CCS", "readVirFromLocal read data is null");
            }
        } catch (Exception err) {
            CCSLog.d("CCS", "readVirFromLocal exception:" + err.toString());
            err.printStackTrace();
        }
        return null;
    }

    public static boolean isVirServerLocalListAvailable() {
        String saveFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator +
                "VIR" + File.separator;
        String listFileName = saveFolderName + "virCommunicationlist.obj";
        return FileUtils.isFileExisted(listFileName);
    }

    public static boolean isDamageReportFileAvailable(String fileName) {
        String saveFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator +
                "VIR" + File.separator;
        // Damage report files are looked up in the same folder as the list file, with fileName
        // appended exactly as given.
        return FileUtils.isFileExisted(saveFolderName + fileName);
    }


    public static void deleteLocalVirList() {
        String saveFolderName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator +
                "VIR" + File.separator;
        String listFileName = saveFolderName + "virCommunicationlist.obj";
        FileUtils.deleteFile(listFileName);
    }

    @Override
    public void clean() {
        super.clean();
    }
}
