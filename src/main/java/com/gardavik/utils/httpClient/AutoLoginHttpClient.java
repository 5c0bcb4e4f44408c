/*
 * Wraps a lazily built RetryHttpClient behind the HttpClient interface and adds a login routine.
 * The login sends the credentials as GET query parameters, parses the XML reply, and on success
 * keeps the client's cookie store so that a rebuilt client reuses the session. The single-argument
 * execute sends to the configured host. When the response carries a "Response-Data-Invalid"
 * header, it logs in again with the stored credentials and resends once. The other execute
 * overloads pass straight to the inner client. A shared instance comes from getInstance, and
 * timeout or reset drop the inner client so the next call rebuilds it with the saved cookies.
 */
package com.gardavik.utils.httpClient;

import com.gardavik.api.ConfigureHelper;
import com.gardavik.server.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AutoLoginHttpClient implements HttpClient {

	private final static String TAG = "AutoLogin";

	/**
	 * Caps the pooled connections per route (scheme, host and port) in the thread-safe manager
	 * that initClient builds.
	 */
	private final static int MAX_CONNECTION_PER_ROUTE = 4;

	/**
	 * Created on first use by client(). Set to null by timeout() and reset(), so the next call
	 * rebuilds it with fresh params and the saved cookie store.
	 */
	protected RetryHttpClient client;

	/**
	 * Shared instance, created lazily by getInstance or replaced through setMeSingleton.
	 */
	private static AutoLoginHttpClient me = null;

	/**
	 * When set, it receives the full trimmed response body after each successful login.
	 */
	protected LoginListener lis;

	/**
	 * Captured by update() after a successful login. initClient hands it to every newly built
	 * client so the session survives a rebuild.
	 */
	private CookieStore cookie;

	public void setLis(LoginListener lis) {
		this.lis = lis;
	}

	public CookieStore getCookie() {
		return cookie;
	}

	/**
	 * Both accessors go through client(), so calling either one builds the inner client if it is
	 * absent.
	 */
	public final HttpParams getParams() {
		return client().getParams();
	}

	public final ClientConnectionManager getConnectionManager() {
		return client().getConnectionManager();
	}

	/**
	 * Used by execute to log in again: passing a null username makes the full form read the stored
	 * credentials.
	 */
	int dologin(HttpHost httphost) {
		return dologin(null, null, httphost);
	}

	/**
	 * Sends the login to the host held in configuration under HTTPHOST.
	 */
	public int dologin(String username, String password) {
		return dologin(username, password, (HttpHost) ConfigureHelper
				.getObjectValue(ConfigureHelper.HTTPHOST));
	}

	// Returns 1 on success, 2 for an invalid user, 0 otherwise.
	public int dologin(String username, String password, HttpHost httphost) {
		// With no username, both the name and the password come from stored preferences, and any
		// password the caller passed is replaced.
		if (username == null) {
			username = ConfigureHelper.getPerfValue(ConfigureHelper.USER_LOGIN_NAME, null);
			password = ConfigureHelper.getPerfValue(ConfigureHelper.USER_PASSWORD, null);
		}
		// When an app id is configured, the whole login goes to the third-party endpoint and the
		// code below is skipped.
		String appid=ConfigureHelper.getPerfValue(ConfigureHelper.APP_ID, null);
		if(appid!=null){
			return dologin_thirdparty(username, password, httphost, appid);
		}
		// If username is still null, encodeParam returns null and the concatenation yields the
		// literal text "userId=null".
		String urlToServerString = ConfigureHelper
				.getObjectValue(ConfigureHelper.LOGINURL)
				+ "?action=LOGIN&userId=" + encodeParam(username);
		String encodedPassword = encodeParam(password);
		// The password parameter is left out entirely when the password is null.
		if (password != null)
			urlToServerString += ("&password=" + encodedPassword);
		// The encoded password is masked before logging, so "...&password=a%26b" is logged as
		// "...&password=***".
		Log.d(TAG, "url is: " + urlToServerString.replace("&password=" + encodedPassword, "&password=***"));
		HttpGet get = new HttpGet(urlToServerString);

		HttpResponse response = null;
		Log.i(TAG, "begin to do login");
		try {

			HttpClient tc = client();
			// Goes through the inner client directly, not through this class's execute, so a
			// session-invalid header on the login reply cannot start another login.
			response = tc.execute(httphost, get);

			// The body is read before the status check so it is logged even on failure. It is
			// decoded as ISO-8859-1 and trimmed, which also consumes the entity.
			String responseContent = EntityUtils.toString(
					response.getEntity(), "ISO-8859-1").trim();
			Log.d(TAG, "responseContent: " + responseContent);
			// Any status other than 200 yields 0, whatever the body says.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return 0;
			}

			StringReader sr = new StringReader(responseContent);
			InputSource is = new InputSource(sr);
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder;
			{
				builder = factory.newDocumentBuilder();
				Document respXMLDoc = builder.parse(is);
				Element root = respXMLDoc.getDocumentElement();
				NodeList items = root.getChildNodes();
				// The first child of the root is taken as the result element, so <r><s>OK</s></r>
				// gives "OK". If that child is not an element, the cast throws and the catch
				// returns 0.
				Element reEle = (Element) items.item(0);
				String loginResultStr = reEle.getTextContent();
				Log.d(TAG, "loginResultStr: " + loginResultStr);
				// "OK" must match exactly, while INVALIDUSER is matched ignoring case.
				if (loginResultStr != null && loginResultStr.equals("OK")) {
					String url = ConfigureHelper
							.getObjectValue(21)
							+ "apk/vtc365.lic";
					String file = "/mnt/sdcard/vtcVideo/vtc365KeyFile";
					// The download result only changes what is logged; the login still counts as
					// successful when it fails.
					if(downloadFile(url, file))
						Log.d("LIC", "get LIC OK");
					else
						Log.e("LIC", "failed to get LIC from: " + url);
					// The cookie store is captured before the listener runs, so later requests,
					// including those the listener triggers, keep the session.
					update();
					if(lis!=null)
						lis.onLogin(responseContent);
					return 1;
				}else if(loginResultStr!=null&&loginResultStr.equalsIgnoreCase("INVALIDUSER")){
					return 2;
				}
				return 0;
			}

		} catch (Exception e) {
			// Any failure, whether network, parsing, a failed cast or an empty root, is reported
			// as 0 instead of being thrown.
			e.printStackTrace();
			return 0;
		} finally {
			Log.i("login", "begin to finished");
		}
	}

	// Returns 1 on success, 2 for an invalid user, 3 if the id is unknown, 0 otherwise.
	public int dologin_thirdparty(String username, String password, HttpHost httphost, String appid) {

		// The username is sent as thirdPartyId against the BASEURL setting. appId is appended
		// whenever it is non-null, which always holds when the call comes from dologin.
		String urlToServerString = ConfigureHelper
				.getObjectValue(ConfigureHelper.BASEURL)
				+ "ajx/thirdPartyLogin.do?thirdPartyId=" + encodeParam(username);
		String encodedPassword = encodeParam(password);
		if (password != null)
			urlToServerString += ("&password=" + encodedPassword);
		if(appid!=null)
			urlToServerString += ("&appId=" + encodeParam(appid));
		Log.d(TAG, "url is: " + urlToServerString.replace("&password=" + encodedPassword, "&password=***"));
		HttpGet get = new HttpGet(urlToServerString);

		HttpResponse response = null;
		Log.i(TAG, "begin to do login");
		try {

			HttpClient tc = client();
			response = tc.execute(httphost, get);

			String responseContent = EntityUtils.toString(
					response.getEntity(), "ISO-8859-1").trim();
			Log.d(TAG, "responseContent: " + responseContent);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return 0;
			}

			StringReader sr = new StringReader(responseContent);
			InputSource is = new InputSource(sr);
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder;
			{
				builder = factory.newDocumentBuilder();
				Document respXMLDoc = builder.parse(is);
				Element root = respXMLDoc.getDocumentElement();
				NodeList items = root.getChildNodes();
				Element reEle = (Element) items.item(0);
				String loginResultStr = reEle.getTextContent();
				Log.d(TAG, "loginResultStr: " + loginResultStr);
				// Success is handled the same way as in dologin: download, cookie capture,
				// listener, then return 1.
				if (loginResultStr != null && loginResultStr.equals("OK")) {
					String url = ConfigureHelper
							.getObjectValue(21)
							+ "apk/vtc365.lic";
					String file = "/mnt/sdcard/vtcVideo/vtc365KeyFile";
					if(downloadFile(url, file))
						Log.d("LIC", "get LIC OK");
					else
						Log.e("LIC", "failed to get LIC from: " + url);
					update();
					if(lis!=null)
						lis.onLogin(responseContent);
					return 1;
				}else if(loginResultStr!=null&&loginResultStr.equals("INVALIDUSER"))
					return 2;
				else if(loginResultStr!=null&&loginResultStr.equals("IdNotFound"))
					return 3;
				// INVALIDUSER is compared case-sensitively here, so a differently cased reply,
				// like any unrecognised text, falls through to 0.
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			Log.i("login", "begin to finished");
		}
	}

	/**
	 * Uses form URL encoding in UTF-8, so "a b&c" becomes "a+b%26c". A null value passes through
	 * as null, and the raw value is returned only if the charset lookup fails.
	 */
	private static String encodeParam(String value) {
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public HttpResponse execute(List<NameValuePair> httpParams,
			HttpPost request) throws ClientProtocolException, IOException {
		// Replaces any existing entity with the pairs form-encoded in UTF-8, so [a=1, b=x y]
		// becomes "a=1&b=x+y". The request then goes through the re-login path.
		request.setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
		return execute(request);
	}

	// Executes against the configured host and logs in again once if the server reports the session invalid.
	public final HttpResponse execute(HttpUriRequest request)
			throws IOException, ClientProtocolException {
		HttpClient tc = client();
		// The target is always the configured host, whichever overload of the login path is
		// involved.
		HttpHost host = (HttpHost) ConfigureHelper
				.getObjectValue(ConfigureHelper.HTTPHOST);
		HttpResponse res = tc.execute(host, request);
		if (res.containsHeader("Response-Data-Invalid")) {
			Log.d(TAG, "to do automatic login");
			// The first body is consumed so its pooled connection is released before the login
			// request and the resend reuse the pool.
			res.getEntity().consumeContent();
			// Only result 1 triggers the single resend. The resent response is not checked for the
			// header again, so each call logs in at most once.
			if (dologin(host) == 1) {
				// The field is non-null here because client() built it for the first request and
				// dologin also went through client().
				return client.execute(host, request);
			} else {
				Log.d(TAG, "login failed\n");
				// Returns null instead of throwing when the login fails, so callers of this
				// overload must check for null.
				return null;
			}
		}
		return res;
	}

	public final HttpResponse execute(HttpUriRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		// This overload and the ones below skip automatic re-login and pass straight to the inner
		// client, which is built on demand.
		return client().execute(request, context);
	}

	public final HttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException, ClientProtocolException {
		return client().execute(target, request);
	}

	public final HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException, ClientProtocolException {
		return client().execute(target, request, context);
	}

	public final <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return client().execute(request, responseHandler);
	}

	public final <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return client().execute(request, responseHandler, context);
	}

	public final <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		return client().execute(target, request, responseHandler);
	}

	public final <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		return client().execute(target, request, responseHandler, context);
	}

	/**
	 * Builds HTTP/1.1 params without Expect: 100-continue and with ISO-8859-1 as the content
	 * charset. It registers plain http on port 80 and https on port 443 with the default SSL
	 * socket factory, all behind a thread-safe connection pool.
	 */
	protected void initClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUserAgent(params, "ANDROID-CLIENT/103/");
		HttpProtocolParams.setUseExpectContinue(params, false);

		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpConnectionParams.setTcpNoDelay(params, true);
		// A linger value of -1 leaves SO_LINGER at the platform default.
		HttpConnectionParams.setLinger(params, -1);
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
		// A connection attempt waits at most 6000 ms and each socket read at most 20000 ms; a
		// timeout surfaces as an IOException that the retry handler may resend.
		HttpConnectionParams.setConnectionTimeout(params, 6000);
		HttpConnectionParams.setSoTimeout(params, 20000);

		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(
				MAX_CONNECTION_PER_ROUTE);

		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);
		client = new RetryHttpClient(conMgr, params);
		// Re-attaching the saved store lets a client rebuilt after timeout() or reset() keep the
		// logged-in session.
		if (cookie != null) {
			client.setCookieStore(cookie);
		}
	}

	private RetryHttpClient client() {
		if (client == null)
			initClient();
		return client;
	}

	public void timeout() {
		// Drops the inner client so the next request rebuilds it with the saved cookie store;
		// reset() does the same.
		client = null;
	}

	public static AutoLoginHttpClient getInstance() {
		if (me == null)
			me = new AutoLoginHttpClient();
		return me;
	}

	protected void setMeSingleton() {
		// Lets an instance, such as a subclass, install itself as the one getInstance returns.
		me = this;
	}

	public void reset() {
		client = null;
	}

	public void update() {
		// Keeps a reference to the client's live cookie store, so cookies the server sets later
		// also land in it. This needs the client to exist, which holds once a login request has
		// run.
		cookie = client.getCookieStore();
		Log.d(TAG, "cookie is " + cookie.toString());
	}

	public static boolean downloadFile(String netUrl, String saveFile) {
		OutputStream os = null;
		InputStream is = null;
		File file = new File(saveFile);
		// An existing file, whatever its content, is kept and reported as success without any
		// network access.
		if(file.exists())
			return true;
		try {
			URL url = new URL(netUrl);
			URLConnection con = url.openConnection();
			is = con.getInputStream();
			byte[] bs = new byte[1024];
			int len;
			// The output file is only created once the connection has produced an input stream, so
			// a failed connection leaves no file behind.
			os = new FileOutputStream(saveFile);
			while ((len = is.read(bs)) != -1) {
				os.write(bs, 0, len);
			}
			os.flush();
			os.close();
			is.close();
		} catch (Exception e) {
			// Any exception while connecting, reading or writing yields false.
			return false;
		}
		return true;
	}
}
