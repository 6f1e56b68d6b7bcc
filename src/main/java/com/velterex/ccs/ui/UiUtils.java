/*
 * Static helpers shared by the screens: toasts and alerts that may be called from worker threads,
 * yes/no and continue/cancel dialogs, a tracking-service check, day tests for inspections and
 * phone formatting. runOnMain is the common route to the UI: it runs the work directly on the main
 * thread and otherwise posts it to a Handler on the main looper.
 */
package com.velterex.ccs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.widget.Toast;

import com.velterex.ccs.R;
import com.velterex.ccs.data.VIRVehicle;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccstrack.Utils;

import java.util.Locale;

public class UiUtils {

	/**
	 * Error and log reports for support. No mail service is reachable here, so the report goes to
	 * the diagnostic log (Radius_log.txt) that support collects. Never throws: it is called from
	 * catch blocks and worker threads.
	 */
	public static void sendEmail(String subject) {
		try {
			CCSLog.e("CCS.Report", subject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * May be called from a worker thread, so the toast is posted to the main looper.
	 */
	public static void showToast(final Context context, final String msg) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showAlert(Context context, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(context.getString(R.string.button_ok), null);
		builder.show();
	}

	/**
	 * For listener callbacks on a worker thread: the alert is shown on the UI thread, and not at
	 * all once the activity is finishing.
	 */
	public static void showAlertSync(final Context context, final String msg) {
		// A BaseActivity has its own version, which is used in place of the code below.
		if (context instanceof BaseActivity) {
			((BaseActivity) context).showAlertSync(msg);
			return;
		}
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// Checked again when the runnable runs, since the activity may finish between
				// posting and running.
				if (context instanceof Activity && ((Activity) context).isFinishing())
					return;
				showAlert(context, context.getString(R.string.title_dialog), msg);
			}
		});
	}

	/**
	 * Server actions need the tracking service: it is started when it is not running.
	 */
	public static boolean isServiceWorking(Context context) {
		try {
			// Any exception from checkBGService is logged and turns into false; a normal return
			// gives true.
			Utils.checkBGService(context);
			return true;
		} catch (Exception e) {
			CCSLog.e("CCS.UiUtils", "isServiceWorking: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The same check without a catch, so any exception reaches the caller.
	 */
	public static void isMyServiceRunning(Context context) {
		Utils.checkBGService(context);
	}

	/**
	 * Only Continue runs the listener; Cancel closes the dialog.
	 */
	public static void askContineCancel(Context context, String msg, DialogInterface.OnClickListener onContinue) {
		ask(context, msg, R.string.button_continue, R.string.button_cancel, onContinue);
	}

	/**
	 * Only Yes runs the listener; No closes the dialog.
	 */
	public static void askYesNo(Context context, String msg, DialogInterface.OnClickListener onYes) {
		ask(context, msg, R.string.button_yes, R.string.button_no, onYes);
	}

	private static void ask(Context context, String msg, int positive, int negative, DialogInterface.OnClickListener listener) {
		// Both question dialogs share the app dialog style and title and show at once. The context
		// must be able to host a dialog, such as an activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
		builder.setTitle(context.getString(R.string.title_dialog));
		builder.setMessage(msg);
		builder.setPositiveButton(context.getString(positive), listener);
		builder.setNegativeButton(context.getString(negative), null);
		builder.show();
	}

	/**
	 * An inspection belongs to the local day of its finish time.
	 */
	public static boolean isToday(VIRVehicle vir) {
		return DateUtilsEx.isToday(DateUtilsEx.toLocalTime(vir.finishTime));
	}

	public static boolean isYesterday(VIRVehicle vir) {
		// For example, a finish at 23:00 yesterday plus one day lands at 23:00 today and passes; a
		// finish two days back lands yesterday and fails.
		return DateUtilsEx.isToday(DateUtilsEx.toLocalTime(vir.finishTime) + DateUtilsEx.DAY);
	}

	public static int getInputTypeForNoSuggestsInput() {
		// Plain text input whose keyboard offers no suggestions.
		return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	}

	/**
	 * Never null: an unformattable number comes back as it was given.
	 */
	public static String getFormatPhoneNumber(String phone) {
		if (phone == null)
			return "";
		// Formats for the country of the default locale, so the same number can format differently
		// depending on the device setting.
		String formatted = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
		return formatted == null ? phone : formatted;
	}

	private static void runOnMain(Runnable run) {
		if (Looper.myLooper() == Looper.getMainLooper())
			run.run();
		else
			new Handler(Looper.getMainLooper()).post(run);
	}
}
