/*
 * Exercises account registration, third-party registration, login, session recovery and logout
 * through BaseApi against the LiveVideoServer that ServerTestBase starts. Each test calls the
 * asynchronous API, then blocks in await until a callback fills an AtomicReference, so results are
 * checked in the order the calls were made. Ids, nicknames and phone numbers are built from newId,
 * so the tests can share one long-running server without clashing. Several tests log in again
 * between steps, which changes the user the API acts for, so the order of calls inside a test
 * matters.
 */
package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardavik.server.ServerRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class AccountTest extends ServerTestBase {

    @Test
    public void registersAccountsAndRefusesTakenOnes() {
        String first = newId(), second = newId();
        // The first account gets a phone number and the second gets none. The server's phone check
        // is skipped for a null phone, so null phones never clash with each other.
        assertEquals(BaseApi.REGISTER_OK, register(first, "555" + first, "nick-" + first));
        assertEquals(BaseApi.REGISTER_OK, register(second, null, "nick-" + second));

        // Each refusal repeats exactly one taken value (the id, then the nickname, then the phone)
        // with fresh values for the rest. That way only one of the server's checks can fire, and
        // the expected code is unambiguous.
        assertEquals(BaseApi.REGISTER_ALREADY_REGISTERED, register(first, null, "nick-" + newId()));
        assertEquals(BaseApi.REGISTER_NICK_ALREADY_REGISTERED, register(newId(), null, "nick-" + second));
        assertEquals(BaseApi.REGISTER_PHONE_ALREADY_REGISTERED, register(newId(), "555" + first, "nick-" + newId()));
    }

    /**
     * Registers through the overload that takes an app id and token; the result code arrives as
     * the callback's first argument.
     */
    int registerThirdParty(String id, String token) {
        AtomicReference<Integer> result = new AtomicReference<>();
        api.register(id, PASSWORD, "localhost", APP_ID, token, (code, message, tag) -> result.set(code), 2);
        return await(result);
    }

    @Test
    public void thirdPartyAccountsRegisterAndLogIn() {
        String id = newId();
        // A wrong token fails before any account exists, so the next call with the right token can
        // still take this id. The third call fails because the id is now registered.
        assertEquals(BaseApi.REGISTER_FAILED, registerThirdParty(id, "not-the-token"));
        assertEquals(BaseApi.REGISTER_OK, registerThirdParty(id, APP_TOKEN));
        assertEquals(BaseApi.REGISTER_FAILED, registerThirdParty(id, APP_TOKEN));

        // ServerTestBase clears this app id before every test, so it affects only the logins
        // below. For an unknown id NOT_FOUND is expected: the server's third-party login answers
        // IdNotFound, while its plain login answers INVALIDUSER for both an unknown id and a wrong
        // password.
        ConfigureHelper.setPrefValue(ConfigureHelper.APP_ID, APP_ID);
        assertEquals(BaseApi.LOGIN_HTTP_OK, login(id, PASSWORD));
        assertEquals(id, api.getMyId());
        assertEquals(BaseApi.LOGIN_HTTP_INVALID, login(id, "wrong"));
        assertEquals(BaseApi.LOGIN_HTTP_NOT_FOUND, login(newId(), PASSWORD));
    }

    @Test
    public void loginSavesTheUserAndMovesToTheNamedServer() {
        String id = newUser();
        // This is the loopback address that the server reports as its HTTP, IM and TURN host. The
        // test set the server to "localhost", so getServer returning this literal address shows
        // the client switched to the host the server named.
        String host = InetAddress.getLoopbackAddress().getHostAddress();

        assertTrue(api.hasSavedUser());
        assertEquals(id, api.getMyId());
        assertEquals("nick-" + id, api.getMyNick());
        // A new user has no portrait; the server stores an empty image path for it.
        assertEquals("", api.getMyPortrait());
        assertEquals("stun:" + host + ":3478", api.getStunServer());
        assertEquals("turn:" + host + ":3478?transport=tcp", api.getTurnServer());
        // Expected to equal the TSLength value the server puts in every successful login answer.
        assertEquals(4, ConfigureHelper.getIntValue(ConfigureHelper.TSLENGTH));
        assertEquals(host, api.getServer());
        assertEquals(host, api.getIMServer());
    }

    @Test
    public void loginStatusCodes() throws Exception {
        String id = newUser();
        // A refused login is expected to drop the previously saved user and nickname as well.
        assertEquals(BaseApi.LOGIN_HTTP_INVALID, login(id, "wrong"));
        assertFalse(api.hasSavedUser());
        assertNull(api.getMyNick());

        int closedPort;
        // Binding port 0 and closing the socket gives a port that was free and has nothing
        // listening. The login therefore fails to connect and reports FAILED rather than INVALID.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        api.setServerPort(String.valueOf(closedPort));
        assertEquals(BaseApi.LOGIN_HTTP_FAILED, login(id, PASSWORD));
    }

    @Test
    public void anUnknownRoleStillLogsIn() {
        // Hands a login answer straight to ServerRequest.onLogin, with no network involved. Its
        // role "guest" differs from the "user" role the server sends, and the id and nickname must
        // still be saved.
        new ServerRequest(api).onLogin("<LoginResponse><result>OK</result><userId>u1</userId><nickname>n1</nickname>"
                + "<image></image><role>guest</role></LoginResponse>");
        assertEquals("u1", api.getMyId());
        assertEquals("n1", api.getMyNick());
    }

    @Test
    public void logsInAgainWhenTheSessionIsGone() {
        String id = newUser();
        // Clearing the cookie store drops the session cookie, so the server answers the next
        // session-only request with an empty body and the Response-Data-Invalid header. The
        // details still arriving, plus a new cookie afterwards, shows the client logged in again
        // on its own.
        api.getAutoLoginHttpClient().getCookie().clear();

        assertEquals("nick-" + id, details(id).get("nickname"));
        assertFalse(api.getAutoLoginHttpClient().getCookie().getCookies().isEmpty());
    }

    @Test
    public void logoutForgetsTheUserAndEndsTheSession() throws Exception {
        String id = newUser();
        api.logout();
        assertNull(api.getMyNick());
        assertFalse(api.hasSavedUser());

        HttpResponse response;
        // The server may drop the session only after logout's request has finished. The loop
        // therefore retries the raw request for up to 10 s until execute gives null, consuming
        // each entity so its connection is released.
        long end = System.currentTimeMillis() + 10000;
        while ((response = BaseApi.execute(showUserInfo(id))) != null
                && System.currentTimeMillis() < end) {
            EntityUtils.consume(response.getEntity());
        }
        assertNull(response);
    }

    @Test
    public void logoutAfterTheSessionIsGoneEndsQuietly() throws Exception {
        newUser();
        // Without the cookie, logout's own request meets a session the server no longer has. That
        // is the case that must not throw.
        api.getAutoLoginHttpClient().getCookie().clear();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Logout's work runs on another thread, where an exception would only reach the default
        // handler. The handler is swapped for one that records the exception, and the original is
        // restored in finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        // A snapshot of the threads taken before logout, so only the threads started by it are
        // joined below, for up to 30 s each.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        try {
            api.logout();
            // logout runs on a plain new thread, named Thread-N
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!running.contains(thread) && thread.getName().startsWith("Thread-")) {
                    thread.join(30000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash.get());
        assertFalse(api.hasSavedUser());
    }
}
