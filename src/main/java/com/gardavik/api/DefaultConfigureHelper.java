/*
 * Implements the configuration store on the app's default SharedPreferences. It persists server
 * host and port and derives from them an HttpHost and a base URL, which it keeps in fields. On
 * construction it loads the saved host and port, falling back to built-in defaults, rebuilds the
 * derived values and writes both settings back, so the preferences hold them afterward. The static
 * updateHostName and updateServerPort update the live fields and the saved entries together; they
 * cast the shared instance, so they work only after init has installed this class. Fixed relative
 * servlet paths, quality settings and network state are served through getObject and getInt.
 */
package com.gardavik.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.apache.http.HttpHost;

public class DefaultConfigureHelper extends ConfigureHelper {

    /**
     * Holds tunables read by getInt. The static parameters object is shared and mutable, so
     * changing TSLENGTH affects every later TSLENGTH lookup.
     */
    public static class ConfigParameters{

        public int TSLENGTH = 2;

    }

    public static ConfigParameters parameters = new ConfigParameters();
    private SharedPreferences settingPreferences;
    private Context context;
    /**
     * A value of 1 makes getInt read the local video quality key, and any other value the
     * broadcast key; it is set through setBroadCastMode.
     */
    private int broadcastMode = 1;
    private String baseURL;
    
    private String hostname;

    private HttpHost httpHost;
    private int PORT = 8080;

    private String PROTOCAL = "http://";
    private String application_name = "/LiveVideoServer/";

    private final String default_server = "www.liveserver.example";

    public static void init(Context app) {
        if(null == instance) {
            instance = new DefaultConfigureHelper(app);
        }
    }

    /**
     * Reads the saved host and port first, so a previously configured server carries over to the
     * next run; a saved port that is not a valid integer makes Integer.parseInt throw here.
     */
    protected DefaultConfigureHelper(Context app){

        context = app;
        settingPreferences = PreferenceManager.getDefaultSharedPreferences(app);

        /* read default host name */
        String host = getPref(SERVER_IP, default_server);
        String server_port = getPref(SERVER_PORT, PORT + "");
        if(server_port != null && server_port != "" && server_port.length() > 0)
            PORT = Integer.parseInt(server_port);

        updateHost(host);

        // Writing the settings back means later getPref calls for SERVER_IP and SERVER_PORT return
        // the values actually in use, defaults included.
        setPref(SERVER_IP, host); 
        setPref(SERVER_PORT, PORT + ""); 

    }

    /**
     * Path entries are relative to the application path and carry no scheme or host; for example,
     * LOGINURL gives "/LiveVideoServer/servlet/LoginActionForAndroid".
     */
    @Override
    protected Object getObject(int type) {
        switch(type) {
            case FILEDIR: 
                return Environment.getExternalStorageDirectory().getPath()  + "/vtcVideo/";

                /* The following is vcas actions */
            case LOGINURL:
                return this.application_name + "servlet/LoginActionForAndroid";

            case VIDEOINFOACTIONFORANDROID:
                return this.application_name + "servlet/VideoInfoActionForAndroid";
            case UPLOADURL:
                return null;
            case LIVEVIDEOCONTROL:
                return this.application_name + "servlet/LiveControlAction";

            case BROADCASTACK:
                return this.application_name + "ajx/broadcastAck.do"; 
            case BROADCAST:
                return this.application_name + "ajx/broadcast.do"; 
            case CHANNELSTOP:
                return this.application_name + "ajx/channelStop.do"; 
            case DOPLAY:
                return this.application_name + "ajx/play.do";
            case MOBILECONFIG:
                return this.application_name + "ajx/mobileConfigure.do";

            case HOSTNAME:
                return this.hostname;

            case SHAREDPREFERENCE:
                return this.settingPreferences;
            case HTTPHOST: 
                return this.httpHost;
            // Boxed as a Boolean and computed fresh on each call.
            case NETWORKAVAILABLE:
                return isNetworkAvailable(this.context);
            // Rebuilt by updateHost and updatePort whenever the host or port changes.
            case BASEURL:
                return baseURL;
            default: 
                return null;
        }
    }

    @Override
    protected int getInt(int type) {
        switch(type){
            case TSLENGTH:
                return parameters.TSLENGTH;
            case VIDEOQUALITY:
                // Quality values are stored as strings. A missing key reads as "1", and a stored
                // value that does not parse, such as "high", also yields 1.
                String value = "0";
                if(broadcastMode == 1) {
                    value = settingPreferences.getString("local_video_quality", "1");
                } else {
                    value = settingPreferences.getString("broadcast_video_quality", "1");
                }
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                return 1;
            case PICTUREQUALITY:
                try {
                    return Integer.parseInt(settingPreferences.getString("photo_quality", "1"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            // Unknown selectors return 0.
            default:
                return 0;
        }
    }

    private void updateHost(String hostname) {

        String server_port = getPref(SERVER_PORT, PORT + "");
        if(server_port != null && server_port != "" && server_port.length() > 0)
            PORT = Integer.parseInt(server_port);

        this.hostname = hostname;

        httpHost = new HttpHost(hostname, PORT);
        baseURL = PROTOCAL + hostname + ":" + PORT + application_name;
    }


    public static void updateHostName(String hostname) {
        updateHostName(hostname, null);
    }

    /**
     * A null hostname leaves the host untouched. IM_HOST takes IM when it is given and otherwise
     * follows hostname; it stays unchanged only when both are null. The cast throws
     * ClassCastException if another subclass owns the instance.
     */
    public static void updateHostName(String hostname, String IM) {
        if(null != hostname) {
        ((DefaultConfigureHelper)instance).updateHost(hostname);
        setPrefValue(SERVER_IP, hostname);  
        }
        if(null != IM) {
            setPrefValue(IM_HOST, IM);
        } else if(null != hostname) {
            setPrefValue(IM_HOST, hostname);
        }

    }

    /**
     * Takes the host from preferences rather than from the field, then rebuilds HttpHost and the
     * base URL for the new port; serverPort must parse as an integer.
     */
    private void updatePort(String serverPort){
        hostname = getPref(SERVER_IP, default_server);
        PORT = Integer.parseInt(serverPort);
        httpHost = new HttpHost(hostname, PORT);
        baseURL = PROTOCAL + hostname + ":" + PORT + application_name;
    }

    /**
     * Null is ignored; the live fields are updated before the preference is saved.
     */
    public static void updateServerPort(String serverPort){
        if(null != serverPort){
            ((DefaultConfigureHelper)instance).updatePort(serverPort);
            setPrefValue(SERVER_PORT, serverPort);
        }
    }

    public static void setBroadCastMode(int mode) {
        ((DefaultConfigureHelper)instance).broadcastMode = mode;
    }

    /**
     * commit writes synchronously on the calling thread, and its success flag is ignored.
     */
    @Override
    protected void setPref(String key, String value) { 
        SharedPreferences.Editor editor = settingPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    protected String getPref(String key, String defval) {
        return settingPreferences.getString(key, defval);
    }

    @Override
    protected void setPref(String key, int value) { 
        SharedPreferences.Editor editor = settingPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * True only when an active network exists and its type is not -1; a missing
     * ConnectivityManager counts as no network.
     */
    public static boolean isNetworkAvailable(Context app){
        ConnectivityManager connectivity = 
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // -1 means no connection type
            if(info !=null && info.getType() != -1)
                return true;
            else
                return false;
        }
        return false;
    }
}
