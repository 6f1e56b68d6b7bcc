/*
 * Runs a background worker thread that takes request tables from a queue, turns each into an HTTPS
 * URL with an optional POST or photo body, sends it and hands a 200 response to PacketParser.
 * write() fills in device identifiers and enqueues the table under the thread's monitor, notifying
 * the worker. run() waits on that monitor, removes one request and performs the exchange outside
 * the lock. Parsed server flags become app broadcasts through the shared Context, and each
 * connection stage is reported to an optional HttpThreadListener. Threads built with exitOnEnd
 * stop once their queue drains, while the sender instance keeps running until abort().
 */
package com.velterex.ccstrack.net;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.velterex.ccstrack.Configuration;
import com.velterex.ccstrack.GpsService;
import com.velterex.ccstrack.stringUtils;
import com.velterex.ccstrack.utils.StringUtilitesEx;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class HttpThread extends  Thread
{

	private static final String	TAG				= "HttpThread";
	/**
	 * Shared by all instances and overwritten by newInstance and by the first getSenderInstance
	 * call; run() broadcasts through it, so an instance from newInactiveInstance depends on a
	 * Context stored by an earlier factory call.
	 */
	private static Context mContext;
	/**
	 * Created on the first getSenderInstance call and returned by every later one.
	 */
	private static HttpThread				_instance;

	/**
	 * FIFO of request Hashtables, appended by sendRequestToServer and taken from the front by
	 * getRequest, both under this object's monitor.
	 */
	private Vector							requestQueue = new Vector();

	private HttpThreadListener				_listener;
	/**
	 * Set by abort(); the worker checks it before and after every wait.
	 */
	private boolean							_stop = false;
	/**
	 * When true, the worker returns after a request if nothing else is queued.
	 */
	private boolean							_exitOnEnd = false;
	/**
	 * Only sender threads send the "post"/"postxml" text as a POST body; other non-picture
	 * requests go out as a plain GET.
	 */
	private boolean							_isSender = false;
	/**
	 * Recomputed for each request from the "$picture" marker that write() adds.
	 */
	private boolean							_isPicture = false;
	/**
	 * Set on enqueue and cleared after every exchange, whether it succeeded or failed.
	 */
	private boolean 						isProcessingRequest = false;
	/**
	 * When null, run() passes a new RecordsHandler to each parse.
	 */
	private RecordsHandler					_recordsHandler = null;
	private String requestID = "";
	public static String pin = "";

	/**
	 * Reads the device PIN through Configuration.getInstance(), so Configuration must exist before
	 * any instance is built.
	 */
	protected HttpThread(boolean exitOnEnd, boolean isSender)
	{
		_exitOnEnd = exitOnEnd;
		_isSender = isSender;
		_listener = null;
		pin = this.getPIN();
	}

	/**
	 * The thread starts at once and waits for a first request; after that it ends as soon as its
	 * queue is empty.
	 */
	public static HttpThread newInstance(Context c)
	{
		HttpThread thread = new HttpThread(true, false);
		mContext = c;
		thread.start();
		return thread;
	}

	/**
	 * Neither started nor given a Context; the caller must call start() before queued requests are
	 * sent.
	 */
	public static HttpThread newInactiveInstance()
	{
		HttpThread thread = new HttpThread(true, false);
		return thread;
	}

	/**
	 * c is stored only when the instance is first created; later calls ignore it.
	 */
	public static HttpThread getSenderInstance(Context c)
	{
		if (_instance == null)
		{
			_instance = new HttpThread(false, true);
			mContext = c;
			_instance.start();

		}

		return _instance;
	}

	/**
	 * Any exception from the connectivity query is logged and reported as no network.
	 */
	public static boolean isNetwork(Context context)
	{

		try {
			return isNetworkConnetionWorking(context);
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

	}

	public static boolean isNetworkConnetionWorking(Context mContext)
	{
		// No active network gives false, as does one that is not connected.
		NetworkInfo info = ((ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (info != null && info.isConnected())
		{
			return true;
		}
		return false;
	}

	public void setListener(HttpThreadListener l)
	{
		_listener = l;
	}

	public void removeListener()
	{
		_listener = null;
	}

	public HttpThreadListener getListener()
	{
		return _listener;
	}
	
	public void write(Hashtable data, boolean isPictureData)
	{
		// The first letter of the default language in upper case, e.g. "en" gives "E".
		data.put("lang", Locale.getDefault().getLanguage().substring(0, 1).toUpperCase());
		Configuration configuration =  Configuration.getInstance();
		String defaultPIN = "";
		String deviceTelephonyPhoneNumber = "";
		String deviceTelephonyLine1Number = "";
		String deviceAndroidId = "";
		if (configuration != null) {
			 defaultPIN = Configuration.getInstance().getDeviceSerialNumber();
			 deviceTelephonyPhoneNumber = Configuration.getInstance().getDevicePhonenumber();
			 // This value is later sent under the "SimSerialNumber" key.
			 deviceTelephonyLine1Number = Configuration.getInstance().getDeviceSimSerialNumber();
			 deviceAndroidId = Configuration.getInstance().getDeviceAndroidID();

			// priors: serial number,phone number, SimSerialNumber, driver Id, androidID
			if (TextUtils.isEmpty(defaultPIN)){
				if (!TextUtils.isEmpty(deviceTelephonyPhoneNumber)) {
					defaultPIN = deviceTelephonyPhoneNumber;
				} else if (!TextUtils.isEmpty(deviceTelephonyLine1Number)){
					defaultPIN = deviceTelephonyLine1Number;
				}
				if (TextUtils.isEmpty(defaultPIN)){
					// A "driver" key is used even when its value is empty, and then the Android ID
					// fallback is not reached.
					if (data.containsKey("driver")) {
						defaultPIN = (String)data.get("driver");
					} else if (!TextUtils.isEmpty(deviceAndroidId)){
						defaultPIN = deviceAndroidId;
					}
				}
			}

		}
		// A caller-supplied "pin" is kept; without one and with no derived PIN the request is
		// dropped without being queued.
		if (!data.containsKey("pin"))
		{
			if (TextUtils.isEmpty(defaultPIN)) //only when empty then return
			{
				return;
			}
			data.put("pin", defaultPIN );
		}
		// Identifier keys are added only when absent and non-empty, so values from the caller take
		// precedence.
		if (!data.containsKey("PhoneNumber")) {
			if (!TextUtils.isEmpty(deviceTelephonyPhoneNumber)){
				data.put("PhoneNumber", deviceTelephonyPhoneNumber);
			}
		}
		if (!data.containsKey("SimSerialNumber"))
		{
			if (!TextUtils.isEmpty(deviceTelephonyLine1Number)) {
				data.put("SimSerialNumber", deviceTelephonyLine1Number);
			}
		}
		if (!data.containsKey("androidid"))
		{
			if (!TextUtils.isEmpty(deviceAndroidId)) {
				data.put("androidid", deviceAndroidId);
			}
		}

		// The '$' prefix keeps this marker out of the URL in getQuery while run() still sees it.
		if (isPictureData)
			data.put("$picture", "Y");
		sendRequestToServer(data);
	
		
	}
	
	
	/*---------------------------------------------------
	* Add some params to packet
	* @return true on success, false otherwise
	--------------------------------------------------*/
	private boolean addMandatoryParams(Hashtable data)
	{
		data.put("PIN", Configuration.getInstance().getDevicePIN());
		data.put("ver", Configuration.getInstance().getVersion());
		return true;
	}
	
	public String getRequestID()
	{
		return this.requestID;
	}
	
	private synchronized void sendRequestToServer(Hashtable request)
	{    
		// Without notify the worker still finds the request after its 500 ms wait; notify only
		// wakes it sooner.
		requestQueue.addElement(request);
		isProcessingRequest = true;
		notify();
	}

	protected synchronized void clearQueue()
	{
		// A request the worker has already taken is still sent.
		requestQueue.removeAllElements();
	}
	
	/*
	 * Builds the request URL; "post", "postxml" and "photo" entries become the body,
	 * keys starting with '$' are skipped and values are encoded with StringUtilitesEx.encodeURL
	 */
    protected QueryData getQuery (Hashtable data)
    {
        QueryData outQuery = new QueryData();

        StringBuffer q = new StringBuffer();

        String server = Configuration.getInstance().getServer();
        // A trailing slash is added so the query follows the path, e.g. "host/app" becomes
        // "host/app/?".
        if( !server.endsWith("/") )
            server += "/";
        q.append(server + "?");


        boolean first = true;

        // Hashtable enumeration order is unspecified, so parameter order in the URL can vary
        // between requests.
        for (Enumeration en = data.keys(); en.hasMoreElements();)
        {
            String key = (String)en.nextElement();
            if( key.equals("post") )
            {
                // If both "post" and "postxml" are present, whichever the enumeration reaches last
                // sets the body.
                outQuery.postData = new StringBuffer((String)data.get(key));
                continue;
            }
            else if( key.equals("postxml") )
            {
                outQuery.postData = new StringBuffer((String)data.get(key));
                outQuery.postData.append("\n");
                continue;
            }
            else if( key.equals("photo") )
            {
                outQuery.photoContent = (byte[])data.get("photo");
                Log.d("sendPhoto", "photolen:" + outQuery.photoContent.length);
                continue;
            }

            if (key == null || key.equals("") || key.charAt(0) == '$')
                continue;

            // The first kept key gets no separator, e.g. keys a and b give "?a=...&b=...", each
            // value passed through encodeURL.
            if (first)
                first = false;
            else
                q.append('&');

            // Apart from "photo", values must be Strings or the cast throws.
            String value = (String)(data.get(key));

            q.append(key);
            q.append('=');
            q.append(StringUtilitesEx.encodeURL(value));
        }

        outQuery.query = q.toString();
        printLog("query = " + outQuery.query);
        return outQuery;
    }
	
	protected boolean canConnect()
	{
		// Reads the queue without locking itself; run() calls it inside its synchronized block.
		return (requestQueue.size() > 0);
	}
	
	protected Hashtable getRequest()
	{
		// elementAt(0) throws on an empty queue, so call this only after canConnect returned true.
		Hashtable rc = (Hashtable) requestQueue.elementAt(0);
		if (rc == null)
			return null;
		
		requestQueue.removeElement(rc);
		return rc;
	}
	
	@Override
	public void run()
	{
		// The outer finally reports terminated() on every way out of the loop, including an
		// uncaught exception.
		try
		{
			while (true)
			{
				String u = null;
				Hashtable r = null;
				
				synchronized (this)
				{
					if (_stop)
					{
						return;
					}
					
					while (true)
					{
						try
						{
							// The wait comes before the queue check, so a backlog is served one
							// request per wake-up, up to 500 ms apart unless write() or abort()
							// notifies.
							wait(500);
						} catch (InterruptedException e)
						{
						}
						if (_stop)
						{
							return;
						}
						if (canConnect())
						{
							break;
						}
					}
					
					r = getRequest();
					if (r == null)
					{
						continue;
					}
				}
				{	// sent outside the lock, so write() and abort() don't wait for the exchange
					_isPicture = r.containsKey("$picture");
					Log.d("HttpThread", "====Runing ========= Get request");
					stringUtils.Log_This("====Runing ========= Get request");

					// An exception here is outside the request's try block, so it ends the thread
					// through the outer finally.
					QueryData qd = getQuery(r);

					// A server set with its scheme (https://...) is used as set; without one, https is used.
					u = qd.query.contains("://") ? qd.query : "https://" + qd.query;
					HttpURLConnection connection = null;
					DataOutputStream writer = null;
					InputStream input = null;
					
					try
					{
						if (!isNetwork())
						{
							throw new IOException("Network is off");
						}
						
						printLog("====Open connection to CCS server: " + u);
						if (_listener != null)
						{
							_listener.connecting(u);
						}
						
						URL url = new URL(u);
						connection = (HttpURLConnection) url.openConnection();
						if (connection != null)
						{
							// Non-ASCII characters in the body are replaced by the US_ASCII
							// encoder.
							if( !_isPicture && _isSender && qd.postData.toString().length() > 0)
							{
								String postStr = qd.postData.toString();
								Log.d("_isSending", "====post content:" + postStr);
								stringUtils.Log_This(" HttpThread post content:"+postStr);
								printLog("====post content:" + postStr);
								connection.setRequestMethod("POST");
								connection.setRequestProperty("Content-Language", "ASCII");
								connection.setDoOutput(true);
								writer = new DataOutputStream(connection.getOutputStream());
								writer.write(postStr.getBytes(StandardCharsets.US_ASCII));
								writer.flush();
							}
							else if( _isPicture  )
							{
								connection.setRequestMethod("POST");
								connection.setRequestProperty("Content-Language", "BASE64");
								connection.setDoOutput(true);
								writer = new DataOutputStream(connection.getOutputStream());
								byte[] photo = qd.photoContent;
								Log.d("_isPicture", "========photolen:" + photo.length);
								writer.write(photo);
								writer.flush();
							}
							printLog("====Waiting for responseCode====");
							// Any code other than 200 becomes a ServerException and goes through
							// the error path below.
							int rc = connection.getResponseCode();
							String rm = connection.getResponseMessage();
							
							printLog( "====Got response code from CCS gateway: " + rc + " " + rm);
							if (_listener != null)
							{
								_listener.connected(u, rc, rm);
							}
							
							if (rc == HttpURLConnection.HTTP_OK)
							{
								String contentType = connection.getContentType();
								printLog("Open Input stream from CCS and parsing: " + contentType);
								input = connection.getInputStream();

								printLog("PacketParser.parse Start");
								SysRecord sysRecord = PacketParser.parse(input, r,
										_recordsHandler != null ? _recordsHandler : new RecordsHandler());
								printLog("PacketParser.parse Finish");
								Log.d("CCS HttpThread", " SysRecord odometer = " + sysRecord.UnitOdometer);
								Log.d("CCS HttpThread", " SysRecord Messages = " + sysRecord.messages);
								Log.d("CCS HttpThread", " SysRecord tripChanges = " + sysRecord.tripChanged);
								Log.d("CCS HttpThread", " SysRecord Diagnostic = " + sysRecord.diagnostic);

								// Each flag is compared case-insensitively with "Y" and triggers
								// its own broadcast.
								if(sysRecord.messages.equalsIgnoreCase("Y"))
								{
									sendTrackBroadCast("newMessage");
								}
								if(sysRecord.tripChanged.equalsIgnoreCase("Y"))
								{
									sendTrackBroadCast("tripChanged");
								}
								if(!TextUtils.isEmpty(sysRecord.UnitOdometer))
								{
								}
								if(sysRecord.diagnostic.equalsIgnoreCase("Y"))
								{
									stringUtils.Log_This("Get diagnostic Y send sendReuqestBroadCast");
									sendReuqestBroadCast("diagnostic");
								}
								if(sysRecord.forcegps.equalsIgnoreCase("Y"))
								{
									sendForceGPSBroadCast();
								}
								if(sysRecord.message.equalsIgnoreCase("getStatusSETGPSON")&&
										sysRecord.StatusSETGPSON.equalsIgnoreCase("SET_GPS_ON")){
									// The GPS send interval is forced to 60 000 ms and the same
									// value is broadcast as the "interval" extra.
									GpsService.currentSendGPSInterval = 60*1000;
									GpsService.sendOneMinuteCounts = 0;
									Intent intent = new Intent();
									intent.setAction("com.velterex.ccstrack.gpsinterval");
									intent.putExtra("interval",60*1000);
									mContext.sendBroadcast(intent);
								}

								// parsed() is reported only after a 200 response has been fully
								// parsed.
								if (_listener != null)
								{
									_listener.parsed();
								}
								
								printLog("=========Run======== Finish");
							}else{
								throw new ServerException(rc, rm + ". Check if server available.");
							}
							isProcessingRequest = false;
						} else
						{
							throw new IOException("Http connection is null");
						}
					} catch (Exception e)
					{
						Log.d("HttpThread", "====Runing ========= Exception" + e.getMessage());
						stringUtils.Log_This("====Runing ========= Exception" + e.getMessage());
						System.out.println("HttpThread error:" + e.getMessage());
						System.out.println("HttpThread error stack:" + e.toString());
						String message;

							// InterruptedIOException is tested before IOException because it is a
							// subclass and would otherwise get the generic I/O text.
							if (e instanceof NullPointerException) {
								message = "Invalid pointer operation";
							} else if (e instanceof ServerException){
								message = ((ServerException)e).getHttpMessage();
							} else if (e instanceof InterruptedIOException) {
								message = "Timeout reached";
							} else if (e instanceof IOException){
								message = "I/O error: " + e.getMessage();
							} else {
								message = e.getMessage();
							}
						// A QuietException is still logged but not passed to the listener.
						if (!(e instanceof QuietException)) {
							error(message);
						}
						Log.d("HttpThread", "====Runing ========= Exception"+message);
						stringUtils.Log_This("====Runing ========= Exception"+message);
							isProcessingRequest = false;
					} finally
					{
						// Runs after success or failure, closing the writer, input and connection
						// while ignoring close errors, then reporting disconnected.
						isProcessingRequest = false;
						if (writer != null)
						{
							try
							{
								writer.close();
							} catch (IOException ex)
							{
							}
						}
						
						if (input != null)
						{
							try
							{
								input.close();
							} catch (IOException ex)
							{
							}
						}
						if (connection != null)
						{
							try
							{
								connection.disconnect();
							} catch (Exception e)
							{
							}
						}
						if (_listener != null)
						{
							_listener.disconnected(u);
						}
					}
				}

				// One-shot threads end here once nothing else is queued; the sender instance keeps
				// looping.
				if (_exitOnEnd && requestQueue.size() == 0)
				{
					Log.d("HttpThread", "====Runing ========= break");
					stringUtils.Log_This("====Runing ========= break");
					return;
				}
			}
		} finally
		{
			// Copied to a local so a concurrent removeListener cannot clear it between the check
			// and the call.
			HttpThreadListener listener = _listener;
			if (listener != null)
				listener.terminated();
		}
	}

	private void sendTrackBroadCast(String command)
	{
		// Carries the server command, such as "newMessage" or "tripChanged", in the "command"
		// extra.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velterex.ccs.Track");
		broadcastIntent.putExtra("command", command);
		//send broadcast to inside components
		mContext.sendBroadcast(broadcastIntent);
		stringUtils.Log_This("CCSClien server command " + command);
	}

	private void sendTrackBroadCast(String command , String unitOdometer)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velterex.ccs.Track");
		broadcastIntent.putExtra("command", command);
		broadcastIntent.putExtra("unitOdometer", unitOdometer);
		//send broadcast to inside components
		mContext.sendBroadcast(broadcastIntent);
		stringUtils.Log_This("CCSClien server command " + command);
	}

	private void sendReuqestBroadCast(String command)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velterex.ccstrack.serverrequest");
		broadcastIntent.putExtra("command", command);
		// fromAbout=false is added only for the "diagnostic" command.
		if (command.equalsIgnoreCase("diagnostic"))
		{
			broadcastIntent.putExtra("fromAbout",false);
		}

		//send broadcast to inside components
		mContext.sendBroadcast(broadcastIntent);
		stringUtils.Log_This("CCSClien server reuqest " + command);
	}
	private void sendForceGPSBroadCast()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.velterex.ccstrack.forcegps");
		mContext.sendBroadcast(broadcastIntent);
		stringUtils.Log_This("CCSClien server forcegps ");
	}
	/**
	 * Writes to logcat under the "CCS" tag and to stringUtils.Log_This.
	 */
	protected void printLog( String message)
	{
		Log.d("CCS",message);
		stringUtils.Log_This(message);
	}

	public boolean isProcessingRequest() {
		// Read without synchronization, so another thread may see a slightly stale value.
		return isProcessingRequest;
	}

	public void abort()
	{
		// _stop is set before notify so the woken worker sees it; an exchange already in progress
		// finishes first.
		_stop = true;
		synchronized (this)
		{
			notify();
		}
	}
	
	protected void error(String text)
	{
		if (_listener != null)
		{
			_listener.error(text);
		}
	}
	
	/**
	 * After notifying the listener it shows a modal dialog on Configuration's context; any failure
	 * to build or show it is only logged.
	 */
	public void errorSync(String text)
	{
		error(text);
		
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(Configuration.getInstance().getContext());
			builder.setMessage(text).setTitle("System Message").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							
						}

					});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e)
		{
			Log.d("CCS", "showAlert exception:" + e.getMessage());
		}
	}
	
	protected void message(String text)
	{
		// Routed to the listener's error callback like any other error.
		error(text);
	}
	
	protected String getPIN()
	{
		 return Configuration.getInstance().getDevicePIN();
	}

	public static boolean isNetwork() {
		return true;
	}
}
