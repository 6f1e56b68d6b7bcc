/*
 * Shows a registration dialog with no title, no cancel-by-back and a transparent window. It hands
 * the entered first name, last name, email and driver number to a
 * DialogDriverRegistrationListener. Neither button closes the dialog itself; closing and checking
 * the input are left to the listener. Both click handlers do nothing when no listener was given.
 */
package com.velterex.ccs.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.velterex.ccs.R;

public class DialogDriverRegistration extends Dialog {
	DialogDriverRegistrationListener mButtonListener = null;
	
    public DialogDriverRegistration(Context context, DialogDriverRegistrationListener btnListener) {
        super(context, R.style.MyAlertDialogStyle);
        
        // Back press and outside touches cannot close it, so only the listener's reaction to a
        // button ends the dialog.
        this.setCancelable(false);
        // The title feature must be requested before setContentView, or the window rejects the
        // request.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_driver_registration);
        final Window window = getWindow();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        mButtonListener = btnListener;
	
        Button btn_cancel = (Button) findViewById(R.id.button_alert_cancel);
		btn_cancel.setOnClickListener( new View.OnClickListener( ) {
   			@Override
   			public void onClick( View v ) {
   			   if (mButtonListener != null) 
   			     mButtonListener.onCancelButtonClicked(v);
   			}
		});
		
		final EditText first_name = (EditText)findViewById(R.id.dialog_registration_first_name);
		final EditText last_name = (EditText)findViewById(R.id.dialog_registration_last_name);
		final EditText driver_number = (EditText)findViewById(R.id.dialog_registration_driver_number);
		final EditText email = (EditText)findViewById(R.id.dialog_registration_email);
		
		Button btn_submit = (Button) findViewById(R.id.button_alert_submit);
		btn_submit.setOnClickListener( new View.OnClickListener( ) {
   			@Override
   			public void onClick( View v ) {
   				// Fields are read at click time and passed exactly as typed, possibly empty. Email
   				// is passed before driver number, not in the order the fields are looked up.
   				String fname = first_name.getText().toString();
   				String lname = last_name.getText().toString();
   				String demail = email.getText().toString();
   				String dnumber = driver_number.getText().toString();
   				
   			   if (mButtonListener != null) 
   			     mButtonListener.onSubmitButtonClicked(v, fname, lname, demail, dnumber);
   			}
		});
		
    }
    
}
