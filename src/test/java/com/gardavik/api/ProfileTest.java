/*
 * Drives friend requests, user details, profile edits, portrait changes, profile refresh and user
 * search through BaseApi. The API always acts as the last user logged in, and newUser leaves its
 * new user logged in, so tests switch sides by calling login. Answers come back through Answer or
 * an inline SearchUsersCallback and are read with await.
 */
package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardavik.server.ServerRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ProfileTest extends ServerTestBase {

    Object addFriend(String id) {
        Answer answer = new Answer();
        api.requestAddFriend(id, answer);
        return answer.get();
    }

    @Test
    public void friendsAreAskedAgreedRefusedAndRemoved() {
        // alice is created last, so she is the logged-in user who sends the requests to bob and
        // carol.
        String bob = newUser(), carol = newUser(), alice = newUser();
        assertEquals("OK", addFriend(bob));
        assertEquals("OK", addFriend(carol));
        // A second request to bob fails: the server counts no new request when the sender is
        // already in the target's pending set.
        assertTrue(addFriend(bob).toString().startsWith("failed"));

        login(bob, PASSWORD);
        Answer agree = new Answer();
        api.agreeAddFriend(alice, agree);
        assertEquals("OK", agree.get());
        // Read while logged in as bob: after he accepts, alice shows as his friend.
        assertEquals("true", details(alice).get("user_focused"));

        login(carol, PASSWORD);
        Answer refuse = new Answer();
        api.refuseAddFriend(alice, refuse);
        assertEquals("OK", refuse.get());
        // Refusing removed carol's pending request, so agreeing afterwards finds no request (the
        // server answers NoRequest).
        Answer agreeLate = new Answer();
        api.agreeAddFriend(alice, agreeLate);
        assertTrue(agreeLate.get().toString().startsWith("failed"));
        assertEquals("false", details(alice).get("user_focused"));

        login(bob, PASSWORD);
        Answer remove = new Answer();
        api.requestRemoveFriend(alice, remove);
        assertEquals("OK", remove.get());
        Answer removeAgain = new Answer();
        api.requestRemoveFriend(alice, removeAgain);
        // The server's friend set no longer holds alice, so it answers 0 and the removal fails.
        assertTrue(removeAgain.get().toString().startsWith("failed"));
    }

    @Test
    public void showsAUsersDetails() {
        String other = newId();
        // Registered without logging in; newUser then logs in someone else, so other's details are
        // read from a third user's view.
        register(other, "777" + other, "nick-" + other);
        String me = newUser();

        Map<String, String> info = details(other);
        assertEquals("nick-" + other, info.get("nickname"));
        // The phone given at registration comes back under the "mobile" key.
        assertEquals("777" + other, info.get("mobile"));
        assertEquals("false", info.get("user_focused"));
        assertEquals("nick-" + me, details(me).get("nickname"));

        Answer unknown = new Answer();
        api.getUserDetails(newId(), unknown);
        // The server answers 404 for an unknown id, which reaches the callback as "server".
        assertEquals("failed server", unknown.get());
    }

    @Test
    public void changingMyNickKeepsTheRestOfMyProfile() {
        String me = newUser();
        // Copied into a HashMap so the edited fields can be added whatever map type the API
        // returned.
        Map<String, String> profile = new HashMap<>(details(me));
        profile.put("user_gender", "2");
        profile.put("firstLocation", "North");
        profile.put("secondLocation", "Harbour");
        Answer set = new Answer();
        new ServerRequest(api).changeProfile(profile, set);
        assertEquals("OK", set.get());

        Answer change = new Answer();
        // The server resets every profile field that a profile update leaves out. Gender and both
        // locations surviving here shows that changeMyNick sends the whole profile together with
        // the new nickname.
        api.changeMyNick("renamed-" + me, change);
        assertEquals("OK", change.get());
        assertEquals("renamed-" + me, api.getMyNick());
        Map<String, String> info = details(me);
        assertEquals("renamed-" + me, info.get("nickname"));
        assertEquals("2", info.get("user_gender"));
        assertEquals("North", info.get("firstLocation"));
        assertEquals("Harbour", info.get("secondLocation"));
    }

    @Test
    public void changingMyPortraitUploadsItAndSavesIt() throws Exception {
        String me = newUser();
        File png = File.createTempFile("portrait", ".png");
        // The PNG signature's first bytes followed by three filler bytes; only the file's suffix
        // and presence matter here.
        Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});

        Answer change = new Answer();
        api.changeMyPortrait(png.getPath(), change);
        assertEquals("OK", change.get());
        // The server keeps the uploaded file's suffix, so the stored portrait path ends in .png.
        assertTrue(api.getMyPortrait().endsWith(".png"));
        assertEquals(api.getMyPortrait(), details(me).get("headIcon"));

        Answer missing = new Answer();
        api.changeMyPortrait("/no/such/portrait.png", missing);
        // A missing portrait file fails with an empty error text, hence the trailing space.
        assertEquals("failed ", missing.get());
    }

    @Test
    public void refreshingMyProfileAnswersAndSavesTheServersValues() throws Exception {
        String me = newUser();
        // Stale local values, which the refresh must replace with the server's nickname and empty
        // portrait.
        ConfigureHelper.setPrefValue(ConfigureHelper.USER_NICKNAME, "stale");
        ConfigureHelper.setPrefValue(ConfigureHelper.PORTRAIT, "stale.png");

        Answer refresh = new Answer();
        api.myProfileChanged(refresh);
        assertEquals("OK", refresh.get());
        assertEquals("nick-" + me, api.getMyNick());
        assertEquals("", api.getMyPortrait());
    }

    /**
     * Collects the found uids in order, then appends the count as the last element, so one list
     * comparison checks both.
     */
    List<Object> search(String keyword, int page) {
        AtomicReference<List<Object>> result = new AtomicReference<>();
        api.searchUsers(keyword, page, new BaseApi.SearchUsersCallback() {
            public void onSuccess(List<UserItem> items, int count) {
                List<Object> found = new ArrayList<>();
                for (UserItem item : items) {
                    found.add(item.uid);
                }
                found.add(count);
                result.set(found);
            }

            public void onFailure() {
                result.set(List.of("failed"));
            }
        });
        return await(result);
    }

    @Test
    public void searchesUsersPageByPage() {
        String keyword = newId();
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ids.add(keyword + "x" + i);
            // The server matches the keyword as a case-insensitive substring of the id or
            // nickname, so all ten accounts match. They come back in registration order.
            register(keyword + "x" + i, null, "nick-" + keyword + i);
        }
        // The logged-in searcher has a fresh random id and nickname, so it does not match the
        // keyword.
        newUser();

        List<Object> first = search(keyword, 1), second = search(keyword, 2);
        assertEquals(ids.subList(0, 8), first.subList(0, 8));
        // Pages hold eight users; ten hits give (10 + 8 - 1) / 8 = 2 pages, and page 2 holds the
        // last two ids.
        assertEquals(2, first.get(8));
        assertEquals(List.of(ids.get(8), ids.get(9), 2), second);
        // No hits gives no items and 0 pages.
        assertEquals(List.of(0), search("nobody " + keyword, 1));

        String odd = newId();
        // The nickname contains &, % and spaces, which break the query unless the client
        // URL-encodes them. Exactly one match gives one page.
        assertEquals(BaseApi.REGISTER_OK, register(odd, null, "R&D 100% " + keyword));
        assertEquals(List.of(odd, 1), search("R&D 100% " + keyword, 1));

        loseTheSessionForGood();
        assertEquals(List.of("failed"), search(keyword, 1));
    }
}
