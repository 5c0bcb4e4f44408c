/*
 * Checks the HTTP layer under BaseApi. Raw requests sent through BaseApi.execute must carry the
 * logged-in session. networkChanged must replace the connection manager while keeping the session.
 * RetryHttpClient's retry handler must decide by exception type, attempt count and request path.
 * The first two tests use the server that ServerTestBase starts; retryPolicy needs no server.
 */
package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.gardavik.utils.httpClient.RetryHttpClient;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;

public class ClientTest extends ServerTestBase {

    /**
     * Fails the test unless the raw details request answers 200, then gives the body as text.
     */
    String detailsOf(String id) throws IOException {
        HttpResponse response = BaseApi.execute(showUserInfo(id));
        assertEquals(200, response.getStatusLine().getStatusCode());
        return EntityUtils.toString(response.getEntity());
    }

    @Test
    public void executesRawRequestsInTheSession() throws Exception {
        String me = newUser();
        assertEquals("nick-" + me, new JSONObject(detailsOf(me)).getString("nickname"));

        // Posts the form straight to updateMe.do. That action resets every profile field from the
        // form, so fields not sent here fall back to empty, or to 0 for gender.
        HttpResponse posted = BaseApi.execute(List.of(new BasicNameValuePair("user.nickname", "raw-" + me),
                new BasicNameValuePair("user.gender", "1")), new HttpPost(ConfigureHelper.getObjectValue(ConfigureHelper.BASEURL) + "updateMe.do"));
        assertEquals(200, posted.getStatusLine().getStatusCode());
        EntityUtils.consume(posted.getEntity());
        JSONObject info = new JSONObject(detailsOf(me));
        assertEquals("raw-" + me, info.getString("nickname"));
        assertEquals(1, info.getInt("gender"));
    }

    @Test
    public void networkChangeDropsConnectionsAndKeepsTheSession() throws Exception {
        String me = newUser();
        // Kept so that assertNotSame can prove networkChanged installed a new connection manager,
        // not just closed the old one's connections.
        ClientConnectionManager before = api.getAutoLoginHttpClient().getConnectionManager();
        api.networkChanged();
        assertNotSame(before, api.getAutoLoginHttpClient().getConnectionManager());
        // a login now would fail: the answer below comes from the kept session
        ConfigureHelper.setPrefValue(ConfigureHelper.USER_PASSWORD, "wrong");

        assertEquals("nick-" + me, new JSONObject(detailsOf(me)).getString("nickname"));
    }

    @Test
    public void retryPolicy() {
        // Built with null arguments, since only the handler it creates is used.
        HttpRequestRetryHandler handler = new RetryHttpClient(null, null).createHttpRequestRetryHandler();
        BasicHttpContext context = new BasicHttpContext();
        // SocketException is retried while the execution count is 3 but not at 4.
        // NoHttpResponseException is retried, and a plain IOException is not.
        assertTrue(handler.retryRequest(new SocketException(), 3, context));
        assertFalse(handler.retryRequest(new SocketException(), 4, context));
        assertTrue(handler.retryRequest(new NoHttpResponseException("none"), 1, context));
        assertFalse(handler.retryRequest(new IOException(), 1, context));

        for (String path : new String[] {"servlet/LoginActionForAndroid", "UploadAction"}) {
            // The handler is expected to find the request path in the context's cookie origin.
            // Login and video upload paths get no retry even for a SocketException, while
            // updateMe.do below does.
            context.setAttribute(ClientContext.COOKIE_ORIGIN,
                    new CookieOrigin("video.test", 80, "/LiveVideoServer/" + path, false));
            assertFalse(handler.retryRequest(new SocketException(), 1, context));
        }
        context.setAttribute(ClientContext.COOKIE_ORIGIN,
                new CookieOrigin("video.test", 80, "/LiveVideoServer/updateMe.do", false));
        assertTrue(handler.retryRequest(new SocketException(), 1, context));
    }
}
