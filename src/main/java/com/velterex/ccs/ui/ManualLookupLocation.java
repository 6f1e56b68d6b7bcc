/*
 * Inflates the manual address form without attaching it to the container, so the fragment manager
 * places it. The fragment keeps no state and no logic of its own.
 */
package com.velterex.ccs.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velterex.ccs.R;

/**
 * A typed address for LookupLocationActivity. Its buttons call the activity's onBtnNext and
 * onBtnEditCancel, and onBtnNext reads the fields itself.
 */
public class ManualLookupLocation extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.manual_lookup_location, container, false);
    }
}
