/*
 * Client for a server's HTTP endpoints: login and logout, host lookup, registration, friend
 * requests, profile reading and editing, portrait upload and user search. Each request URL is the
 * BASEURL configuration value plus a relative path, and requests go through an
 * AutoLoginHttpClient, either the shared getInstance() or the one the api returns. Most operations
 * run on their own Thread or AsyncTask and report through BaseApi callbacks. Login first asks
 * GetServer for new hosts, then registers this object as the client's LoginListener so the XML
 * login reply is parsed in onLogin. The user fields from that reply are stored in ConfigureHelper
 * preferences, and login_result carries the outcome to the UI thread.
 */
package com.gardavik.server;

import android.os.AsyncTask;
import android.util.Log;

import com.gardavik.api.BaseApi;
import com.gardavik.api.ConfigureHelper;
import com.gardavik.api.DefaultConfigureHelper;
import com.gardavik.api.UserItem;
import com.gardavik.org.apache.http.entity.mime.MultipartEntity;
import com.gardavik.org.apache.http.entity.mime.content.FileBody;
import com.gardavik.utils.httpClient.AutoLoginHttpClient;
import com.gardavik.utils.httpClient.LoginListener;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Keeps a little state across calls: the api that is told the login status, the hosts from the
 * last host lookup and the latest login result. Every other method works from its arguments and
 * the shared preferences.
 */
public class ServerRequest implements LoginListener {

    /**
     * Log tag used by most log lines here; onLogin logs under "login" instead.
     */
    private static String TAG = "ServerApi";
    /**
     * Receives notifyLoginStatus after asyncLogin, and supplies the http client used by reset,
     * register and getSystemTimestamp.
     */
    private BaseApi api;
    /**
     * HTTP host from the last successful GetServer reply. Only getServerIP writes it, and login
     * reads it only right after a true result.
     */
    private String newServer;
    private String newIMServer;
    /**
     * Starts as LOGIN_HTTP_FAILED. It is written by login() and onLogin on a background thread and
     * read in onPostExecute on the UI thread.
     */
    private int login_result = BaseApi.LOGIN_HTTP_FAILED;

    public ServerRequest(BaseApi api) {
        this.api = api;
    }

