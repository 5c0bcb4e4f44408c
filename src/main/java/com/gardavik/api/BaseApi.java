/*
 * Provides one shared client facade. A single BaseApi holds the app Context and a ServerRequest,
 * and hands most account, friend, search and profile calls straight to ServerRequest along with
 * the caller's callbacks. Server host, port, credentials and cached profile values live in the
 * preference store reached through ConfigureHelper's static methods, so BaseApi itself keeps only
 * the login callback and a copy of the base URL. Construction must install DefaultConfigureHelper
 * before any preference access, and each login refreshes the base URL before starting the
 * asynchronous login. File uploads and raw HTTP calls go through one static AutoLoginHttpClient
 * that every caller shares.
 */
package com.gardavik.api;

import android.content.Context;

import com.gardavik.server.FileDownload;
import com.gardavik.server.FileUpload;
import com.gardavik.server.Log;
import com.gardavik.server.ServerRequest;
import com.gardavik.utils.httpClient.AutoLoginHttpClient;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class BaseApi {

    private final static String TAG = "Base";
    public static boolean LOG      = true;

    public static final int LOGIN_HTTP_OK          = 0;
    public static final int LOGIN_HTTP_FAILED      = 1;
    public static final int LOGIN_HTTP_INVALID     = 2;
    public static final int LOGIN_HTTP_NOT_FOUND   = 6;

    public static final int REGISTER_OK = 0;
    public static final int REGISTER_FAILED = 1;
    public static final int REGISTER_ALREADY_REGISTERED = 2;
    public static final int REGISTER_NICK_ALREADY_REGISTERED = 3;
    public static final int REGISTER_PHONE_ALREADY_REGISTERED =4;

    /**
     * Public upload type codes accepted by uploadFile, which maps each one to FileUpload's own
     * constant; any other value fails at once.
     */
    public static final int UPLOAD_IMAGE = 0;
    public static final int UPLOAD_VOICE = 1;
    public static final int UPLOAD_VIDEO = 2;

    private static BaseApi instance = null;
    /**
     * This field is static and is set when the class loads, so every execute call and every upload
     * shares this client until setAutoLoginHttpClient replaces it.
     */
    private static AutoLoginHttpClient mAutoLoginHttpClient = AutoLoginHttpClient.getInstance();

    private ServerRequest serverRequest;
    public  Context app;
    private LoginCallback cbLogin = null;
    /**
     * Copy of the configured base URL, assigned only in init(). It stays null until a login call,
     * and it does not follow later setServer or setServerPort changes until the next login.
     */
    private String baseURL;

    /**
     * Only the first call creates the instance; later calls return it unchanged and ignore the ctx
     * and appid they pass.
     */
    public static BaseApi getInstance(Context ctx, String appid) {
        if(null == instance) {
            instance = new BaseApi(ctx, appid);
        }
        return instance;
    }

    BaseApi(Context ctx, String appid) {
        app = ctx;
        serverRequest = new ServerRequest(this);

        // Order matters here: init installs the ConfigureHelper instance that setPrefValue
        // dereferences, so saving the app id first would throw NullPointerException in a fresh
        // process.
        DefaultConfigureHelper.init(ctx);
        ConfigureHelper.setPrefValue(ConfigureHelper.APP_ID, appid);
    }

    public interface RegisterCallback{
        void onResult(int result, String message, int att_num);
    }

    public interface LoginCallback{
        void onStatus(int status);
    }

    public static interface OperateCallback{
        void onSuccess();
        void onFailure(String error);
    }

    public static interface GetUserInfoCallback {
        void onSuccess(Map<String,String>info);
        void onFailure(String error);
    }

    public static interface SearchUsersCallback {
        void onSuccess(List<UserItem> items, int count);
        void onFailure();
    }

    public static interface OperateFileCallback{
        void onProgress(int now, int total);
        void onSuccess(Map<String,String> info);
        void onFailure(String error);
    }

    /**
     * The host is saved as the server, and also as the IM host, before the request is handed to
     * ServerRequest; the result comes back through cb, and tag is passed along unchanged.
     */
    public void register(String userId, String password, 
            String HOST_NAME, String appid, String apptoken,
            RegisterCallback cb, int tag) {

        setServer(HOST_NAME);                                                              
        serverRequest.register_thirdparty(userId, password, appid, apptoken, cb, tag); 
    }    

    /**
     * Same host handling as the third-party overload, but it sends phone, nickname, timestamp and
     * authcode instead of app credentials.
     */
    public void register(String userId,String telephone,String password,
                         String HOST_NAME,String nickname,String timestamp,
                         String authcode,RegisterCallback cb, int tag) {
        
        setServer(HOST_NAME);
        serverRequest.register(userId, telephone, password, nickname, timestamp, authcode, cb, tag);
    }

    public void setLoginCallback(LoginCallback cb) {
        cbLogin = cb;
    }

    /**
     * Passes a null IM host, so updateHostName also stores host as IM_HOST; a null host changes
     * nothing.
     */
    public void setServer(String host) {
        DefaultConfigureHelper.updateHostName(host, null);
    }

    public void setServerPort(String serverPort){
        DefaultConfigureHelper.updateServerPort(serverPort);
    }

    /**
     * True only when login name, user id and password are all stored; if any one is missing, the
     * result is false even when the other two are present.
     */
    public boolean hasSavedUser() {
        return (null != ConfigureHelper.getPerfValue(ConfigureHelper.USER_LOGIN_NAME, null))
            && (null != ConfigureHelper.getPerfValue(ConfigureHelper.USER_ID, null))
            && (null != ConfigureHelper.getPerfValue(ConfigureHelper.USER_PASSWORD, null));
    }

    /**
     * Takes a snapshot of the BASEURL object; this is the only place that assigns BaseApi.baseURL.
     */
    private void init() {
        baseURL = (String)ConfigureHelper.getObjectValue(ConfigureHelper.BASEURL);
    }

    /**
     * Refreshes baseURL without starting a network login.
     */
    public void login() {
         init();
    }

    /**
     * Credentials are saved to preferences before the asynchronous login starts and stay saved
     * afterward, which is part of what hasSavedUser checks.
     */
    public void login(String user, String password) {
        ConfigureHelper.setPrefValue(ConfigureHelper.USER_LOGIN_NAME, user);
        ConfigureHelper.setPrefValue(ConfigureHelper.USER_PASSWORD, password); 
        init();
        serverRequest.asyncLogin();
    }

    /**
     * setServer runs first so that init picks up the base URL rebuilt for the new host.
     */
    public void login(String user, String password, String host) {
        setServer(host);
        login(user, password);
    }


    public void networkChanged(){
         serverRequest.reset();
    }

    /**
     * These profile and server getters read only the cached preferences and make no server call;
     * each returns null when its value was never stored.
     */
    public String getMyId() {
        return ConfigureHelper.getPerfValue(ConfigureHelper.USER_ID, null);
    }

    public String getMyPortrait() {
        return ConfigureHelper.getPerfValue(ConfigureHelper.PORTRAIT, null);
    }

    public String getMyNick() {
        return ConfigureHelper.getPerfValue(ConfigureHelper.USER_NICKNAME, null);
    }

    public String getStunServer() {
        return ConfigureHelper.getPerfValue(ConfigureHelper.STUN_SERVER_ADDR, null);
    }

    public String getTurnServer() {
        return ConfigureHelper.getPerfValue(ConfigureHelper.TURN_SERVER_ADDR, null);
    }

    public String getServer() {
        return ConfigureHelper.getPerfValue(ConfigureHelper.SERVER_IP, null);
    }

    public String getIMServer() {
        return ConfigureHelper.getPerfValue(ConfigureHelper.IM_HOST, null);
    }

    public void logout() {
        serverRequest.asyncLogout();
    }

    /**
     * Null before the first login call; see the baseURL field.
     */
    public String getBaseURL(){
        return baseURL;
    }

    public void requestAddFriend(String user, OperateCallback cb) {
        serverRequest.requestAddFriend(user, cb);
    }

    public void requestRemoveFriend(String id, OperateCallback cb) {
        serverRequest.requestRemoveFriend(id, cb);
    }

    public void agreeAddFriend(String user, OperateCallback cb) {
        serverRequest.agreeAddFriend(user, cb);
    }

    public void refuseAddFriend(String user, OperateCallback cb) {
        serverRequest.refuseAddFriend(user, cb);
    }

    /**
     * Forwards to the one registered callback; with none set, the status is dropped.
     * setLoginCallback replaces the listener rather than adding another.
     */
    public void notifyLoginStatus(int status) {
        if(cbLogin != null) {
            cbLogin.onStatus(status);
        }
    }

    public void getUserDetails(String id, GetUserInfoCallback cb) {
        serverRequest.getUserDetails(id, cb);
    }

    /**
     * Fetches the full profile for the current user id, swaps in the new nickname and sends the
     * whole map back, so all other fields are resubmitted unchanged. If the fetch fails, the error
     * goes to cb and no change is sent, so cb must be non-null. The cached nickname is not updated
     * here; myProfileChanged does that.
     */
    public void changeMyNick(String nick, final OperateCallback cb) {
        getUserDetails(getMyId(), new GetUserInfoCallback() {
            @Override
            public void onSuccess(Map<String, String> info) {
                info.remove("nickname");
                info.put("nickname", nick);
                serverRequest.changeProfile(info, cb);
            }
            @Override
            public void onFailure(String error) {
                cb.onFailure(error);
            }

        });
    }

    public void changeMyPortrait(String path, final OperateCallback cb) {
        serverRequest.changePortraint(path, cb);
    }

    /**
     * Reloads the current user's profile and copies nickname and headIcon into the cached
     * USER_NICKNAME and PORTRAIT preferences. A key missing from the reply leaves the old cached
     * value, and cb.onSuccess still fires even when neither key was present.
     */
    public void myProfileChanged(final OperateCallback cb) {
        getUserDetails(getMyId(), new GetUserInfoCallback() {
            @Override
            public void onSuccess(Map<String, String> info) {
                String nick = info.get("nickname");
                if(null != nick) {
                    ConfigureHelper.setPrefValue(ConfigureHelper.USER_NICKNAME, nick);
                    Log.d(TAG, "my nick changed: " + nick); 
                }
                String portrait = info.get("headIcon");
                if(null != portrait) {
                    ConfigureHelper.setPrefValue(ConfigureHelper.PORTRAIT, portrait);
                    Log.d(TAG, "my port changed: " + portrait); 
                }
                cb.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                Log.d(TAG, "query my info failed");
                cb.onFailure(error);
            }

        });
    }

    public void downloadFile(String url, boolean noBaseUrl, String pathToSave, OperateFileCallback callback){
        if(noBaseUrl) {
            FileDownload.Download(baseURL + url, pathToSave, callback);
        } else {
            FileDownload.Download(url, pathToSave, callback);
        }
    }

    public void uploadFile(int type, String path, OperateFileCallback cb) {

        int thirdType;
        switch(type){
            case UPLOAD_IMAGE:
                thirdType = FileUpload.UPLOAD_IMAGE;
                break;
            case UPLOAD_VOICE:
                thirdType = FileUpload.UPLOAD_VOICE;
                break;
            case UPLOAD_VIDEO:
                thirdType = FileUpload.UPLOAD_VIDEO;
                break;
            // An unknown type, for example 3, is rejected synchronously with "Invalid Type" before
            // any FileUpload is created.
            default:
                cb.onFailure("Invalid Type");
                return;
        }
        new FileUpload(mAutoLoginHttpClient, thirdType, path, path, cb).start();
    }

    /**
     * Static pass-throughs to the shared client; any exception it throws propagates to the caller.
     */
    public static HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException{
        return mAutoLoginHttpClient.execute(request);
    }

    public static HttpResponse execute(List<NameValuePair>httpParams, HttpPost request)throws ClientProtocolException, IOException {
        return mAutoLoginHttpClient.execute(httpParams, request);
    }

    /**
     * Null is ignored. Because the target field is static, the replacement applies to every
     * caller, including both static execute methods.
     */
    public void setAutoLoginHttpClient(AutoLoginHttpClient tc){
        if(tc==null) return;
        mAutoLoginHttpClient = tc;
    }

    public void setServerRequest(ServerRequest sr){
        
        // Null keeps the current ServerRequest.
        if(sr==null) return;
        serverRequest = sr;
    }

    /**
     * Returns two cumulative tick counts. Index 0 sums fields 1 to 9 of the first /proc/stat line,
     * which is the aggregate CPU line; index 1 sums fields 13 to 16 of this process's stat line.
     * If either file is missing or a read fails, the entries not yet filled stay 0.
     */
    public static int[] getSystemInf(){
        int[] systemInf = new int[2];
        String cpuInfo = null,processInfo = null;
        String[] cpuInfoArray = null,processInfoArray = null;
        int cpuTime = 0, processTime = 0;
        int myPID = android.os.Process.myPid();
        String cpuInfoDir = "/proc/stat";
        String processInfoDir = "/proc/"+myPID+"/stat";
        try{
             FileReader cpuInfoFileReader = new FileReader(cpuInfoDir);
             FileReader processInfoFileReader = new FileReader(processInfoDir);
             BufferedReader cpuBufferReader = new BufferedReader(cpuInfoFileReader);
             BufferedReader processBufferReader = new BufferedReader(processInfoFileReader);
             cpuInfo = cpuBufferReader.readLine();
             processInfo = processBufferReader.readLine();
             cpuInfoArray = cpuInfo.split("\\s+");
             processInfoArray = processInfo.split("\\s+");
             // Index 0 is the "cpu" label, so summing starts at 1 and covers user through guest
             // time.
             for (int i=1;i<10;i++)
             {
            	 cpuTime += Integer.parseInt(cpuInfoArray[i]);
             }
             systemInf[0] = cpuTime;
             // After splitting on whitespace, zero-based indexes 13 to 16 are utime, stime, cutime
             // and cstime.
             for (int j=13;j<=16;j++)
             {
            	 processTime += Integer.parseInt(processInfoArray[j]);
             }
             systemInf[1] = processTime;
             cpuBufferReader.close();
             processBufferReader.close();
        } catch (FileNotFoundException e) {
            Log.v(TAG, "cpu file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.v(TAG, "cpuDATA NOT GOTTEN");
            e.printStackTrace();
        }
    return systemInf;
    }

    /**
     * page is passed through unchanged; the matching items and the total count come back through
     * cb.
     */
    public void searchUsers(String keyword, int page, SearchUsersCallback cb) {
        serverRequest.searchUsers(keyword, page, cb);
    }

    public AutoLoginHttpClient getAutoLoginHttpClient(){
        return mAutoLoginHttpClient;
    }
}
