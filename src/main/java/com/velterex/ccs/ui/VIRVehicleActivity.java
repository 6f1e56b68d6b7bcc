/*
 * Edits one vehicle inspection held by VIRManager. onCreated loads it by its id time, fills the
 * form and builds a row per defect, keeping each row's views in mRows. New defects come back from
 * DefectsListActivity, and a damage report file comes back from SubmitImageActivity; both change
 * the record in memory at once. onBtnSave copies the form and the repaired boxes into the record.
 * It then either stamps and inserts a new record or flags a stored one for update, and writes the
 * local list. A stored record can also be flagged for deletion from the action button.
 */
package com.velterex.ccs.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.VIRDefect;
import com.velterex.ccs.data.VIRManager;
import com.velterex.ccs.data.VIRVehicle;
import com.velterex.ccs.data.VirDefectCode;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.ArrayList;

/**
 * One inspection, found by the "idTime" extra: its fields, its defects (picked in
 * DefectsListActivity) and its damage report (SubmitImageActivity). Save stores it in the local
 * list that CommunicationService uploads.
 */
public class VIRVehicleActivity extends MasterActivity {
    /**
     * Request codes that tell the two returning screens apart in onActivityResult.
     */
    static final int DEFECTS_RESULT = 2;
    static final int DAMAGE_RESULT = 3;

    /**
     * Stays null when the id is not found, and the screen then closes before any view is built.
     */
    VIRVehicle mVir;
    LinearLayout mDefectsLayout;
    // The rows' views stay here, not in VIRDefect.tag, because the record is serialized.
    ArrayList<DefectColumns> mRows = new ArrayList<>();

    @Override
    public void onCreated() {
        super.onCreated();

        Bundle b = getIntent().getExtras();
        if (b != null)
            mVir = VIRManager.getInstance().find(b.getLong("idTime"));
        if (mVir == null) {
            CCSLog.e("CCS", "VIRVehicleActivity onCreate: inspection not found");
            finish();
            return;
        }

        stub = (ViewStub) findViewById(R.id.virVehicleStub);
        inflated = stub.inflate();
        // A postTrip of 1 shows the post-trip title; any other value shows the pre-trip one.
        setTitleDesc(getString(mVir.postTrip == 1 ? R.string.label_post_trip_inspection : R.string.label_pre_trip_inspection));
        // A stored record can be deleted: the action button sits in the second toolbar line.
        if (isStored()) {
            makeToolbarLine(toolbarLine2, 0, 0, 0);
            btnAction.setText(R.string.label_delete);
        }

        setTextViewValue(R.id.vir_unit_type, mVir.displayTypeName(this));
        setTextValue(R.id.vir_unit_number, mVir.vehicleNum);
        setTextValue(R.id.vir_license, mVir.license);
        setTextValue(R.id.vir_province, mVir.province);
        setTextValue(R.id.vir_odometer, mVir.odometer);
        setTextValue(R.id.vir_location, mVir.location);
        setTextValue(R.id.vir_company, mVir.companyName);
        setTextValue(R.id.vir_person, mVir.personInspectingName);
        setTextValue(R.id.vir_remarks, mVir.remarks);
        showReport();

        mDefectsLayout = (LinearLayout) findViewById(R.id.vir_defects);
        for (VIRDefect d : mVir.defects)
            addDefectRow(d);
    }

    /**
     * Saved once, the record is in the local list; a record from the server is marked sent.
     */
    private boolean isStored() {
        // For example, a new record has insertActionTime 0 and is not stored; once its first save
        // sets the time, it is.
        return mVir.getViewOnly() || mVir.insertActionTime != 0;
    }

    private void showReport() {
        setTextViewValue(R.id.vir_report, TextUtils.isEmpty(mVir.localDamagedReportFile) ? "" : getString(R.string.vir_report_attached));
    }

