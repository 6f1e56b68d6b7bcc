/*
 * Groups the widgets of one defect row, namely its code spinner, row layout and repaired checkbox,
 * with the VIRDefect it shows; the public fields are set in the constructor.
 */
package com.velterex.ccs.ui;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velterex.ccs.data.VIRDefect;

class DefectColumns{
	public Spinner codeSpinner;
	public LinearLayout rowLinear;
	public VIRDefect defect;
	public CheckBox cbRepaired;
	public DefectColumns(Spinner codeSpinner, LinearLayout rowLinear, CheckBox cbRepaired,
			VIRDefect defect) {
		this.codeSpinner = codeSpinner;
		this.rowLinear = rowLinear;
		this.defect = defect;
		this.cbRepaired = cbRepaired;
	}
}
