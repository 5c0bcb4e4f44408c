/*
 * Defines a configuration store behind a static facade: each static accessor forwards to the
 * single protected instance, which a concrete subclass must assign first, or the call throws
 * NullPointerException. Integer selectors pick computed objects or ints from getObject and getInt,
 * while string keys name persisted preference entries read and written through getPref and
 * setPref.
 */
package com.gardavik.api;

public abstract class ConfigureHelper {

    /**
     * Shared by all the static accessors; DefaultConfigureHelper.init assigns it, and only when it
     * is still null.
     */
    protected static ConfigureHelper instance;

    /**
     * Selectors for getObjectValue and getIntValue. They are not preference keys, and the subclass
     * decides what each one returns.
     */
    public static final int FILEDIR        = 1;
    public static final int LOGINURL       = 2;
    public static final int UPLOADURL      = 3;
    public static final int LIVEVIDEOCONTROL = 4;
    public static final int HOSTNAME       = 5;
    public static final int SHAREDPREFERENCE = 6;
    public static final int HTTPHOST         = 7;
    public static final int BROADCASTACK     = 8;
    public static final int BROADCAST        = 9;
    public static final int CHANNELSTOP      = 10;
    public static final int DOPLAY           = 11;
    public static final int MOBILECONFIG     = 12;
    public static final int TSLENGTH         = 13;
    public static final int HBINTERVAL       = 14;
    public static final int VIDEOQUALITY     = 17;
    public static final int PICTUREQUALITY   = 18;
    public static final int POSITION         = 19;
    public static final int NETWORKAVAILABLE = 20;
    public static final int BASEURL          = 21;
    public static final int VIDEOINFOACTIONFORANDROID = 22;

    /**
     * Preference key names; changing one of these strings orphans any data already saved under the
     * old name.
     */
    public static final String APP_ID = "vtc_sdk_app_id";

    public static final String CAMERA_ID        = "cameraId";

    public static final String USER_LOGIN_NAME  = "username_login";
    public static final String USER_ID          = "username_title";
    public static final String USER_NICKNAME    = "username_nickname";
    public static final String USER_PASSWORD    = "password_title";
    public static final String PORTRAIT = "portrait";

    public static final String SERVER_IP        = "serverIP_title";
    public static final String SERVER_PORT      = "serverPORT_title";
    public static final String XMPP_PORT        = "xmppPORT_title";

    public static final String HARD_DECODE      = "hard_decode";
    public static final String HARD_CODE        = "hard_code";

    public static final String STUN_SERVER_ADDR = "stun_server_addr";
    public static final String TURN_SERVER_ADDR = "turn_server_addr";

    public static final String USER_UOID = "uoid";
    public static final String VENDOR = "vendor";
    public static final String IM_HOST = "IM_Host";

    public static Object getObjectValue(int type) {
        return instance.getObject(type);
    }
    
    public static int getIntValue(int type) {
        return instance.getInt(type);
    }

    public static void setPrefValue(String key, String value) {
        instance.setPref(key, value);
    }

    public static void setPrefValue(String key, int value) {
        instance.setPref(key, value);
    }

    /**
     * Returns defval when the key is absent, so passing null as defval lets callers detect a
     * missing entry.
     */
    public static String getPerfValue(String key, String defval) {
        return instance.getPref(key, defval);
    }

    protected abstract Object getObject(int type);
    protected abstract int getInt(int type);
    protected abstract void setPref(String key, String value);
    protected abstract void setPref(String key, int value);
    protected abstract String getPref(String key, String defval);

}