    /**
     * A row shows the defect as DefectsListActivity does (major ones in red) with its repaired box;
     * a long press removes the defect.
     */
    private void addDefectRow(final VIRDefect d) {
        LinearLayout row = new LinearLayout(this);
        TextView label = new TextView(this);
        label.setText(d.code + " " + d.defectType + "\n" + d.defectName);
        // The type is compared with the localized major label, ignoring case.
        if (getString(R.string.label_major).equalsIgnoreCase(d.defectType))
            label.setTextColor(Color.RED);
        row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        CheckBox cbRepaired = new CheckBox(this);
        cbRepaired.setText(R.string.label_repaired);
        cbRepaired.setChecked(d.repaired == 1);
        row.addView(cbRepaired);
        mDefectsLayout.addView(row);

        // The defect is kept with its views, so save can copy the box back and removal can find
        // the row.
        final DefectColumns columns = new DefectColumns(null, row, cbRepaired, d);
        mRows.add(columns);
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UiUtils.askYesNo(thisActivity, getString(R.string.vir_msg_remove_defect), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The defect leaves the record at once, before any save; closing without
                        // saving does not bring it back.
                        mVir.defects.remove(d);
                        // A defect the server knows is sent again with the Delete action.
                        if (!TextUtils.isEmpty(d.VIRVehicleDefectID))
                            mVir.deleteDefects.add(d);
                        mRows.remove(columns);
                        mDefectsLayout.removeView(columns.rowLinear);
                    }
                });
                return true;
            }
        });
    }

    public void onBtnDefects(View v) {
        ArrayList<VirDefectCode> selected = new ArrayList<>();
        for (VIRDefect d : mVir.defects)
            selected.add(new VirDefectCode(d.VIRDefectID == null ? "" : d.VIRDefectID, "", d.code, d.defectName, d.defectType));
        Intent intent = new Intent(thisActivity, DefectsListActivity.class);
        intent.putExtra("defectlist", selected);
        intent.putExtra("fr", mVir.DBId == 1);
        startActivityForResult(intent, DEFECTS_RESULT);
    }

    public void onBtnDamage(View v) {
        Intent intent = new Intent(thisActivity, SubmitImageActivity.class);
        intent.putExtra("virid", mVir.VIRVehicleID);
        intent.putExtra("unitnumber", getTextValue(R.id.vir_unit_number));
        intent.putExtra("unitlicense", getTextValue(R.id.vir_license));
        intent.putExtra("askdialog", false);
        startActivityForResult(intent, DAMAGE_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first for every result, including cancelled ones.
        super.onActivityResult(requestCode, resultCode, data);
        // SubmitImageActivity also answers RESULT_OK without data when there is no damage.
        if (resultCode != RESULT_OK || data == null)
            return;

        if (requestCode == DEFECTS_RESULT) {
            // Every returned code is appended as a new defect and row; the list is not compared
            // with the defects already present.
            ArrayList<VirDefectCode> codes = (ArrayList<VirDefectCode>) data.getSerializableExtra("resultDefect");
            for (VirDefectCode code : codes) {
                VIRDefect d = new VIRDefect();
                d.code = code.mDefectCode;
                d.defectType = code.mDefectType;
                d.defectName = code.mDefectName;
                d.VIRDefectID = code.mDefectID;
                // The new defect is tied to this inspection's id and starts with the repaired box
                // clear.
                d.VIRVehicleID = mVir.VIRVehicleID;
                mVir.defects.add(d);
                addDefectRow(d);
            }
        } else if (requestCode == DAMAGE_RESULT) {
            mVir.localDamagedReportFile = data.getStringExtra("localDamagedReportFile");
            // The report is flagged to be sent, and its label switches to attached.
            mVir.sendReport = true;
            showReport();
        }
    }

    /**
     * A new record is stamped and added to the local list; a stored one is marked for update.
     */
    @Override
    public void onBtnSave() {
        // An empty or blank unit number stops the save with an alert and leaves the record
        // unchanged.
        if (TextUtils.isEmpty(getTextValue(R.id.vir_unit_number).trim())) {
            UiUtils.showAlertSync(this, getString(R.string.msg_previous_unit_number));
            return;
        }
        mVir.vehicleNum = getTextValue(R.id.vir_unit_number).trim();
        mVir.license = getTextValue(R.id.vir_license);
        mVir.province = getTextValue(R.id.vir_province);
        mVir.odometer = getTextValue(R.id.vir_odometer);
        mVir.location = getTextValue(R.id.vir_location);
        mVir.companyName = getTextValue(R.id.vir_company);
        mVir.personInspectingName = getTextValue(R.id.vir_person);
        mVir.remarks = getTextValue(R.id.vir_remarks);
        for (DefectColumns c : mRows)
            c.defect.repaired = c.cbRepaired.isChecked() ? 1 : 0;
        mVir.isDefects = mVir.defects.size() > 0;
        mVir.signed = 1;
        // Driver, trip and timesheet ids are filled only when missing, so a stored record keeps
        // its own.
        if (mVir.driverNumber == null)
            mVir.driverNumber = Configuration.getInstance().getDriverNum();
        if (mVir.tripID == null)
            mVir.tripID = Integer.toString(TripManager.getInstance().getTripID());
        if (mVir.timesheetID == null)
            mVir.timesheetID = Configuration.getInstance().TimeSheetID;

        // One timestamp serves every stamp, so for a new record finishTime, VIRDate, VIRLocalID
        // and insertActionTime are all equal. finishTime therefore decides the day that isToday
        // sees.
        long now = DateUtilsEx.getUTCTime();
        // isStored is read before any stamping, because setting insertActionTime first would turn
        // this very save into an update.
        if (isStored()) {
            mVir.sendUpdate = true;
            mVir.updateActionTime = now;
        } else {
            mVir.finishTime = now;
            mVir.VIRDate = now;
            mVir.VIRLocalID = now;
            mVir.insertActionTime = now;
            mVir.sendInsert = true;
            VIRManager.getInstance().insertLocalVir(mVir);
        }
        // Written in both branches, so edits to a stored record are kept as well.
        VIRManager.getInstance().saveVirToLocal();
        setResult(RESULT_OK);
        finish();
    }

    public void onBtnActionClicked(View v) {
        UiUtils.askYesNo(thisActivity, getString(R.string.vir_msg_delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The record stays in the local list, flagged with sendDelete and the time of the
                // request.
                mVir.sendDelete = true;
                mVir.deleteActionTime = DateUtilsEx.getUTCTime();
                VIRManager.getInstance().saveVirToLocal();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
