/*
 * Lets the user choose a location, either through the LocationListFragment shown first or through
 * a manual or customer-search fragment swapped into the same container, and then hands the result
 * to the next activity. onCreate reads four boolean intent extras that onSelected uses to pick the
 * target activity. The button handlers replace the fragment in frgmCont, and onBtnNext packs the
 * manual form fields into a Bundle passed through onSelected.
 */
package com.velterex.ccs.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.objects.LocationAddress;

public class LookupLocationActivity extends BaseActivity {
    LocationListFragment fragList;
    ManualLookupLocation fragManual;
    SearchCustomerFragment FragSearch;

    FragmentTransaction fTrans;
    /**
     * These stay false when the intent has no extras, which sends onSelected to AdHocActivity.
     */
    boolean isFueling = false,
            isDropHook = false,
            isSwitchTractor = false,
            isAddHoc = false;

    @Override
    public void onCreate(Bundle b) {
        // When there is no Configuration instance, only the base onCreate runs: no layout is set
        // and the fragments stay null.
        if (Configuration.getInstance() != null) {
            super.onCreate(b);
            setContentView(R.layout.lookuplocation);
            fragList = new LocationListFragment();
            fragManual = new ManualLookupLocation();
            FragSearch = new SearchCustomerFragment();
            if (getIntent().getExtras() != null) {
                isFueling = getIntent().getExtras().getBoolean("isFueling", false);
                isDropHook = getIntent().getExtras().getBoolean("isDropHook", false);
                isSwitchTractor = getIntent().getExtras().getBoolean("isSwitchTractor", false);
                isAddHoc = getIntent().getExtras().getBoolean("isAddHoc", false);
            }
            // On recreation the fragment manager restores the list it already holds.
            if (b == null) {
                FragmentManager fmManager = getFragmentManager();
                fTrans = fmManager.beginTransaction();
                fTrans.add(R.id.frgmCont, fragList);
                fTrans.commit();
            }
            // Fueling outranks drop/hook; switch-tractor and ad hoc launches fall through to the
            // generic title.
            if (isFueling) {
                setTitleDesc("Fueling Location");
            } else if (isDropHook) {
                setTitleDesc("Drop / Hook Location");
            } else {
                setTitleDesc("Select Location");
            }
        } else {
            super.onCreate(b);
        }
    }

    /**
     * Finishes this activity, then starts the target with the caller's Bundle as extras. Flags are
     * checked in a fixed order, so isFueling and isDropHook both true gives FuelingStartActivity,
     * and all false gives AdHocActivity.
     */
    public void onSelected(Bundle b) {
        this.thisActivity.finish();
        Intent i;
        if (isFueling) {
            i = new Intent(this.thisActivity, FuelingStartActivity.class);
        } else if (isDropHook) {
            i = new Intent(this.thisActivity, DropHookActivity.class);
        } else if (isSwitchTractor) {
            i = new Intent(this.thisActivity, SwitchTractorActivity.class);
        } else {
            i = new Intent(this.thisActivity, AdHocActivity.class);
        }
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * The ad hoc flag decides between manual entry and customer search; no back-stack entry is
     * added for the replacement.
     */
    public void onBtnUndefined(View v) {
        FragmentManager fmManager = getFragmentManager();
        fTrans = fmManager.beginTransaction();
        if (!this.isAddHoc) {
            fTrans.replace(R.id.frgmCont, fragManual);
        } else {
            setTitleDesc("Select Customer");
            fTrans.replace(R.id.frgmCont, FragSearch);
        }
        fTrans.commit();
    }

    public void onBtnCancel(View v) {
        this.thisActivity.finish();
    }

    public void onBtnEditCancel(View v) {
        this.thisActivity.finish();
    }

    /**
     * Reads the manual-entry form fields, so it relies on that fragment's views being in the
     * layout.
     */
    public void onBtnNext(View v) {
        String name = getTextValue(R.id.edLocEditName);
        String streetAddress = getTextValue(R.id.edLocEditStreetAddress);
        String streetAddress2 = getTextValue(R.id.edLocEditStreetAddress2);
        String city = getTextValue(R.id.edLocEditCity);
        String province = getSpinnerValue(R.id.spinnerLocEditProvince);
        String postal = getTextValue(R.id.edLocEditPostalCode);
        String country = getTextValue(R.id.edLocEditCountry);
        Bundle b = new Bundle();
        b.putString("Name", name);
        b.putString("StreetAddress", streetAddress);
        b.putString("StreetAddress2", streetAddress2);
        b.putString("City", city);
        b.putString("Province", province);
        b.putString("PostalCode", postal);
        b.putString("Country", country);
        // FullAddress holds the parts combined by LocationAddress.toString, alongside each
        // separate field.
        b.putString("FullAddress", LocationAddress.toString(name, streetAddress, streetAddress2, city, province, postal, country));
        onSelected(b);
    }
}
