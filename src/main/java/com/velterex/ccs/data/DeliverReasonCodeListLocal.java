/*
 * Serializable holder for a vector of DeliverReasonCodeLocal entries, whose fixed serialVersionUID
 * keeps saved copies readable after compatible class changes.
 */
package com.velterex.ccs.data;

import com.velterex.ccs.data.objects.DeliverReasonCodeLocal;

import java.io.Serializable;
import java.util.Vector;

public class DeliverReasonCodeListLocal implements Serializable
{
	private static final long serialVersionUID = 1113797837958676095L;
	public Vector<DeliverReasonCodeLocal> mLocalReasonList = new Vector<DeliverReasonCodeLocal>();
}
