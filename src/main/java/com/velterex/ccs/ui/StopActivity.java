/*
 * Shows one trip stop's details (type, customer, tappable phone, address, probill and BOL numbers,
 * ordered OSD quantities, a map) and lets the driver start and finish loading or unloading it.
 * onCreated reads the stop number and "start" flag from the intent, finds the stop through
 * TripManager, fills the views and may fetch damage reasons. startLoad and finishLoad run the
 * superclass button handler, check the TripManager status it leaves, build a TSRecord and send it
 * on mHttpBaseThread with this activity as listener. terminated() then moves the stop to
 * INPROGRESS or COMPLETE and closes the screen on success. Damage reasons use a separate
 * httpThread and listener.
 */
package com.velterex.ccs.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Commodity;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Hashtable;
import java.util.Vector;

public class StopActivity extends MasterActivityStop implements
		OnMapReadyCallback {
	/**
	 * Set in onCreated and cleared in onDestroy, so the static close() can finish whichever screen
	 * was created last.
	 */
	static StopActivity instance = null;
	/**
	 * Taken from the "stopNumber" extra and used as the key for TripManager.getStopByNum.
	 */
	String stopNumber;
	EditText osdNotes;
	EditText stopNotes;
	/**
	 * Used only for the damage-reason query: while it is non-null queryDamageReason returns early,
	 * and BlockDamageReasonNetDataListener sets it back to null on disconnect or termination. Load
	 * start and finish requests use mHttpBaseThread instead.
	 */
	HttpThread httpThread = null;
	LinearLayout layoutContact;
	LinearLayout layoutCommodity;
	/**
	 * From the "start" extra; the options menu is inflated and adjusted, and the MENU key handled,
	 * only when this is true.
	 */
	boolean startDay = false;

	@Override
	public void onCreated() {
		super.onCreated();
		// The stub is inflated before any view lookup below, so its layout is part of the
		// hierarchy by the time findViewById runs.
		stub = (ViewStub) findViewById(R.id.stopDetailsStub);
		inflated = stub.inflate();

		instance = this;

		Bundle b = getIntent().getExtras();
		stopNumber = b.getString("stopNumber");
		startDay = b.getBoolean("start");

		// When the number or the stop is missing, an alert is shown and setup stops here, so no
		// views are filled and no listeners are attached.
		if (stopNumber == null) {// no stopNumber? Some error occurs, don't allow to go on
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog),
					getString(R.string.msg_no_strop_number));
			return;
		}

		s = TripManager.getInstance().getStopByNum(stopNumber);
		if (s == null) {
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog),
					"Can not find Stop from local database.");
			return;
		}

		setViewGone(R.id.gridLoadFinishDetailsTemp);
		setViewGone(R.id.gridLoadFinishDetailsSign);

		// For a pickup with deliveryTime "10:00" the label becomes the pickup string plus " -
		// 10:00"; an empty deliveryTime leaves just the type string.
		String typeString = getString(s.isPickup() ? R.string.status_pick_up
				: R.string.status_delivery);
		if (s.deliveryTime.length() > 0) {
			typeString += " - " + s.deliveryTime;
		}
		setTextViewValue(R.id.StopDetailsType, typeString);

		((TextView) findViewById(R.id.StopDetailsCustomer))
				.setText(s.customer);

		TextView phoneTextView = (TextView) findViewById(R.id.StopDetailsPhoneNumer);
		phoneTextView.setClickable(true);
		phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
		String phoneNumber = s.getPhoneNumber();
		// Wraps the number in a tel: anchor; Html.fromHtml renders it as a link and the
		// LinkMovementMethod set above makes tapping it open the link.
		String text = "<a href='tel:" + phoneNumber + "'>" + phoneNumber
				+ "</a>";
		phoneTextView.setText(Html.fromHtml(text));

		setTextViewValue(R.id.StopDetailsAddress, s.streetAddress + " "
				+ s.streetAddress2);
		setTextViewValue(R.id.StopDetails, s.getDetails());

		// Only non-empty handling notes are written, so otherwise the view keeps its layout text.
		if (s.getHandlingNotes().length() > 0)
			setTextViewValue(R.id.StopHandlingNotes2, s.getHandlingNotes());

		setOdometerControl(R.id.StopDetailsOdometer,
				Integer.toString(TripManager.getInstance().getOdometer()));

		// Each commodity group adds only its first Commodity's ProbillNumber and BOL, each
		// followed by a space, and empty groups add nothing. For two groups starting with P1/B1
		// and P2/B2 the strings are "P1 P2 " and "B1 B2 ".
		String probills = "";
		String references = "";
		Vector commodities = TripManager.getInstance().getCommodity(
				s.getID(), s.isPickup());
		for (int i = 0; i < commodities.size(); i++) {
			Vector commiditySet = (Vector) commodities.elementAt(i);
			if (commiditySet.size() > 0) {
				Commodity com = (Commodity) commiditySet.elementAt(0);

				probills += com.ProbillNumber + " ";
				references += com.BOL + " ";
			}
		}
		// The lable_stop_info format receives the order number, the probill list and the reference
		// list, in that order.
		setTextViewValue(
				R.id.StopProbillBOL2,
				String.format(getString(R.string.lable_stop_info), s.orderNumber,
						probills, references));
		// Only an INPROGRESS stop gets the finish section; any other status hides the finish grids
		// and disables the received and damaged editors and the OSD notes.
		if (s.getStopStatus().equalsIgnoreCase("INPROGRESS")) {
			setFinishView();
		} else {
			setViewGone(R.id.gridLoadFinishDetails);
			setViewGone(R.id.gridLoadFinishDetailsTemp);
			setViewGone(R.id.gridLoadFinishDetailsSign);
			setReceivedCommodityEditorsDisable(true);
			setChildViewsEnabled(R.id.gridLoadFinishDetailsOSDNotes, false);
		}

		enableToolbarListeners();

		// Set title
		setTitleDesc(getString(R.string.title_stop_details));

		setPhotoCount();

		// The map, photo and sign buttons get click listeners but are set to GONE right after, so
		// the listeners only act if the buttons are shown again.
		Button btnMap = (Button) thisActivity.findViewById(R.id.btnStopDetailsMap);
		if (btnMap != null) {
			btnMap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBtnMap();
				}
			});
		}
		btnMap.setVisibility(View.GONE);

		Button btnPhoto = (Button) thisActivity
				.findViewById(R.id.btnStopDetailsPhoto);
		if (btnPhoto != null) {
			btnPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBtnPhoto();
				}
			});
		}
		btnPhoto.setVisibility(View.GONE);

		Button btnSign = (Button) thisActivity
				.findViewById(R.id.btnStopDetailsSign);
		if (btnSign != null) {
			btnSign.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBtnSign();
				}
			});
		}
		btnSign.setVisibility(View.GONE);

		// calcOrdered fills the OSDOrdered fields from the stop's commodity OSD data; they are
		// shown in the ordered editors, which setOrderedCommodityEditorsDisable makes read-only
		// below.
		s.calcOrdered(TripManager.getInstance().getStopCommodityOSD(
				s.getID()));
		setTextValue(R.id.edStopDetailsOSDSkidsOrdered, s.OSDOrderedSkids);
		setTextValue(R.id.edStopDetailsOSDLbsOrdered, s.OSDOrderedLbs);
		setTextValue(R.id.edStopDetailsOSDKGsOrdered, s.OSDOrderedKGs);
		setTextValue(R.id.edStopDetailsOSDPcsOrdered, s.OSDOrderedPcs);
		setTextValue(R.id.edStopDetailsOSDFtOrdered, s.OSDOrderedFt);
		setTextValue(R.id.edStopDetailsOSDCubeOrdered, s.OSDOrderedCube);

		// For a delivery the received column is relabelled " Delivered ".
		if (!s.isPickup()) {// Delivery
			setTextViewValue(R.id.textStopDetailsOSDRecieved, " Delivered ");
		}

		setOrderedCommodityEditorsDisable();

		makeTopTabsVisiable(true);
		makeTopTwoTabs();
		setTopTabsName(getString(R.string.tab_contact),
				getString(R.string.tab_commodity), "");
		// onTabSelectIndex uses these two layouts, so they are looked up before the first tab is
		// selected on the next lines.
		layoutContact = (LinearLayout) findViewById(R.id.StopDetailsAddressLayout);
		layoutCommodity = (LinearLayout) findViewById(R.id.StopDetailsCommoditiesNotesLayout);
		onTopbar1Clicked(null);

		// Get the SupportMapFragment and request notification
		// when the map is ready to be used.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady is called later with the map; until then nothing is drawn for the stop.
		mapFragment.getMapAsync(this);

		osdNotes = (EditText) findViewById(R.id.StopDetailsEditTextOSDNotes);
		// Done or hardware Enter in the OSD notes hides the keyboard and finishes the stop, as a
		// load for a pickup and as an unload otherwise.
		osdNotes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent keyEvent) {
				// Unlike the stop notes editor below, this returns false even after finishing, so
				// the editor's default handling of the action still runs. Of a hardware Enter
				// (key-down and key-up) only the key-down finishes, here and below.
				if (((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| ((actionId == EditorInfo.IME_ACTION_DONE) && ((keyEvent == null) || (keyEvent.getAction() == KeyEvent.ACTION_DOWN)))) {
					// Done button has been pressed.
					// Hide the virtual keyboard.
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(osdNotes.getWindowToken(), 0);
					if (s.isPickup()) {
						onBtnLoadFinish();
					} else {
						onBtnUnLoadFinish();
					}
				}
				// Return true if you have consumed the action, else false.
				return false;
			}
		});

		stopNotes = (EditText) findViewById(R.id.edStopDetailsNotes);
		// Same finishing behaviour as the OSD notes editor, but this one returns true when it
		// acts, consuming the action.
		stopNotes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent keyEvent) {
				if (((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| ((actionId == EditorInfo.IME_ACTION_DONE) && ((keyEvent == null) || (keyEvent.getAction() == KeyEvent.ACTION_DOWN)))) {
					// Done button has been pressed.
					// Hide the virtual keyboard.
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(stopNotes.getWindowToken(), 0);
					if (s.isPickup()) {
						onBtnLoadFinish();
					} else {
						onBtnUnLoadFinish();
					}
					return true;
				}
				// Return true if you have consumed the action, else false.
				return false;
			}
		});

		CCSLog.d("CCS", "StopActivity Finished");
		// Damage reasons are loaded only for "deliver" stops while none are in memory. A valid
		// local copy is read first; if it yields reasons saved less than 24 hours (1440 minutes)
		// ago the server is not asked. saveTime is subtracted from System.currentTimeMillis, so it
		// is compared in milliseconds: a copy saved 30 hours ago gives 1800 minutes and triggers
		// queryDamageReason.
		if (s.Action.equalsIgnoreCase("deliver")
				&& TripManager.getInstance().getDamageReason().size() == 0) {
			if (TripManager.getInstance().isDamageReasonLocalValid()) {
				TripManager.getInstance().readDamageReason();
				if (TripManager.getInstance().mDamageReasonLocal != null
						&& TripManager.getInstance().getDamageReason().size() > 0) {
					long now = System.currentTimeMillis();
					long mins = (now - TripManager.getInstance().mDamageReasonLocal.saveTime) / DateUtilsEx.MINUTE;
					if (mins < 60 * 24) {// less than 24 hours
						return;
					}
				}
			}
			queryDamageReason();
		}
	}

	/**
	 * Parses server records for the damage-reason query; only records of type DAMAGECODE are added
	 * to TripManager, while every record, of any type, returns true.
	 */
	public class DamageReasonHandler extends RecordsHandler {
		public DamageReasonHandler() {
		}

		@Override
		public boolean processDataRec(Hashtable rec, String type)
				throws Exception {
			if (type.equalsIgnoreCase("DAMAGECODE")) {
				TripManager.getInstance().addDamageReason(rec);
			}
			return true;
		}
	}

	/**
	 * Clears the in-memory reasons first, so afterwards they come only from the local copy
	 * (offline) or from the server reply. Offline with no valid local copy, the list stays empty.
	 */
	public void queryDamageReason() {
		try {
			if (TripManager.getInstance().getDamageReason() != null) {
				TripManager.getInstance().getDamageReason().clear();
			}

			if (!HttpThread.isNetwork(this)) {
				if (TripManager.getInstance().isDamageReasonLocalValid()) {
					TripManager.getInstance().readDamageReason();
				}
				return;
			}
			if (httpThread != null)
				return; // still waiting for previous query results

			showWaiting();

			// The records handler fills TripManager as records arrive; the listener clears
			// httpThread when done and saves the list locally only if no error was reported.
			httpThread = HttpThread.newInstance();
			httpThread.setRecordsHandler(new DamageReasonHandler());
			httpThread
					.setListener(new BlockDamageReasonNetDataListener(this));

			Hashtable values = new Hashtable();
			values.put("tripnum", TripManager.getInstance().getNumber());

			NetCommand cmd = new NetCommand(httpThread);
			cmd.sendQuery("getdamagereason", values);
		} catch (Exception e) {
			CCSLog.d("CCS.ListFragment", "query ERROR:" + e.toString());
			UiUtils.sendEmail("Error information: ListFragment query");
		}
	}

	/**
	 * Index 0 shows the contact layout and 1 the commodity layout; any other index leaves both
	 * unchanged.
	 */
	@Override
	public void onTabSelectIndex(int index) {
		if (index == 0) {
			layoutContact.setVisibility(View.VISIBLE);
			layoutCommodity.setVisibility(View.GONE);
		} else if (index == 1) {
			layoutContact.setVisibility(View.GONE);
			layoutCommodity.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Request code that onActivityResult checks for a picked image.
	 */
	static final int REQUEST_IMAGE_GET = 1;

	public void onBtnPhoto() {
	}

	/**
	 * Request code for DeliverActivity; its result, whatever the result code, refreshes the
	 * options menu.
	 */
	static final int REQUEST_STOP_DELIVER = 145;

	@Override
	public void onShowDeliver() {
		// The intent is built with TripActivity's context, but startActivityForResult is called on
		// this activity, so the result returns to onActivityResult here.
		Intent intent = new Intent(TripActivity.getInstance(),
				DeliverActivity.class);
		Bundle b = new Bundle();
		b.putString("stopid", s.getID());
		b.putBoolean("pickup", s.isPickup());
		intent.putExtras(b);
		startActivityForResult(intent, REQUEST_STOP_DELIVER);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Without both coordinates only a toast is shown and no camera move or marker is added.
		if (s.latitude.length() == 0 || s.longitude.length() == 0) {
			showToast("The address for this location could not be mapped");
			return;
		}

		LatLng stopLocation = new LatLng(Double.parseDouble(s.latitude),
				Double.parseDouble(s.longitude));
		// The camera first jumps to the stop at zoom 14, then animates to the same target and zoom
		// with bearing 0 and tilt 30, so the visible animation is the tilt.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(stopLocation, 14.0f));
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(stopLocation) // Sets the center of the map to the stop
				.zoom(14) // Sets the zoom
				.bearing(0) // Sets the orientation of the camera to north
				.tilt(30) // Sets the tilt of the camera to 30 degrees
				.build(); // Creates a CameraPosition from the builder
		googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));

		googleMap.addMarker(new MarkerOptions().position(stopLocation).title(
				s.customer));
		// This needs location permission at runtime, or the Maps SDK throws SecurityException;
		// without it the map shows no my-location layer.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.setTrafficEnabled(true);
	}

	@Override
	public void onDestroy() {
		// Clearing instance after super.onDestroy keeps close() from calling finish on a destroyed
		// screen.
		CCSLog.d("CCS", "StopActivity onDestroy.");
		super.onDestroy();
		instance = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// With startDay set, the MENU key is consumed and the options menu opens 1000 ms later
		// through a Handler on the current thread; other keys, or MENU without startDay, get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && startDay) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					openOptionsMenu();
				}
			}, 1000);
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This matches onCreateOptionsMenu: the stop menu is inflated only when startDay is set
		// and the stop is not processed, so the findItem calls below always find their items.
		if (!startDay || s.processed)
			return super.onPrepareOptionsMenu(menu);

		menu.findItem(R.id.tripstop_More).setVisible(false);
		menu.findItem(R.id.action_stop_startbreak).setVisible(false);
		menu.findItem(R.id.action_stop_startDelay).setVisible(false);
		menu.findItem(R.id.action_stop_finishbreak).setVisible(false);
		menu.findItem(R.id.action_stop_finishDelay).setVisible(false);

		// Deliver starts hidden; only an INPROGRESS stop with Action "Deliver" and WFType "SCAN"
		// shows it in place of the finish item.
		menu.findItem(R.id.action_stop_deliver).setVisible(false);

		// PODRECEIVED and INPROGRESS offer finish load or unload by stop type; otherwise a Driving
		// trip offers start load or unload; any other case hides everything. For example, an
		// INPROGRESS delivery with Action "Deliver" and WFType "SCAN" ends with More and Deliver
		// visible and finishUnload hidden.
		if (s.getStopStatus().equalsIgnoreCase("PODRECEIVED")) {
			if (s.isPickup()) {
				menu.findItem(R.id.tripstop_More).setVisible(true);
				menu.findItem(R.id.action_stop_finishLoad).setVisible(true);
				menu.findItem(R.id.action_stop_finishUnload).setVisible(false);
				menu.findItem(R.id.action_stop_startLoad).setVisible(false);
				menu.findItem(R.id.action_stop_startUnload).setVisible(false);
			}
			if (s.isDelivery()) {
				menu.findItem(R.id.tripstop_More).setVisible(true);
				menu.findItem(R.id.action_stop_finishLoad).setVisible(false);
				menu.findItem(R.id.action_stop_finishUnload).setVisible(true);
				menu.findItem(R.id.action_stop_startLoad).setVisible(false);
				menu.findItem(R.id.action_stop_startUnload).setVisible(false);
			}
		} else if (s.getStopStatus().equalsIgnoreCase("INPROGRESS")) {
			if (s.isPickup()) {
				menu.findItem(R.id.tripstop_More).setVisible(true);
				menu.findItem(R.id.action_stop_finishLoad).setVisible(true);
				menu.findItem(R.id.action_stop_finishUnload).setVisible(false);
				menu.findItem(R.id.action_stop_startLoad).setVisible(false);
				menu.findItem(R.id.action_stop_startUnload).setVisible(false);

				if (s.Action.equalsIgnoreCase("Deliver")
						&& s.WFType.equalsIgnoreCase("SCAN")) {
					menu.findItem(R.id.action_stop_finishLoad).setVisible(false);
					menu.findItem(R.id.action_stop_deliver).setVisible(true);
				}
			}
			if (s.isDelivery()) {
				menu.findItem(R.id.tripstop_More).setVisible(true);
				menu.findItem(R.id.action_stop_finishLoad).setVisible(false);
				menu.findItem(R.id.action_stop_finishUnload).setVisible(true);
				menu.findItem(R.id.action_stop_startLoad).setVisible(false);
				menu.findItem(R.id.action_stop_startUnload).setVisible(false);

				if (s.Action.equalsIgnoreCase("Deliver")
						&& s.WFType.equalsIgnoreCase("SCAN")) {
					menu.findItem(R.id.action_stop_finishUnload).setVisible(false);
					menu.findItem(R.id.action_stop_deliver).setVisible(true);
				}
			}
		} else if (TripManager.getInstance().getStatus() == TripManager.Status_Driving) {
			if (s.isPickup()) {
				menu.findItem(R.id.tripstop_More).setVisible(true);
				menu.findItem(R.id.action_stop_finishLoad).setVisible(false);
				menu.findItem(R.id.action_stop_finishUnload).setVisible(false);
				menu.findItem(R.id.action_stop_startLoad).setVisible(true);
				menu.findItem(R.id.action_stop_startUnload).setVisible(false);
			}
			if (s.isDelivery()) {
				menu.findItem(R.id.tripstop_More).setVisible(true);
				menu.findItem(R.id.action_stop_finishLoad).setVisible(false);
				menu.findItem(R.id.action_stop_finishUnload).setVisible(false);
				menu.findItem(R.id.action_stop_startLoad).setVisible(false);
				menu.findItem(R.id.action_stop_startUnload).setVisible(true);
			}
		} else {
			menu.findItem(R.id.tripstop_More).setVisible(false);
			menu.findItem(R.id.action_stop_finishLoad).setVisible(false);
			menu.findItem(R.id.action_stop_finishUnload).setVisible(false);
			menu.findItem(R.id.action_stop_startLoad).setVisible(false);
			menu.findItem(R.id.action_stop_startUnload).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflated under the same condition that onPrepareOptionsMenu checks before adjusting
		// items.
		if (startDay && !s.processed) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.tripstopmenu, menu);
		} else
			return super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * The ordered quantities come from calcOrdered and stay read-only; finishLoad still reads them
	 * back into the stop.
	 */
	private void setOrderedCommodityEditorsDisable() {
		setViewDisabled(R.id.edStopDetailsOSDSkidsOrdered);
		setViewDisabled(R.id.edStopDetailsOSDLbsOrdered);
		setViewDisabled(R.id.edStopDetailsOSDKGsOrdered);
		setViewDisabled(R.id.edStopDetailsOSDPcsOrdered);
		setViewDisabled(R.id.edStopDetailsOSDFtOrdered);
		setViewDisabled(R.id.edStopDetailsOSDCubeOrdered);
	}

	public void onScan(View view) {
		// Starts a ZXing scan limited to one-dimensional barcode formats on camera 0, with no beep
		// and the barcode image kept.
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
		integrator.setPrompt("Scan a barcode");
		integrator.setCameraId(0); // Use a specific camera of the device
		integrator.setBeepEnabled(false);
		integrator.setBarcodeImageEnabled(true);
		integrator.initiateScan();
	}

	/**
	 * Passing true disables, and false enables, the received and damaged editors for all six units
	 * (skids, lbs, kgs, pieces, feet, cube).
	 */
	private void setReceivedCommodityEditorsDisable(boolean disable) {
		findViewById(R.id.edStopDetailsOSDSkidsRecieved).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDSkidsDamaged).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDLbsRecieved).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDLbsDamaged).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDKGsRecieved).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDKGsDamaged).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDPcsRecieved).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDPcsDamaged).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDFtRecieved).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDFtDamaged).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDCubeRecieved).setEnabled(!disable);
		findViewById(R.id.edStopDetailsOSDCubeDamaged).setEnabled(!disable);
	}

	/**
	 * Does nothing when no screen is alive, since onDestroy clears instance.
	 */
	public static void close() {
		if (instance != null)
			instance.finish();
	}

	private void setFinishView() {
		// A Load trip shows the finish grid and unlocks the received editors and OSD notes; an
		// UnLoad trip also shows the temperature and signature grids when the stop asks for them.
		// For any other status only the odometer is refreshed.
		if (TripManager.getInstance().getStatus() == TripManager.Status_Load) {
			setViewVisible(R.id.gridLoadFinishDetails);
			setReceivedCommodityEditorsDisable(false);
			setChildViewsEnabled(R.id.gridLoadFinishDetailsOSDNotes, true);
		}

		if (TripManager.getInstance().getStatus() == TripManager.Status_UnLoad) {
			setViewVisible(R.id.gridLoadFinishDetails);
			if (s.isTemperatureReadings) {
				setViewVisible(R.id.gridLoadFinishDetailsTemp);
			}
			if (s.isSignatureCapture) {
				setViewVisible(R.id.gridLoadFinishDetailsSign);
			}

			setReceivedCommodityEditorsDisable(false);
			setViewVisible(R.id.gridLoadFinishDetails);
			setChildViewsEnabled(R.id.gridLoadFinishDetailsOSDNotes, true);
		}
		setOdometerControl(R.id.StopDetailsOdometer,
				Integer.toString(TripManager.getInstance().getOdometer()));
	}

	/**
	 * Without coordinates the geo URI centres on 0,0 and searches the street address; with lat
	 * "43.6", long "-79.4" and address "1 Main St" it becomes "geo:43.6,-79.4?q=43.6,-79.4(1 Main
	 * St)". If no app can open it, the exception leads to an alert.
	 */
	public void onBtnMap() {
		String uri = "";
		if (s.latitude.length() == 0 || s.longitude.length() == 0)
			uri = String.format("geo:0.0,0.0?q=%s", s.streetAddress);
		else
			uri = String.format("geo:%s,%s?q=%s,%s(%s)", s.latitude,
					s.longitude, s.latitude, s.longitude,
					s.streetAddress);

		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(uri));
			startActivity(intent);
		} catch (Exception e) {
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog),
					getString(R.string.msg_map_application));
		}
	}

	@Override
	public void onBtnLoadStart() {
		startLoad(true);
	}

	@Override
	public void onBtnUnLoadStart() {
		startLoad(false);
	}

	/**
	 * The steps run in order and each can stop the start. An odometer of 0 sends the driver to
	 * OdometerActivity; then setOdometer must accept the value and a network must be present. The
	 * superclass start handler must leave the trip in Load or UnLoad, otherwise nothing is sent.
	 * Only then is the stop made active and saved, and a LOD1 query sent whose completion reaches
	 * terminated().
	 */
	private void startLoad(boolean load) {
		if (TripManager.getInstance().getOdometer() == 0) {
			Intent intent = new Intent(thisActivity, OdometerActivity.class);
			startActivity(intent);
			return;
		}
		if (!setOdometer(
				Integer.toString(TripManager.getInstance().getOdometer()),
				TripManager.getInstance().getTractorNum()))
			return;

		if (!HttpThread.isNetwork(thisActivity)) {
			UiUtils.showToast(thisActivity, getString(R.string.msg_no_network));
			return;
		}

		if (load) {
			super.onBtnLoadStart();
			if (TripManager.getInstance().getStatus() != TripManager.Status_Load)
				return;
		} else {
			super.onBtnUnLoadStart();
			if (TripManager.getInstance().getStatus() != TripManager.Status_UnLoad)
				return; // time sheet is not started, don't allow to go
		}
		TripManager.getInstance().setActiveStopNumber(s.stopNumber);
		TripManager.getInstance().save();

		getTextValue(R.id.edStopDetailsNotes);
		if (!load) {
			s.calcOrdered(TripManager.getInstance().getStopCommodityOSD(
					s.getID()));
		}

		// Built after calcOrdered so an unload record carries fresh ordered quantities from the
		// stop.
		TSRecord ts = new TSRecord(load ? TSRecord.StartLoad : TSRecord.StartUnLoad, s);

		ts.tsNotes = "";
		ts.loadType = s.name;
		ts.odometer = Integer.toString(TripManager.getInstance().getOdometer());
		// This replaces the loadType set two lines up: a stop named "Pick Up" in any case becomes
		// "Pickup", and any other name is kept as is.
		ts.loadType = s.name.equalsIgnoreCase("Pick Up") ? "Pickup"
				: s.name;

		Hashtable vals = new Hashtable();
		vals.put("type", load ? "load" : "unload");
		vals.put("stopID", s.getID());
		vals.put("Notes", "");
		// The superclass start handler ran first, so this sends whatever TimeSheetID the
		// Configuration holds after it.
		vals.put("TimesheetID", Configuration.getInstance().TimeSheetID);
		vals.put("ProlegNumber", s.getProlegNumber());
		vals.put("TripNumber", TripManager.getInstance().getNumber());
		vals.put("postxml", ts.generateQueryXml(true));

		// A fresh thread per request with this activity as listener; terminated() later reads
		// mErrorFound and clears mHttpBaseThread.
		mHttpBaseThread = HttpThread.newInstance();
		mHttpBaseThread.setListener(this);
		showWaiting();
		NetCommand cmd = new NetCommand(mHttpBaseThread);
		cmd.sendQuery("LOD1", vals);

		showToast(getString(R.string.msg_requesting));

	}

	@Override
	public void onBtnLoadFinish() {
		finishLoad(true);
	}

	/**
	 * Reads the odometer from its field; if setOdometer rejects it the second top tab is selected
	 * and nothing is sent. The superclass finish handler must leave the trip in Driving for the
	 * request to go out.
	 */
	public void finishLoad(boolean load) {
		String odometer = getTextValue(R.id.StopDetailsOdometer);
		if (!setOdometer(odometer, TripManager.getInstance().getTractorNum())) {
			onTopbar2Clicked(null);
			return;
		}
		if (!HttpThread.isNetwork(thisActivity)) {
			UiUtils.showToast(thisActivity, getString(R.string.msg_no_network));
			return;
		}
		if (load) {
			super.onBtnLoadFinish();
			if (TripManager.getInstance().getStatus() != TripManager.Status_Driving)
				return;
		} else {
			super.onBtnUnLoadFinish();
			if (TripManager.getInstance().getStatus() != TripManager.Status_Driving)
				return; // time sheet is not started, don't allow to go
		}

		String notes = getTextValue(R.id.edStopDetailsNotes);
		// All eighteen OSD quantities and the OSD notes are copied into the stop before the
		// TSRecord is built, since both the record and sendLoadFinish take the stop.
		s.OSDOrderedSkids = getTextValue(R.id.edStopDetailsOSDSkidsOrdered);
		s.OSDRecievedSkids = getTextValue(R.id.edStopDetailsOSDSkidsRecieved);
		s.OSDDamagedSkids = getTextValue(R.id.edStopDetailsOSDSkidsDamaged);
		s.OSDOrderedLbs = getTextValue(R.id.edStopDetailsOSDLbsOrdered);
		s.OSDRecievedLbs = getTextValue(R.id.edStopDetailsOSDLbsRecieved);
		s.OSDDamagedLbs = getTextValue(R.id.edStopDetailsOSDLbsDamaged);
		s.OSDOrderedKGs = getTextValue(R.id.edStopDetailsOSDKGsOrdered);
		s.OSDRecievedKGs = getTextValue(R.id.edStopDetailsOSDKGsRecieved);
		s.OSDDamagedKGs = getTextValue(R.id.edStopDetailsOSDKGsDamaged);
		s.OSDOrderedPcs = getTextValue(R.id.edStopDetailsOSDPcsOrdered);
		s.OSDRecievedPcs = getTextValue(R.id.edStopDetailsOSDPcsRecieved);
		s.OSDDamagedPcs = getTextValue(R.id.edStopDetailsOSDPcsDamaged);
		s.OSDOrderedFt = getTextValue(R.id.edStopDetailsOSDFtOrdered);
		s.OSDRecievedFt = getTextValue(R.id.edStopDetailsOSDFtRecieved);
		s.OSDDamagedFt = getTextValue(R.id.edStopDetailsOSDFtDamaged);
		s.OSDOrderedCube = getTextValue(R.id.edStopDetailsOSDCubeOrdered);
		s.OSDRecievedCube = getTextValue(R.id.edStopDetailsOSDCubeRecieved);
		s.OSDDamagedCube = getTextValue(R.id.edStopDetailsOSDCubeDamaged);
		s.OSDNotes = getTextValue(R.id.StopDetailsEditTextOSDNotes);

		TSRecord ts = new TSRecord(load ? TSRecord.FinishLoad : TSRecord.FinishUnLoad, s);

		ts.tsNotes = notes;
		ts.odometer = odometer;
		ts.orTractor = TripManager.getInstance().getTractorNum();

		// Elapsed time since TripManager.loadStarted, in whatever unit DateUtilsEx.getUTCTime
		// uses.
		ts.duration = DateUtilsEx.getUTCTime()
				- TripManager.getInstance().loadStarted;

		mHttpBaseThread = HttpThread.newInstance();
		mHttpBaseThread.setListener(this);
		showWaiting();
		NetCommand cmd = new NetCommand(mHttpBaseThread);
		// The three temperature fields are read and sent whether or not the temperature grid is
		// visible.
		cmd.sendLoadFinish(load ? "load" : "unload", s.getID(), notes,
				getTextValue(R.id.StopDetailsOdometer),
				getTextValue(R.id.StopDetailsTemp1),
				getTextValue(R.id.StopDetailsTemp2),
				getTextValue(R.id.StopDetailsTemp3), s,
				ts.generateQueryXml(true));

		showToast(getString(R.string.msg_requesting));
	}

	/**
	 * Empty text and the zero forms "0", "0.0" and "0,0" count as not damaged; any other text,
	 * such as "1.5" or "00", counts as damaged.
	 */
	private boolean isDamaged(String value) {
		if (value.isEmpty())
			return false;
		if (!value.equals("0") && !value.equals("0.0") && !value.equals("0,0"))
			return true;
		return false;
	}

	@Override
	public void onBtnUnLoadFinish() {
		finishLoad(false);
	}

	public void onBtnSign() {
		Intent intent = new Intent(thisActivity, SignatureActivity.class);
		Bundle b = new Bundle();
		// SignatureActivity receives the stop's getNumber() value under the same "stopNumber" key
		// this activity reads.
		b.putString("stopNumber", s.getNumber());
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A picked image replaces the whole list, so it ends with at most one URI, and the photo
		// count is refreshed.
		if (requestCode == REQUEST_IMAGE_GET && resultCode == RESULT_OK) {
			s.imagesUri.clear();
			Uri uri = data.getData();
			if (uri != null) {
				CCSLog.d("CCS", "Selected image:" + uri.toString());
				s.imagesUri.addElement(uri);
			}
			setPhotoCount();
		} else if (requestCode == REQUEST_STOP_DELIVER) {
			invalidateOptionsMenu();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration is paired with onPause, so storageChanged is only delivered while the
		// screen is in the foreground.
		TripManager.getInstance().addListener(this);
	}

	@Override
	protected void onPause() {
		TripManager.getInstance().removeListener(this);
		super.onPause();
	}

	@Override
	public void storageChanged(Object event, DataStorage who) {
		super.storageChanged(event, who);

		// A "Brocast_TripChanged" event from TripManager closes the screen. If a load request is
		// pending, its listener is detached and s is nulled first, so a late terminated() returns
		// at its null check.
		if (who == TripManager.getInstance()) {
			if (event == null)
				return;
			if (event instanceof String
					&& ((String) event).equalsIgnoreCase("Brocast_TripChanged")) {
				if (mHttpBaseThread != null) {
					mHttpBaseThread.removeListener();
					s = null;
				}
				finish();
			}
		}
	}

	private void setPhotoCount() {
		// For a stop with one image the label reads "Photos(1)".
		if (s != null)
			setTextViewValue(R.id.textStopDetailsPhoto,
					String.format("Photos(%d)", s.imagesUri.size()));
	}

	@Override
	public void terminated() {
		// Runs when a load start or finish request ends. Without an error, PENDING moves to
		// INPROGRESS (after a start) and INPROGRESS or PODRECEIVED moves to COMPLETE (after a
		// finish), each marked in TripManager. The menu refresh and waiting dismissal go through
		// runOnUiThread, so this may run off the UI thread. On success the screen closes with
		// RESULT_FIRST_USER.
		if (s == null)
			return;
		if (mErrorFound == false
				&& "PENDING".equalsIgnoreCase(s.getStopStatus())) {
			s.setStopStatus("INPROGRESS");
			TripManager.getInstance().actionArrived(s.stopNumber, true);
			// Force refresh status saved to local
			TripManager.getInstance().setTripUpdated(true);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
					dismissWaiting();
				}
			});
		} else if (mErrorFound == false
				&& ("INPROGRESS".equalsIgnoreCase(s.getStopStatus()) || "PODRECEIVED"
				.equalsIgnoreCase(s.getStopStatus()))) {
			s.setStopStatus("COMPLETE");
			TripManager.getInstance().actionDone(s.stopNumber, true);
			TripManager.getInstance().save();
			// Force refresh status saved to local
			TripManager.getInstance().setTripUpdated(true);
		}
		// Cleared in every case, so the next start or finish creates a new thread.
		mHttpBaseThread = null;

		if (mErrorFound == false) {
			setResult(RESULT_FIRST_USER, new Intent());
			finish();
		}
	}

	// for damage reason
	class BlockDamageReasonNetDataListener implements HttpThreadListener {
		Context mContext;
		/**
		 * Has the same name as the activity's mErrorFound, but methods of this class read and set
		 * this one, so damage-reason failures do not affect load results.
		 */
		boolean mErrorFound = false;

		public BlockDamageReasonNetDataListener(Context context) {
			super();
			this.mContext = context;
			this.mErrorFound = false;
		}

		@Override
		public void connecting(String host) {
		}

		@Override
		public void connected(String host, int responseCode,
				String message) {
		}

		@Override
		public void disconnected(String reason) {
			// Clearing the outer field lets queryDamageReason start a new request.
			StopActivity.this.httpThread = null;
		}

		@Override
		public void error(String msg) {
			dismissWaiting();
			CCSLog.d("CCS", "ERROR:" + msg);
			// The failure is logged and reported; terminated() then skips the local save.
			UiUtils.sendEmail("Error information from server");
			mErrorFound = true;
		}

		@Override
		public void terminated() {
			dismissWaiting();
			StopActivity.this.httpThread = null;
			// The local copy, with its save time, is written only after an error-free reply, which
			// onCreated later checks against the 24-hour limit.
			if (mErrorFound == false)
				TripManager.getInstance().saveDamageReasonLocal();
		}

		@Override
		public void parsed() {
		}
	}

}
