/*
 * Shared setup for the API tests. The first test to run starts one LiveVideoServer on a free
 * loopback port, and it serves every later test. Before each test, the BaseApi singleton is
 * pointed at that server and the app id is cleared. It also holds the blocking helpers: await
 * turns an asynchronous callback into a value, and register, login, newUser, details and Answer
 * wrap API calls with it. The server, the BaseApi singleton and its preferences carry over between
 * tests, so each test makes fresh ids instead of reusing fixed ones.
 */
package com.gardavik.api;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import livevideo.LiveVideoServer;

import org.apache.http.client.methods.HttpGet;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// Points BaseApi at the stand-in server, started once on a free loopback port.
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * The app id and token the server is given. For third-party registration the server expects an
     * MD5 of the app id, the timestamp and this token.
     */
    static final String APP_ID = "app7";
    static final String APP_TOKEN = "token7";
    // reserved URL characters, which the client has to encode
    static final String PASSWORD = "secret 1&x=2";
    /**
     * Static and created on first use, so the whole run shares one server and its accounts.
     */
    static LiveVideoServer server;

    BaseApi api;

    @Before
    public void pointAtStandIn() throws Exception {
        if (server == null) {
            server = new LiveVideoServer(0, Map.of(APP_ID, APP_TOKEN));
            server.start();
        }
        api = BaseApi.getInstance(RuntimeEnvironment.getApplication(), null);
        // Cleared so an app id set by one test does not change the logins of the next.
        ConfigureHelper.setPrefValue(ConfigureHelper.APP_ID, null);
        api.setServer("localhost");
        api.setServerPort(String.valueOf(server.port()));
    }

    // Waits for a callback, running the main looper, where AsyncTask results arrive.
    static <T> T await(AtomicReference<T> ref) {
        // Gives up after 30 s and returns null, so a callback that never arrives fails the
        // assertion that follows instead of hanging the run.
        long end = System.currentTimeMillis() + 30000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.shadowMainLooper().idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return ref.get();
    }

    static String newId() {
        // "u" followed by the first eight characters of a random UUID, nine characters in all.
        return "u" + UUID.randomUUID().toString().substring(0, 8);
    }

    int register(String id, String telephone, String nickname) {
        AtomicReference<Integer> result = new AtomicReference<>();
        api.register(id, telephone, PASSWORD, "localhost", nickname, null, null,
                (code, message, tag) -> result.set(code), 1);
        return await(result);
    }

    int login(String id, String password) {
        AtomicReference<Integer> status = new AtomicReference<>();
        // The login status reaches the callback registered here, so it must be set before login is
        // called.
        api.setLoginCallback(status::set);
        api.login(id, password, "localhost");
        return await(status);
    }

    // Registers a new user (nickname "nick-" + id) and logs in as that user.
    String newUser() {
        String id = newId();
        assertEquals(BaseApi.REGISTER_OK, register(id, null, "nick-" + id));
        assertEquals(BaseApi.LOGIN_HTTP_OK, login(id, PASSWORD));
        return id;
    }

    // The server forgets the session, and logging in again fails.
    void loseTheSessionForGood() {
        api.getAutoLoginHttpClient().getCookie().clear();
        ConfigureHelper.setPrefValue(ConfigureHelper.USER_PASSWORD, "wrong");
    }

    /**
     * Implements both callback types, so one class serves plain operations and user-info requests.
     * result becomes "OK", the info map, or "failed " plus the error.
     */
    static class Answer implements BaseApi.OperateCallback, BaseApi.GetUserInfoCallback {
        final AtomicReference<Object> result = new AtomicReference<>();

        public void onSuccess() {
            result.set("OK");
        }

        public void onSuccess(Map<String, String> info) {
            result.set(info);
        }

        public void onFailure(String error) {
            result.set("failed " + error);
        }

        Object get() {
            return await(result);
        }
    }

    // A raw request for a user's details, on the server that the client uses now.
    static HttpGet showUserInfo(String id) {
        // BASEURL is read at call time, so the request follows any server switch a login has made.
        return new HttpGet(ConfigureHelper.getObjectValue(ConfigureHelper.BASEURL) + "ajx/showUserInfo.do?user.userId=" + id);
    }

    @SuppressWarnings("unchecked")
    Map<String, String> details(String id) {
        Answer answer = new Answer();
        api.getUserDetails(id, answer);
        return (Map<String, String>) answer.get();
    }
}
