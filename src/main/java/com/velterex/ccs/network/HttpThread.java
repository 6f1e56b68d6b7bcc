/*
 * Runs queued HTTP requests one at a time on a background thread. Callers hand a Hashtable of
 * parameters to write, which queues it and wakes the thread. run takes the oldest request under
 * the thread's own lock, turns it into a query URL and optional POST body with getQuery, and sends
 * it outside the lock. A 200 response goes to PacketParser with a RecordsHandler. Progress and
 * failures go to an optional HttpThreadListener. Threads from the newInstance family stop once
 * their queue is empty, while the shared sender from getSenderInstance keeps waiting until abort
 * is called.
 */
package com.velterex.ccs.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.StringUtilitesEx;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HttpThread extends Thread {
    /**
     * Device serial number from Configuration, overwritten each time any HttpThread is
     * constructed; static, so every thread shares it.
     */
    public static String pin = "";
    private boolean                        _stop = false;
    private HttpThreadListener             _listener;
	/**
	 * Pending parameter tables, oldest first; run and sendRequestToServer touch it under this
	 * thread's monitor.
	 */
	private Vector                         requestQueue= new Vector();
    /**
     * When true, run ends after a request if the queue is empty, firing terminated.
     */
    private boolean                        _exitOnEnd = false;
    /**
     * When true, every request is sent as POST, even with an empty body.
     */
    private boolean	               	   _isSender = false;
    private RecordsHandler                 _recordsHandler = null;
	private static HttpThread              _instance = null;
    /**
     * Set when a request is queued and cleared after any request finishes, so it can read false
     * while other requests still wait.
     */
    private boolean                        isProcessingRequest = false;
	private String                         requestID = "";
	
	protected HttpThread(boolean exitOnEnd,boolean isSender) {
		_exitOnEnd = exitOnEnd;
		_isSender = isSender;
		_listener = null;
		pin = getDeviceSerialNumber();
    
	}
	
    public static HttpThread newInstance() {
        HttpThread http = new HttpThread(true,false);
        http.start();
        return http;
    }

    /**
     * Start a sender Http thread that always posts its requests.
     * @return the started thread
     */
    public static HttpThread newLocInstance() {
        HttpThread http = new HttpThread(true,true);
        http.start();
        return http;
    }

    /**
     * return inactive thread instance w/o start
     * @return the thread, not yet started
     */
    public static HttpThread newInactiveInstance() {
        return new HttpThread(true,false);
    }
    
    /**
     * Lazily creates and starts the one shared sender, which forces POST and never exits on an
     * empty queue.
     */
    public static HttpThread getSenderInstance() {
		if (_instance == null) {
			_instance = new HttpThread(false,true);
			_instance.start();
		}
		return _instance;
	}

    /**
     * Reports whether an active network is connected, turning any exception into false.
     */
    public static boolean isNetwork(Context context)
    {
        try {

            return isNetworkConnetionWorking(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    public static boolean isNetworkConnetionWorking(Context context){

        boolean isWorking = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null){

            if(activeNetworkInfo.isConnected())
                isWorking = true;

        }
        return isWorking;

    }
	
	public void setRecordsHandler(RecordsHandler recordsHandler) {
		_recordsHandler = recordsHandler;
	}
	
	public void setListener(HttpThreadListener listener) {
		_listener = listener;
	}
	
	public void removeListener() {
		_listener = null;
	}
	
	public HttpThreadListener getListener() {
		return _listener;
	}
	
	/**
	 * Records the request id from key requestID or, failing that, requestid, lowercased, or empty
	 * if neither is present. The field keeps only the latest write, not the id of the request
	 * being run.
	 */
	public void write(Hashtable params) {
		String req_id = (String) params.get("requestID");
		if (req_id == null) req_id = (String) params.get("requestid");
		if (req_id==null) {
			requestID="";
		} else {
			requestID = req_id.toLowerCase();
		}
		sendRequestToServer(params);
	}
	public String getRequestID() {
		return requestID;
	}
	
	/**
	 * Appends to the queue and notifies the waiting run loop so it need not wait out its full 500
	 * ms poll.
	 */
	private synchronized void sendRequestToServer(Hashtable params) {
		requestQueue.addElement(params);
        this.isProcessingRequest = true;
		notify();
	}
	
	protected synchronized void clearQueue() {
		requestQueue.removeAllElements();
	}
  
    /**
     * Builds the request from a parameter table. Plain entries become server?name=value pairs,
     * URL-encoded and joined by '&' in Hashtable enumeration order, e.g. {a=1, b=2} gives
     * host/?a=1&b=2 or host/?b=2&a=1. The post sub-table yields newline-separated body lines: gps
     * and rlu raw first, then name=encoded value lines, then deliverpostxml raw last; postxml is
     * added raw. A postimage value replaces the whole body, and keys starting with '$' are
     * skipped.
     */
    protected QueryData getQuery(Hashtable params) {
        QueryData result = new QueryData();
        StringBuffer sb = new StringBuffer();

        String server = Configuration.getInstance().getServer();

        // Ensures a trailing slash so the query reads server/?..., e.g. host/path becomes
        // host/path/?a=1.
        if (!server.endsWith("/")) {
            server = server + "/";
        }

        sb.append(server + "?");

        StringBuffer post_sb = new StringBuffer();

        if (params.containsKey("post")) {
            Hashtable post = (Hashtable) params.get("post");

            if (post.containsKey("gps")) {
                post_sb.append((String) post.get("gps"));
                post_sb.append("\n");

                // Removing gps and rlu here keeps the loop below from adding them again as encoded
                // name=value lines; this changes the caller's table.
                post.remove("gps");
            }

            if (post.containsKey("rlu")) {
                post_sb.append((String) post.get("rlu"));
                post_sb.append("\n");

                post.remove("rlu");
            }
        }

        Enumeration enumeration = params.keys();
        boolean first = true;
        String deliverPostXML = "";
        while (enumeration.hasMoreElements()) {
            String attrName = (String) enumeration.nextElement();
            if (attrName.equals("post")) {
                Hashtable post = (Hashtable) params.get(attrName);
                Enumeration xmlEnum = post.keys();
                while (xmlEnum.hasMoreElements()) {
                    String xmlAttrName = (String) xmlEnum.nextElement();
                    String xmlValue = (String) post.get(xmlAttrName);
                    if (xmlAttrName.equalsIgnoreCase("deliverpostxml")){
                        deliverPostXML = xmlValue;
                    } else {
                        post_sb.append(xmlAttrName);
                        post_sb.append('=');
                        post_sb.append(StringUtilitesEx.encodeURL(xmlValue));
                        post_sb.append("\n");
                    }
                }
                // deliverpostxml is held back so it lands after all name=value lines, whatever the
                // enumeration order.
                if (deliverPostXML.length() > 0){
                    post_sb.append(deliverPostXML);
                    post_sb.append("\n");
                }
                result.postData = post_sb;

            } else if (attrName.equals("postxml")) {
                post_sb.append((String) params.get(attrName));
                post_sb.append("\n");
                result.postData = post_sb;

            } else if (attrName.equals("postimage")
                    || attrName == null
                    || attrName.equals("")
                    || attrName.charAt(0) == '$') {
                // pass

            } else {
                if (first) {
                    first = false;

                } else {
                    sb.append('&');
                }

                String value = (String) params.get(attrName);
                sb.append(attrName);
                sb.append('=');
                sb.append(StringUtilitesEx.encodeURL(value));
            }
        }

        enumeration = params.keys();

        while (enumeration.hasMoreElements()) {
            String attrName = (String) enumeration.nextElement();

            // Second pass so a postimage body overrides any post or postxml body regardless of key
            // order.
            if (attrName.equals("postimage")) {
                String attrValue = (String) params.get(attrName);
                result.postData = new StringBuffer(attrValue);
                break;
            }
        }

        result.query = sb.toString();
        CCSLog.d("HttpThread", "query:" + result.query);

        // Bodies of 1024 characters or more are logged by length only, keeping large image
        // payloads out of the log.
        if (result.postData.length() < 1024) {
                CCSLog.d("HttpThread", "Post XML:" + result.postData.toString());
        } else {
            CCSLog.d("HttpThread", "Post image length:" + result.postData.length());
        }
        
        return result;
    }

    protected boolean canConnect() {
        return requestQueue.size()>0;
    }

    /**
     * Takes the oldest request; the caller must hold the lock and have checked canConnect, since
     * elementAt(0) throws on an empty queue.
     */
    protected Hashtable getRequest() {
        Hashtable params = (Hashtable) requestQueue.elementAt(0);
        if (params!=null) {
            requestQueue.removeElement(params);
        }
        return params;
    }

    /**
     * Under the lock, waits in 500 ms slices until a request is queued or abort is called, then
     * takes one request; sends it and reports to the listener outside the lock. The outer finally
     * fires terminated on every exit path.
     */
    public void run() {
        try {
            while (true) {
                Hashtable params;
                synchronized(this) {
                    if (_stop) {
                        return;
                    }
                
                    // Waits at least once even with a request already queued, so a request can
                    // start up to 500 ms late unless write's notify arrives; _stop is checked
                    // after every wake.
                    do {
                        try{ wait(500); } catch(InterruptedException e){}
                        
                        if (_stop) {
                            return;
                        }
                    } while (!canConnect());
                    printLog("Connection is ready");

                    params = getRequest();
                    if (params == null) {
                        continue;
                    }
                }
                // The request runs outside the lock, so write() and abort() need not wait for it.
                QueryData qData = getQuery(params);
                // A server set with its scheme (https://...) is used as set; without one, https is used.
                String server = qData.query.contains("://") ? qData.query : "https://" + qData.query;

                HttpURLConnection urlConnection = null;
                InputStream inputStream = null;

                try {
                    printLog("Open connection to CCS server: " + server);
                    if (_listener!=null) {
                        _listener.connecting(server);
                    }
                                   
                    inputStream = null;
                    URL url = new URL(server);
                      
                    urlConnection= (HttpURLConnection) url.openConnection();
                    if (urlConnection == null) {
                        throw new IOException("Http connection is null");
                    }
                    
                    // Uses POST for sender threads or any non-empty body, otherwise the default
                    // GET; getOutputStream opens the connection.
                    if (_isSender || qData.postData.length() > 0) {
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Content-Language", "ASCII");
                        urlConnection.setDoOutput(true);

                        DataOutputStream stream = new DataOutputStream(urlConnection.getOutputStream());
                        // The body is encoded as US-ASCII, so any non-ASCII character is sent as
                        // '?'.
                        stream.write(qData.postData.toString().getBytes(StandardCharsets.US_ASCII));
                        stream.flush();
                    }

                    printLog("Waiting for response from server");
                    int responseCode = urlConnection.getResponseCode();
                    String message = urlConnection.getResponseMessage();
                    printLog("Got response code from CCS gateway: " + responseCode + " " + message);
                    
                    if (_listener!=null) {
                        _listener.connected(server,responseCode,message);
                    }
                    
                    // Any status other than 200, including other 2xx codes, is raised as
                    // ServerException after the listener has seen the code.
                    if(responseCode != HttpURLConnection.HTTP_OK) {
                        throw new ServerException(responseCode, message + ". Check if server available.");
                    }

                    printLog("Open Input stream from CCS and parsing: " + urlConnection.getContentType());
                    inputStream = urlConnection.getInputStream();

                    // Parses the response with the configured RecordsHandler, or a fresh default
                    // one when none is set.
                    PacketParser.parse(inputStream,params,(_recordsHandler!=null) ? _recordsHandler : new RecordsHandler());
                    
                    printLog("Parsed.");

                        if (_listener!=null) {
                            printLog("Parsed Listener1 before");
                            _listener.parsed();
                            printLog("Parsed Listener1 after");
                        } else {
                            printLog("Parsed.");

                            if (_listener!=null) {
                                printLog("Parsed Listener2 before");
                                _listener.parsed();
                                printLog("Parsed Listener2 after");
                            }
                        }
                     
                } catch(Exception e) {
                    System.out.println("HttpThread error:"+e.getMessage());
                    System.out.println("HttpThread error stack:" + e.toString());
                    String errorMsg = null;

                    // InterruptedIOException is tested before IOException because it is a
                    // subclass; timeouts would otherwise be reported as generic I/O errors.
                    if (e instanceof NullPointerException) {
                        errorMsg = "Invalid pointer operation";

                    } else if (e instanceof ServerException) {
                        errorMsg = ((ServerException) e).getHttpMessage();

                    } else if (e instanceof InterruptedIOException) {
                            errorMsg = "Timeout reached";

                    } else if (e instanceof IOException) {
                        errorMsg = "I/O error: " + e.getMessage();

                    } else {
                        errorMsg = e.getMessage();
                    }
                    CCSLog.d("CCS", "HttpThread Run Exception:" + errorMsg);

                    // A QuietException is only reported by email, never passed to the listener's
                    // error callback.
                    if (e instanceof QuietException) {
                        UiUtils.sendEmail("Error information HttpThread Run Exception");
                    } else {
                        error(errorMsg);
                    }
                } finally {
                    // Cleanup runs for success and failure alike, so disconnected always follows
                    // the connecting call for the same server string.
                    isProcessingRequest = false;

                    if(inputStream != null) {
                         try{ inputStream.close(); } catch(IOException e) {}
                    }

                    if (urlConnection != null) {
                        try {
                            urlConnection.disconnect();
                        } catch (Exception e){}
                    }

                    if (_listener!=null) {
                        _listener.disconnected(server);
                    }
                }
                
                // One-shot threads end here once the queue is empty; a request queued later is
                // never run by this thread.
                if (_exitOnEnd) {
                    // Exit once the queue has been drained.
                    if (requestQueue.size()==0) {
                        break;
                    }
                }
            }

        } finally {
            if (_listener!=null) {
                _listener.terminated();
            }
        }
    }
    
    protected void printLog(String message){
    	CCSLog.d("CCS", message);
    }
    
  
    public boolean isProcessingRequest() {
        return this.isProcessingRequest;
    }
    
    /**
     * Sets _stop and wakes a waiting run loop, which then returns. A request already being sent
     * still completes, and queued ones are dropped unrun.
     */
    public void abort() {
        _stop = true;
        synchronized(this) {
            notify();
        }
    }
    
    protected void error(String text) {
        if (_listener!=null) {
        	_listener.error(text);
        }
    }
            
    /**
     * Reports text to the listener, then shows a modal OK dialog on Configuration's Context;
     * failures to build or show it are logged and emailed rather than thrown.
     */
    public void errorSync(String text) {
        error(text);
        
        try 
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(Configuration.getInstance().getContext(),R.style.MyAlertDialogStyle);
            builder.setMessage(text)
                   .setTitle("System Message")
                   .setCancelable(false)
                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                   });

           AlertDialog alert = builder.create();
           alert.show();

       } catch(Exception ex) {
           CCSLog.d("CCS", "showAlert exception:" + ex.getMessage());
           UiUtils.sendEmail("Error information: HttpThread showAlert exception:");
       }
    }
    
    protected void message(String text) {
        error(text);
    }
    
    protected String getDeviceSerialNumber() {
        return Configuration.getInstance().getDeviceSerialNumber();
    }
}
