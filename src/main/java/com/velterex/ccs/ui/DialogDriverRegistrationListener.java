/*
 * Callbacks for DialogDriverRegistration's cancel and submit buttons; submit carries the four
 * typed fields.
 */
package com.velterex.ccs.ui;

import android.view.View;

public interface DialogDriverRegistrationListener {
	void onSubmitButtonClicked(View view, String first_name, String last_name, String email, String driver_number);
	void onCancelButtonClicked(View view);
}