    /**
     * Runs login() in an AsyncTask and reports login_result through api.notifyLoginStatus once it
     * finishes. Nothing is returned to the caller.
     */
    public void asyncLogin() {

        class LoginTask extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... arg0) {
                // login() does blocking network calls, so it must run here in doInBackground and
                // never on the main thread.
                login();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // onPostExecute runs on the UI thread after doInBackground returns, so it sees the
                // value login() left in login_result.
                api.notifyLoginStatus(login_result);
            }

        }

        new LoginTask().execute();
    }

    /**
     * Forgets the saved nickname, password and portrait. USER_ID and the other preferences are
     * left as they are.
     */
    private void clearLoginStatus() {
        ConfigureHelper.setPrefValue(ConfigureHelper.USER_NICKNAME, null);
        ConfigureHelper.setPrefValue(ConfigureHelper.USER_PASSWORD, null);
        ConfigureHelper.setPrefValue(ConfigureHelper.PORTRAIT, null);
    }

    /**
     * Performs a blocking login. It asks GetServer for hosts, switches to them if the lookup
     * succeeds, then calls dologin with the stored HTTPHOST and turns its return code into a
     * BaseApi status.
     */
    private void login() {

        // Any failure of the host lookup just leaves the current hosts in place. A null APP_ID is
        // replaced by a default inside getServerIP.
        if (this.getServerIP(ConfigureHelper
                .getPerfValue(ConfigureHelper.APP_ID, null), ConfigureHelper
                .getPerfValue(ConfigureHelper.USER_ID, null))) {
            Log.d(TAG, "will use the new server: " + newServer);
            DefaultConfigureHelper.updateHostName(newServer, newIMServer);
        }

        // The listener is set before dologin, so a login reply produced during that call reaches
        // this instance's onLogin.
        AutoLoginHttpClient.getInstance().setLis(this);

        int ret = AutoLoginHttpClient.getInstance().dologin(null, null,
                (HttpHost) ConfigureHelper.getObjectValue(ConfigureHelper.HTTPHOST));

        // map the http client's login code to the status reported to the api
        if (ret != 1) {
            // Every branch assigns login_result after dologin has returned, so this mapping
            // replaces whatever onLogin stored. For example, ret 3 gives LOGIN_HTTP_NOT_FOUND and
            // clears the saved nickname, password and portrait, while ret 1 gives LOGIN_HTTP_OK
            // and keeps them.
            if (ret == 2) {
                clearLoginStatus();
                login_result = BaseApi.LOGIN_HTTP_INVALID;
            } else if (ret == 3) {
                clearLoginStatus();
                login_result = BaseApi.LOGIN_HTTP_NOT_FOUND;
            } else {
                clearLoginStatus();
                login_result = BaseApi.LOGIN_HTTP_FAILED;
            }

        } else {
            login_result = BaseApi.LOGIN_HTTP_OK;
        }

    }

    /**
     * Clears the local login fields at once on the calling thread, so the app counts as logged out
     * even if the request fails. The logout request then goes out on a plain thread with no
     * callback.
     */
    public void asyncLogout() {
        clearLoginStatus();

        new Thread(new Runnable() {
            @Override
            public void run() {
                logout();
            }
        }).start();
    }

    private void logout() {

        // Relative paths here have no leading slash; fullURL adds nothing between base and path.
        String logoutURL = fullURL("logout.do");

        HttpGet get = new HttpGet(logoutURL);
        try {
            HttpResponse response = AutoLoginHttpClient.getInstance().execute(
                    get);
            // A non-200 status is only logged; logout reports nothing either way.
            if (response != null
                    && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.d(TAG, "logout response is not 200");
            }

            // The entity is consumed so the client can reuse the connection.
            if (response != null)
                response.getEntity().consumeContent();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the XML login reply and stores its user fields in preferences. The elements userId,
     * nickname and image are required; uoid, role and ConfigParameters may be missing. Any
     * exception, including a missing required element, leaves loginSuccssed false and takes the
     * failure branch at the end.
     */
    @Override
    public void onLogin(String loginResult) {

        boolean loginSuccssed = false;
        String userId = null;
        String nickName = null;
        String uoid = null;
        String portrait = null;
        String vendor = null;

        try {
            Log.d("login", loginResult);
            StringReader sr = new StringReader(loginResult);
            InputSource is = new InputSource(sr);

            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // refuse DOCTYPE declarations where the parser supports it
            try {
                factory.setFeature(
                        "http://apache.org/xml/features/disallow-doctype-decl",
                        true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document respXMLDoc = builder.parse(is);

            Element useridOnServerEle = null;
            Element nicknameOnServerEle = null;
            Element uoidOnServerEle = null;
            Element portraitOnServerEle = null;
            Element venderOnServerEle = null;

            Element configParaEle = null;

            // getElementsByTagName searches the whole document and item(0) takes the first match.
            // When there is none, item returns null and getTextContent throws a
            // NullPointerException, which the outer catch turns into a failed login.
            useridOnServerEle = (Element) respXMLDoc.getElementsByTagName(
                    "userId").item(0);
            userId = useridOnServerEle.getTextContent();

            Log.d("login", "userId is " + userId);
            configParaEle = (Element) respXMLDoc.getElementsByTagName(
                    "ConfigParameters").item(0);
            nicknameOnServerEle = (Element) respXMLDoc.getElementsByTagName(
                    "nickname").item(0);

            uoidOnServerEle = (Element) respXMLDoc.getElementsByTagName("uoid")
                    .item(0);
            portraitOnServerEle = (Element) respXMLDoc.getElementsByTagName(
                    "image").item(0);
            // This inner try keeps a missing or unreadable role from failing the login; any
            // exception just gives vendor "0".
            try {
                venderOnServerEle = (Element) respXMLDoc.getElementsByTagName(
                        "role").item(0);
                vendor = venderOnServerEle.getTextContent();
                // role name to vendor code
                if (vendor == null || vendor.equals("") || vendor.equals("user")) {
                    // For example, "admin" becomes "3" and is later stored as the integer 3. An
                    // unlisted role such as "guest" falls to the last branch and becomes "0".
                    vendor = "0";
                } else if (vendor.equals("vendor")) {
                    vendor = "1";
                } else if (vendor.equals("enterprise")) {
                    vendor = "2";
                } else if (vendor.equals("admin")) {
                    vendor = "3";
                } else if (vendor.equals("developer")) {
                    vendor = "4";
                } else {
                    vendor = "0";
                }
            } catch (Exception e) {
                vendor = "0";
            }

            // ConfigParameters is parsed before nickname and image are read. Its preferences can
            // therefore be written even when a later read makes the login fail.
            if (configParaEle != null
                    && configParaEle.getNodeName().equals("ConfigParameters")) {

                NodeList configParameters = configParaEle.getChildNodes();

                parseGlobalConfigParameters(configParameters);
            }

            nickName = nicknameOnServerEle.getTextContent();
            // uoid is optional. A missing element stores null under USER_UOID instead of failing
            // the login.
            uoid = (uoidOnServerEle == null) ? null : uoidOnServerEle
                    .getTextContent();
            portrait = portraitOnServerEle.getTextContent();
            // Set only after every required read has succeeded, so the preferences below are
            // written all together or not at all.
            loginSuccssed = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (loginSuccssed) {
            ConfigureHelper.setPrefValue(ConfigureHelper.USER_ID, userId);
            ConfigureHelper.setPrefValue(ConfigureHelper.USER_NICKNAME, nickName);
            ConfigureHelper.setPrefValue(ConfigureHelper.PORTRAIT, portrait);
            ConfigureHelper.setPrefValue(ConfigureHelper.USER_UOID, uoid);
            // Every path that reaches here leaves vendor as one of "0" to "4", so parseInt always
            // gets a single digit.
            ConfigureHelper.setPrefValue(ConfigureHelper.VENDOR, Integer.parseInt(vendor));
            login_result = BaseApi.LOGIN_HTTP_OK;

        } else {
            // On failure, nickname and password are cleared while portrait and user id stay.
            // login() may later clear the portrait as well.
            ConfigureHelper.setPrefValue(ConfigureHelper.USER_NICKNAME, null);
            ConfigureHelper.setPrefValue(ConfigureHelper.USER_PASSWORD, null);
            login_result = BaseApi.LOGIN_HTTP_FAILED;
        }
    }

    /**
     * Walks the children of ConfigParameters. It applies TSLength to
     * DefaultConfigureHelper.parameters and turnserver to the STUN and TURN preferences; every
     * other name is passed over. It returns false only for a null or empty list; otherwise it
     * returns true.
     */
    private boolean parseGlobalConfigParameters(NodeList rspParametersList) {

        // An element with no children at all, not even whitespace text, counts as empty.
        if (rspParametersList == null || rspParametersList.getLength() < 1) {
            String emsg = "config parameters empty";
            Log.e(TAG, emsg);
            return false;
        }

        int i = 0;
        for (i = 0; i < rspParametersList.getLength(); ++i) {

            // getChildNodes also returns text nodes such as whitespace between elements. Their
            // name is "#text", which matches no branch, so they are skipped.
            Node paraNode = rspParametersList.item(i);
            String paraName = paraNode.getNodeName();

            String paraValue = paraNode.getTextContent();

            if (paraName.equals("TSLength")) {
                // A non-numeric value throws NumberFormatException. That exception propagates into
                // onLogin's catch and marks the whole login failed.
                DefaultConfigureHelper.parameters.TSLENGTH = Integer.parseInt(paraValue);
                continue;
            } else if (paraName.equals("ClientQueueSize")) {
                // These names are recognised but change nothing here.
                continue;
            } else if (paraName.equals("FPSInterval")) {
                continue;
            } else if (paraName.equals("writetofile")) {
                continue;
            } else if (paraName.equals("preset")) {
                continue;
            } else if (paraName.equals("tune")) {
                continue;
            } else if (paraName.equals("profile")) {
                continue;
            } else if (paraName.equals("idclevel")) {
                continue;
            } else if (paraName.equals("dropWhenBusy")) {
                continue;
            } else if (paraName.equals("adjustBitrate")) {
                continue;
            } else if (paraName.equals("postStream")) {
                continue;
            } else if (paraName.equals("turnserver")) {
                // A turnserver value of X yields "stun:X:3478" and "turn:X:3478?transport=tcp";
                // the value is used as given, with port 3478 added.
                String STUN_SERVER = "stun:" + paraValue + ":3478";
                String TURN_SERVER = "turn:" + paraValue
                        + ":3478?transport=tcp";
                ConfigureHelper.setPrefValue(ConfigureHelper.STUN_SERVER_ADDR,
                        STUN_SERVER);
                ConfigureHelper.setPrefValue(ConfigureHelper.TURN_SERVER_ADDR,
                        TURN_SERVER);
            } else if (paraName.equals("turnon")) {
            }
        }

        return true;
    }

    /**
     * Fetches a user's profile as JSON on a new thread and hands it to cb as a flat string map.
     * Failures are reported as "server" for a non-200 reply and "parse" for any exception. Both
     * callbacks run on the worker thread, not the UI thread.
     */
    public void getUserDetails(String user_id, final BaseApi.GetUserInfoCallback cb) {

        String url = "ajx/showUserInfo.do?user.userId=" + user_id;
        final String urlToServerString = fullURL(url);

        new Thread(new Runnable() {
            @Override
            public void run() {

                String nickname = null;
                String user_gender = null;
                String user_focused = null;
                String first_location = null;
                String second_location = null;
                String mysign = null;
                String birthday_day = null;
                String birthday_month = null;
                String birthday_year = null;
                String contactEmail = null;
                String qq = null;
                String age = null;
                String followCnt = null;
                String fansCnt = null;
                String biFansCnt = null;
                String videoCnt = null;
                String role = null;
                String officeTel = null;
                String user_fansed = null;
                String portraitURL = null;

                try {

                    HttpGet get = new HttpGet(urlToServerString);
                    HttpResponse response = AutoLoginHttpClient.getInstance()
                            .execute(get);

                    if (response == null
                            || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        response.getEntity().consumeContent();
                        cb.onFailure("server");
                        return;
                    }

                    // The body is decoded as ASCII before being parsed as a JSON object.
                    String responseContent = EntityUtils.toString(
                            response.getEntity(), "ASCII").trim();

                    JSONObject obj = new JSONObject(responseContent);

                    // Each getString, getInt or getBoolean throws JSONException when its key is
                    // missing or has the wrong type. So every field below is required, and one
                    // missing key ends in onFailure("parse").
                    nickname = obj.getString("nickname");
                    user_gender = String.valueOf(obj.getInt("gender"));
                    user_focused = String.valueOf(obj.getBoolean("focused"));
                    user_fansed = String.valueOf(obj.getBoolean("fansed"));

                    first_location = obj.getString("firstLocation");
                    second_location = obj.getString("secondLocation");

                    mysign = obj.getString("mysign");
                    birthday_day = obj.getString("birthday_day");

                    birthday_month = obj.getString("birthday_month");

                    birthday_year = obj.getString("birthday_year");

                    contactEmail = obj.getString("contactEmail");

                    qq = obj.getString("QQ");

                    age = obj.getString("age");

                    String mobile = obj.getString("telephone");

                    // A negative age is reported as "0"; for example, "-3" becomes "0". A
                    // non-numeric age throws NumberFormatException, which also ends in "parse".
                    if (Integer.valueOf(age) < 0) {
                        age = "0";
                    }

                    followCnt = obj.getString("focus");

                    fansCnt = obj.getString("fans");

                    biFansCnt = obj.getString("biFans");

                    videoCnt = obj.getString("videoCnt");

                    role = obj.getString("role");

                    officeTel = obj.getString("officeTel");

                    portraitURL = obj.getString("image");

                    // Map keys do not all match the JSON keys: gender becomes user_gender, image
                    // becomes headIcon, telephone becomes mobile, QQ becomes qq, and focus becomes
                    // followCnt. Callers must use the map names.
                    Map<String, String> profile = new HashMap<String, String>();

                    profile.put("nickname", nickname);
                    profile.put("user_gender", user_gender);
                    profile.put("user_focused", user_focused);
                    profile.put("firstLocation", first_location);
                    profile.put("secondLocation", second_location);
                    profile.put("mysign", mysign);
                    profile.put("birthday_day", birthday_day);
                    profile.put("birthday_month", birthday_month);
                    profile.put("birthday_year", birthday_year);
                    profile.put("contactEmail", contactEmail);
                    profile.put("qq", qq);
                    profile.put("age", age);
                    profile.put("followCnt", followCnt);
                    profile.put("fansCnt", fansCnt);
                    profile.put("biFansCnt", biFansCnt);
                    profile.put("videoCnt", videoCnt);
                    profile.put("role", role);
                    profile.put("officeTel", officeTel);
                    profile.put("user_fansed", user_fansed);
                    profile.put("headIcon", portraitURL);
                    profile.put("mobile", mobile);
                    // zone joins the two location parts with no separator, so "A" and "B" give
                    // "AB". Search results instead join them with a space.
                    profile.put("zone", first_location + second_location);

                    cb.onSuccess(profile);

                } catch (Exception excp) {
                    excp.printStackTrace();
                    cb.onFailure("parse");
                }
            }
        }).start();

    }

    /**
     * Accepts or denies a friend request from user through friendAck.do, with an optional msg
     * parameter. The result is reported on the worker thread through cb.
     */
    public void responseAddFriend(final String user, final BaseApi.OperateCallback cb,
            boolean accept, final String message) {

        String related;
        if (accept) {
            related = "ajx/friendAck.do?action=accept&buddys[0].userId="
                    + user;
        } else {
            related = "ajx/friendAck.do?action=deny&buddys[0].userId=" + user;
        }
        if (null != message) {
            // message is appended as given; agreeAddFriend and refuseAddFriend always pass null,
            // so they never add it.
            related += "&msg=" + message;
        }
        final String url = fullURL(related);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    HttpGet get = new HttpGet(url);
                    HttpResponse response = AutoLoginHttpClient.getInstance()
                            .execute(get);

                    // A reply with a non-200 status fails at once and its body is discarded.
                    if (response != null
                            && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        response.getEntity().consumeContent();
                        cb.onFailure("请求失败");
                        return;
                    }

                    String responseContent = EntityUtils.toString(
                            response.getEntity(), "ISO-8859-1").trim();

                    JSONObject obj = new JSONObject(responseContent);
                    String resultString = obj.getString("result");
                    // Only an exact "result" of "OK" counts as success; any other value is passed
                    // on in the failure text.
                    if (resultString.equals("OK")) {
                        cb.onSuccess();
                    } else {
                        cb.onFailure("请求失败" + resultString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onFailure("请求失败");
                }
            }
        }).start();
    }

    /**
     * Sends a friend request to user through addbuddys.do. The server's "result" is read as the
     * number of friends added.
     */
    public void requestAddFriend(final String user, final BaseApi.OperateCallback cb) {
        String related = "ajx/addbuddys.do?buddys[0].userId=" + user;
        final String url = fullURL(related);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    HttpGet get = new HttpGet(url);
                    HttpResponse response = AutoLoginHttpClient.getInstance()
                            .execute(get);
                    if (response != null
                            && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        response.getEntity().consumeContent();
                        cb.onFailure("请求失败");
                        return;
                    }

                    String responseContent = EntityUtils.toString(
                            response.getEntity(), "ISO-8859-1").trim();
                    JSONObject obj = new JSONObject(responseContent);
                    String resultString = obj.getString("result");
                    // "2" counts as success and "0" as failure with that count in the message. A
                    // non-numeric result throws NumberFormatException, which the catch reports as
                    // the generic failure.
                    if (Integer.valueOf(resultString) > 0) {
                        cb.onSuccess();
                    } else {
                        cb.onFailure("添加了" + resultString + "个好友");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onFailure("请求失败");
                }

            }
        }).start();
    }

    /**
     * Removes id from the friend list by sending a POST. The id travels in the query string and
     * the request has no body.
     */
    public void requestRemoveFriend(final String id, final BaseApi.OperateCallback cb) {
        String related = "ajx/removefriendfromlist.do?circle.userId=" + id;
        final String url = fullURL(related);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    HttpPost post = new HttpPost(url);
                    HttpResponse response = AutoLoginHttpClient.getInstance()
                            .execute(post);

                    if (response != null
                            && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        response.getEntity().consumeContent();
                        cb.onFailure("server failed");
                        return;
                    }

                    String responseContent = EntityUtils.toString(
                            response.getEntity(), "ISO-8859-1").trim();

                    JSONObject obj = new JSONObject(responseContent);

                    String resultString = obj.getString("result");

                    // Only the exact string "1" counts as success.
                    if (resultString.equals("1"))
                        cb.onSuccess();
                    else
                        cb.onFailure("server failed");

                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onFailure("exception:" + e.toString());
                }
            }
        }).start();

    }

    /**
     * Accepts with no message; see responseAddFriend.
     */
    public void agreeAddFriend(final String user, final BaseApi.OperateCallback cb) {
        responseAddFriend(user, cb, true, null);
    }

    /**
     * Denies with no message; see responseAddFriend.
     */
    public void refuseAddFriend(final String user, final BaseApi.OperateCallback cb) {
        responseAddFriend(user, cb, false, null);
    }

    /**
     * Joins the BASEURL object's string form and the relative path with nothing in between, so the
     * base must end with the path separator. A null base produces a URL starting with "null"
     * through string concatenation.
     */
    protected String fullURL(String related) {

        return ConfigureHelper.getObjectValue(ConfigureHelper.BASEURL) + related;

    }

    /**
     * Delegates to the client returned by the api; this class keeps no connection state of its
     * own.
     */
    public void reset() {
        api.getAutoLoginHttpClient().reset();
    }

    /**
     * Registers an account on a new thread and reports a BaseApi REGISTER_* code through cb. tag
     * is passed back unchanged so the caller can match results to requests.
     */
    public void register(final String userId, final String telephone,
            final String password, final String nickName,
            final String timestamp, final String authcode,
            final BaseApi.RegisterCallback cb, final int tag) {

        // The one-argument URLEncoder.encode uses the platform's default charset. nickname,
        // password, userId and telephone are encoded this way.
        String related = "servlet/RegisterActionForAndroid?action=REGISTER&nickname="
                + URLEncoder.encode(nickName) + "&password=" + URLEncoder.encode(password);

        String appid = ConfigureHelper
                .getPerfValue(ConfigureHelper.APP_ID, null);

        // appId, timeStamp and authCode are added only when an APP_ID preference exists, and they
        // are appended without encoding.
        if (appid != null) {
            related = related + "&appId=" + appid + "&timeStamp=" + timestamp
                    + "&authCode=" + authcode;
        }

        // telephone is optional; without it only userId is sent.
        if (telephone == null) {
            related = related + "&userId=" + URLEncoder.encode(userId);
        } else {
            related = related + "&userId=" + URLEncoder.encode(userId) + "&telephone="
                    + URLEncoder.encode(telephone);
        }
        final String url = fullURL(related);

        Thread register = new Thread() {
            @Override
            public void run() {
                try {

                    HttpGet get = new HttpGet(url);
                    // Unlike most requests here, this one uses the api's client instead of
                    // AutoLoginHttpClient.getInstance().
                    HttpResponse response = api.getAutoLoginHttpClient()
                            .execute(get);

                    if (response != null
                            && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        Log.e(TAG, "server response is not 200");
                        response.getEntity().consumeContent();
                        cb.onResult(BaseApi.REGISTER_FAILED, userId, tag);
                        return;
                    }

                    // This endpoint answers in plain text rather than JSON. The trimmed UTF-8 body
                    // is compared as a whole string.
                    String responseContent = EntityUtils.toString(
                            response.getEntity(), "UTF-8").trim();
                    Log.v(TAG, "responseContent: " + responseContent.trim());

                    // server error codes: 26 user id taken, 27 nickname taken, 28 telephone taken
                    if (!responseContent.equals("OK")) {

                        if (responseContent.equals("26")) {
                            cb.onResult(BaseApi.REGISTER_ALREADY_REGISTERED, userId, tag);
                        } else if (responseContent.equals("27")) {
                            cb.onResult(BaseApi.REGISTER_NICK_ALREADY_REGISTERED, userId, tag);
                        } else if (responseContent.equals("28")) {
                            // For the telephone case the callback gets telephone instead of
                            // userId, so its second argument depends on the result code.
                            cb.onResult(BaseApi.REGISTER_PHONE_ALREADY_REGISTERED, telephone, tag);
                        } else {
                            cb.onResult(BaseApi.REGISTER_FAILED, userId, tag);
                        }

                    } else {
                        cb.onResult(BaseApi.REGISTER_OK, userId, tag);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onResult(BaseApi.REGISTER_FAILED, userId, tag);
                }
            }
        };
        register.start();

    }

    /**
     * Blocking call that reads sysTimeStamp from thirdPartyManage.do, so it must run off the main
     * thread. It returns null for a non-200 reply and throws on network or JSON errors;
     * register_thirdparty turns both into REGISTER_FAILED.
     */
    protected String getSystemTimestamp() throws ClientProtocolException,
            IOException, JSONException {
        String related = "ajx/thirdPartyManage.do?action=opt";

        final String url = fullURL(related);

        HttpGet get = new HttpGet(url);
        HttpResponse response = api.getAutoLoginHttpClient().execute(get);

        if (response != null
                && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            Log.d(TAG, "response code: " + response.getStatusLine());
            response.getEntity().consumeContent();
            return null;
        }
        String responseContent = EntityUtils.toString(response.getEntity(),
                "ISO-8859-1").trim();

        Log.d(TAG, "server->" + responseContent);

        JSONObject obj = new JSONObject(responseContent);

        return obj.getString("sysTimeStamp");
    }

    /**
     * Registers a third-party account on a new thread. It first fetches the server's timestamp,
     * then sends a secret computed from appid, that timestamp and apptoken.
     */
    public void register_thirdparty(final String userId, final String password,
            final String appid, final String apptoken,
            final BaseApi.RegisterCallback cb, final int tag) {

        Thread register = new Thread() {
            @Override
            public void run() {
                try {
                    // The timestamp comes from the server rather than the device clock, so the
                    // server checks the secret against its own time value.
                    String timestamp = getSystemTimestamp();

                    if (null == timestamp) {
                        Log.e(TAG, "cannot get timestamp from server");
                        cb.onResult(BaseApi.REGISTER_FAILED, userId, tag);
                        return;
                    }

                    // With appid "a", timestamp "t" and token "k", the hashed string is
                    // "appId=a&timestamp=t&appToken=k". The field order and names must match
                    // exactly, or the digest changes.
                    String secret = "appId=" + appid + "&timestamp="
                            + timestamp + "&appToken=" + apptoken;

                    // apptoken itself is never sent; only the uppercase hex MD5 of the secret
                    // string goes out.
                    String related = "ajx/thirdPartyRegister.do?thirdPartyId="
                            + URLEncoder.encode(userId) + "&password=" + URLEncoder.encode(password) + "&appId="
                            + appid + "&timestamp=" + timestamp + "&secret="
                            + MD5Encode(secret.getBytes());

                    String url = fullURL(related);

                    HttpGet get = new HttpGet(url);

                    HttpResponse response = AutoLoginHttpClient.getInstance()
                            .execute(get);

                    if (response != null
                            && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        Log.e(TAG, "server response is not 200");
                        response.getEntity().consumeContent();
                        cb.onResult(BaseApi.REGISTER_FAILED, userId, tag);
                        return;
                    }

                    String responseContent = EntityUtils.toString(
                            response.getEntity(), "ISO-8859-1").trim();

                    JSONObject obj = new JSONObject(responseContent);

                    String resultString = obj.getString("result");

                    if (resultString.equals("OK")) {
                        cb.onResult(BaseApi.REGISTER_OK, userId, tag);
                    } else {
                        cb.onResult(BaseApi.REGISTER_FAILED, userId, tag);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    cb.onResult(BaseApi.REGISTER_FAILED, userId, tag);
                }

            }
        };

        register.start();
    }

    /**
     * Packs the profile fields into a fixed-order String array and posts it through
     * UpdateProfileTask. Keys missing from info become null entries.
     */
    public void changeProfile(Map<String, String> info, BaseApi.OperateCallback cb) {

        // With no USER_ID preference, the concatenation gives the string "null" rather than null.
        String userid = "" + ConfigureHelper
                .getPerfValue(ConfigureHelper.USER_ID, null);

        String nickname = info.get("nickname");

        String gender = info.get("user_gender");

        String location_first = info.get("firstLocation");
        String location_second = info.get("secondLocation");

        String age = info.get("age");

        String birthday_year = info.get("birthday_year");
        String birthday_month = info.get("birthday_month");
        String birthday_day = info.get("birthday_day");

        // birthdayVisible, QQVisible and updateType are always sent as "1"; info cannot change
        // them.
        String birthdayVisible = "1";

        String contactEmail = info.get("contactEmail");
        String qq = info.get("qq");
        String QQVisible = "1";
        String mysign = info.get("mysign");
        String updateType = "1";

        // UpdateProfileTask reads this array by index (0 userid through 14 updateType). Reordering
        // or inserting an entry here without changing the task sends values under the wrong form
        // names.
        String[] profiles = { userid, nickname, gender, location_first,
                location_second, age, birthday_year, birthday_month,
                birthday_day, birthdayVisible, contactEmail, qq, QQVisible,
                mysign, updateType };

        new UpdateProfileTask(cb).execute(profiles);
    }

    /**
     * Posts the profile form to updateMe.do in the background and reports on the UI thread. On
     * success it also saves the new nickname locally.
     */
    private class UpdateProfileTask extends
            AsyncTask<String, String, String> {

        BaseApi.OperateCallback cb;

        UpdateProfileTask(BaseApi.OperateCallback cb) {
            this.cb = cb;
        }

        /**
         * These fields are written in doInBackground and read in onPostExecute; of them,
         * onPostExecute reads only nickname.
         */
        private String nickname;
        private String gender;
        private String age;
        private String firstLocation;
        private String secondLocation;
        private String birthday_year;
        private String birthday_month;
        private String birthday_day;
        private String contactEmail;
        private String QQ;
        private String sign;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            nickname = params[1];
            gender = params[2];

            firstLocation = params[3];

            secondLocation = params[4];

            age = params[5];
            birthday_year = params[6];
            birthday_month = params[7];

            birthday_day = params[8];

            contactEmail = params[10];

            QQ = params[11];

            sign = params[13];

            // Built from BASEURL directly rather than through fullURL; the result is the same
            // concatenation.
            String url = ConfigureHelper
                    .getObjectValue(ConfigureHelper.BASEURL)
                    + "updateMe.do";
            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> httpParams = new ArrayList<NameValuePair>();

            // Form names carry a "user." prefix and are filled from the array positions set in
            // changeProfile.
            httpParams.add(new BasicNameValuePair("user.userId", params[0]));
            httpParams
                    .add(new BasicNameValuePair("user.nickname", params[1]));

            httpParams.add(new BasicNameValuePair("user.gender", params[2]));
            httpParams.add(new BasicNameValuePair("user.firstLocation",
                    params[3]));
            httpParams.add(new BasicNameValuePair("user.secondLocation",
                    params[4]));
            httpParams.add(new BasicNameValuePair("user.birthday_year",
                    params[6]));
            httpParams.add(new BasicNameValuePair("user.birthday_month",
                    params[7]));

            httpParams.add(new BasicNameValuePair("user.birthday_day",
                    params[8]));
            httpParams.add(new BasicNameValuePair("user.birthdayVisible",
                    params[9]));

            httpParams.add(new BasicNameValuePair("user.contactEmail",
                    params[10]));

            httpParams.add(new BasicNameValuePair("user.QQ", params[11]));

            httpParams.add(new BasicNameValuePair("user.QQVisible", params[12]));

            httpParams.add(new BasicNameValuePair("user.mysign", params[13]));

            httpParams.add(new BasicNameValuePair("user.updateType", params[14]));

            HttpResponse response = null;
            try {

                // Form values are encoded as UTF-8, so non-ASCII nicknames and signatures survive.
                httpPost.setEntity(new UrlEncodedFormEntity(httpParams, "UTF-8"));
                response = AutoLoginHttpClient.getInstance().execute(httpPost);

                if (response != null
                        && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    response.getEntity().consumeContent();
                    return null;
                }
                // The body of a successful reply is ignored and only consumed so the connection
                // can be reused. "ok" is just a non-null success marker.
                response.getEntity().consumeContent();
                return "ok";

            } catch (Exception e) {

                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            // onFailure always gets an empty message; the reason is only printed by the catch
            // above.
            if (result == null) {
                cb.onFailure("");
            } else {
                // The local nickname is updated only after the server accepts the change, and only
                // when a nickname was sent.
                if (null != nickname) {
                    ConfigureHelper.setPrefValue(ConfigureHelper.USER_NICKNAME, nickname);
                    Log.d(TAG, "my nick changed: " + nickname);
                }
                cb.onSuccess();
            }
        }
    }

    /**
     * Uploads the image at path on a new thread. cb is called from a background thread once the
     * upload and the follow-up profile refresh finish.
     */
    public void changePortraint(String path, BaseApi.OperateCallback cb) {
        new UploadPortraintTask(path, cb).start();
    }

    /**
     * Sends the file as multipart form data to saveImg.do. After a 200 reply it reloads the user's
     * profile so the new portrait URL, and the nickname, reach the preferences.
     */
    private class UploadPortraintTask extends Thread {

        BaseApi.OperateCallback cb;
        String portrait_file;

        UploadPortraintTask(String portrait_file, BaseApi.OperateCallback cb) {
            this.portrait_file = portrait_file;
            this.cb = cb;
        }

        @Override
        public void run() {

            String targetURL = null;
            File targetFile = null;

            targetFile = new File(portrait_file);
            targetURL = ConfigureHelper
                    .getObjectValue(ConfigureHelper.BASEURL)
                    + "saveImg.do";

            HttpPost filePost = new HttpPost(targetURL);

            MultipartEntity me = new MultipartEntity();

            // The file goes in a form part named "img".
            me.addPart("img", new FileBody(targetFile));

            filePost.setEntity(me);

            try {
                HttpResponse response = AutoLoginHttpClient.getInstance()
                        .execute(filePost);
                // The body is consumed before the status is checked; the status line is still
                // readable after that.
                EntityUtils.consumeQuietly(response.getEntity());

                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    cb.onFailure("");
                } else {

                    // reload the profile to pick up the new portrait url
                    String id = ConfigureHelper
                            .getPerfValue(ConfigureHelper.USER_ID, null);
                    // cb.onSuccess fires only after this refresh succeeds, and then from
                    // getUserDetails' thread. If the refresh fails, the caller sees a failure even
                    // though the upload returned 200.
                    getUserDetails(id, new BaseApi.GetUserInfoCallback() {

                        @Override
                        public void onSuccess(Map<String, String> info) {
                            String nick = info.get("nickname");
                            if (null != nick) {
                                ConfigureHelper.setPrefValue(ConfigureHelper.USER_NICKNAME, nick);
                                Log.d(TAG, "my nick changed: " + nick);
                            }
                            String portrait = info.get("headIcon");
                            if (null != portrait) {
                                ConfigureHelper.setPrefValue(ConfigureHelper.PORTRAIT, portrait);
                                Log.d(TAG, "my port changed: " + portrait);
                            }

                            cb.onSuccess();
                        }

                        @Override
                        public void onFailure(String error) {
                            cb.onFailure("");
                        }
                    });

                }
            } catch (Exception ex) {
                // Any exception from building or sending the request is reported as a failure with
                // an empty message.
                cb.onFailure("");

            }
        }

    }

    /**
     * Returns the MD5 digest of the bytes as uppercase hex: 16 digest bytes give 32 characters. If
     * the platform has no MD5, it returns the initial empty string.
     */
    String MD5Encode(byte[] toencode) {
        String result = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(toencode);
            result = HexEncode(md5.digest());
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Turns each byte into two hex digits, high nibble first, then uppercases the result. For
     * example, the byte 0x3A becomes "3" and "a", which ends up as "3A".
     */
    String HexEncode(byte[] toencode) {

        StringBuilder sb = new StringBuilder(toencode.length * 2);
        for (byte b : toencode) {
            // Masking before the shift ignores sign extension. The byte -1 becomes the int
            // 0xFFFFFFFF, masking with 0xf0 leaves 0xF0, and >>> 4 gives 15, so the byte prints as
            // "FF".
            sb.append(Integer.toHexString((b & 0xf0) >>> 4));
            sb.append(Integer.toHexString(b & 0x0f));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Searches users by keyword in the background; cb gets the page of results and the total page
     * count on the UI thread.
     */
    public void searchUsers(String keyword, int page,
            BaseApi.SearchUsersCallback cb) {

        new SearchUsersTask(cb, keyword, page).execute();
    }

    /**
     * Runs the search in doInBackground, keeps the list and page count in fields, and picks
     * onSuccess or onFailure in onPostExecute by whether the list is null.
     */
    class SearchUsersTask extends AsyncTask<Void, Void, Void> {

        BaseApi.SearchUsersCallback callback;
        private String keyword;
        private int page;
        private List<UserItem> users;
        /**
         * Set from the reply's pageCount and passed to onSuccess; it keeps its default 0 if the
         * search fails.
         */
        private int pages;

        SearchUsersTask(BaseApi.SearchUsersCallback cb, String keyword, int page) {
            this.callback = cb;
            this.keyword = keyword;
            this.page = page;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // This calls the task's own two-argument searchUsers, which hides the outer class's
            // method of the same name.
            users = searchUsers(keyword, page);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A null list means the request or parsing failed. An empty list is still a success
            // with zero users.
            if (null != users) {
                callback.onSuccess(users, pages);
            } else {
                callback.onFailure();
            }
        }

        List<UserItem> searchUsers(String keyword, int page) {

            keyword = URLEncoder.encode(keyword);

            // The keyword is URL-encoded, the page number is sent as given and the page size is
            // fixed at 8.
            String url = "ajx/searchnewbuddy.do?search_key_word=" + keyword
                    + "&pageNumber=" + page + "&pageSize=" + 8;

            HttpGet get;
            try {
                get = new HttpGet(fullURL(url));
                HttpResponse response = AutoLoginHttpClient.getInstance()
                        .execute(get);

                if (response == null
                        || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.d(TAG, "FindPersonTask get unexpected http response");

                    if (response != null)
                        response.getEntity().consumeContent();
                    return null;
                }

                String responseContent = EntityUtils.toString(
                        response.getEntity(), "ISO-8859-1").trim();

                Log.v(TAG, "responseContent: " + responseContent);

                JSONObject obj = new JSONObject(responseContent);

                Integer.valueOf(obj.getString("pageNumber"));
                // pageCount arrives as a string and is read with Integer.valueOf.
                pages = Integer.valueOf(obj.getString("pageCount"));

                JSONArray jsonArray = obj.getJSONArray("friends");

                ArrayList<UserItem> searchPersonList = new ArrayList<UserItem>();
                for (int i = 0; i < jsonArray.length(); ++i) {

                    // opt returns the element at i, which is expected to be a JSON object.
                    JSONObject obj2 = (JSONObject) jsonArray.opt(i);

                    String userId = obj2.getString("userId");
                    String portrait = obj2.getString("image");
                    String nickname = obj2.getString("nickname");
                    boolean focused = obj2.getBoolean("focused");
                    // Location joins both parts with a single space; for example, "A" and "B" give
                    // "A B".
                    String location = obj2.getString("firstLocation") + " "
                            + obj2.getString("secondLocation");

                    UserItem userItem = new UserItem();
                    userItem.uid = userId;
                    userItem.focused = focused;
                    userItem.location = location;
                    userItem.nick = nickname;
                    userItem.portrait = portrait;
                    searchPersonList.add(userItem);
                }
                return searchPersonList;

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached only after one of the caught exceptions, so the task reports failure.
            return null;

        }

    }

    /**
     * Asks the GetServer endpoint which HTTP and IM hosts to use. On a "Success" result it stores
     * them in newServer and newIMServer and returns true; every other outcome returns false.
     */
    public boolean getServerIP(String appId, String userId) {
        if (null == appId) {
            Log.e(TAG, "appid is null, use default(10000)");
            // A null appId is replaced by "10000" so the query always has an App_id.
            appId = "10000";
        }

        String related = "GetServer?App_id=" + appId;
        if (null != userId) {
            // User_id is included only when known, so the lookup also works before any user id is
            // stored.
            related += "&User_id=" + userId;
        }

        final String url = fullURL(related);
        Log.d(TAG, "request url:" + url);
        try {

            HttpGet get = new HttpGet(url);
            HttpResponse response = AutoLoginHttpClient.getInstance().execute(
                    get);

            if (null == response) {
                Log.e(TAG, "no response");
                return false;
            }

            if (response != null
                    && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                response.getEntity().consumeContent();
                Log.e(TAG, "reponse code is not 200, "
                        + response.getStatusLine().getStatusCode());
                return false;
            }

            String responseContent = EntityUtils.toString(
                    response.getEntity(), "ISO-8859-1").trim();

            JSONObject obj = new JSONObject(responseContent);
            // This endpoint uses the capitalised keys "Result", "IM_Server" and "HTTP_Server",
            // unlike the lowercase "result" elsewhere.
            String resultString = obj.getString("Result");
            if (resultString.equals("Success")) {
                // If HTTP_Server is missing, newIMServer has already been overwritten when the
                // exception leads to false. login ignores both fields in that case.
                newIMServer = obj.getString("IM_Server");
                newServer = obj.getString("HTTP_Server");
                return true;
            } else {
                Log.e(TAG, "request result is:" + resultString);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
