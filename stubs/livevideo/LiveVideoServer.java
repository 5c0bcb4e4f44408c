// A stand-in for the live-video server, which can't be had here: a small working replacement that
// keeps accounts, sessions, friends, profiles and stored files in memory, and answers every path the
// client library calls, in the form the library parses. It renders no video: a video's preview
// picture is stored as a copy of the video's bytes. It serves no licence file.
// Run: java stubs/livevideo/LiveVideoServer.java PORT [APPID:APPTOKEN ...]
package livevideo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

public class LiveVideoServer {

    static final String APP = "/LiveVideoServer/";
    static final String SESSION_COOKIE = "JSESSIONID";
    static final List<String> SESSION_ONLY = Arrays.asList("logout.do", "ajx/showUserInfo.do",
            "ajx/addbuddys.do", "ajx/friendAck.do", "ajx/removefriendfromlist.do", "updateMe.do",
            "saveImg.do", "ajx/searchnewbuddy.do", "UploadDataAction", "UploadAction");
    static final int TS_LENGTH = 4;

    static class User {
        String id, password, nickname, telephone, appId;
        int uoid, gender;
        String firstLocation = "", secondLocation = "", mysign = "", contactEmail = "", qq = "";
        String birthdayYear = "", birthdayMonth = "", birthdayDay = "", image = "";
        int videos;
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> requestsFrom = new LinkedHashSet<>();
    }

    static class Part {
        String name, filename;
        byte[] data;
    }

    private final HttpServer server;
    private final String host;
    private final Map<String, String> appTokens;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, byte[]> partialUploads = new HashMap<>();
    private int nextUoid = 1000, nextVideoId = 1;

    public LiveVideoServer(int port, Map<String, String> appTokens) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.host = loopback.getHostAddress();
        this.appTokens = appTokens;
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> apps = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] app = args[i].split(":", 2);
            apps.put(app[0], app[1]);
        }
        LiveVideoServer s = new LiveVideoServer(Integer.parseInt(args[0]), apps);
        s.start();
        System.out.println("live-video stand-in on http://" + s.host + ":" + s.port() + APP);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(APP) || path.equals(APP + "apk/vtc365.lic")) {
                send(ex, 404, "not found");
                return;
            }
            String action = path.substring(APP.length());
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                User me = users.get(sessions.get(cookie(ex)));
                if (SESSION_ONLY.contains(action) && me == null) {
                    ex.getResponseHeaders().add("Response-Data-Invalid", "true");
                    send(ex, 200, "");
                    return;
                }
                route(ex, action, q, body, me);
            }
        } catch (RuntimeException e) {
            send(ex, 400, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String action, Map<String, String> q, byte[] body, User me)
            throws IOException {
        switch (action) {
            case "GetServer":
                send(ex, 200, json("Result", "Success", "HTTP_Server", host, "IM_Server", host));
                return;
            case "servlet/LoginActionForAndroid": {
                User u = users.get(q.get("userId"));
                boolean ok = u != null && u.password.equals(q.get("password"));
                send(ex, 200, ok ? loginOk(ex, u) : xml("INVALIDUSER"));
                return;
            }
            case "ajx/thirdPartyLogin.do": {
                User u = users.get(q.get("thirdPartyId"));
                if (u == null || u.appId == null || !u.appId.equals(q.get("appId"))) {
                    send(ex, 200, xml("IdNotFound"));
                } else {
                    send(ex, 200, u.password.equals(q.get("password")) ? loginOk(ex, u) : xml("INVALIDUSER"));
                }
                return;
            }
            case "servlet/RegisterActionForAndroid":
                send(ex, 200, register(q.get("userId"), q.get("password"), q.get("nickname"),
                        q.get("telephone"), q.get("appId")));
                return;
            case "ajx/thirdPartyManage.do":
                send(ex, 200, json("sysTimeStamp", String.valueOf(System.currentTimeMillis())));
                return;
            case "ajx/thirdPartyRegister.do":
                send(ex, 200, json("result", registerThirdParty(q)));
                return;
            case "logout.do":
                sessions.remove(cookie(ex));
                send(ex, 200, json("result", "OK"));
                return;
            case "ajx/showUserInfo.do":
                showUserInfo(ex, me, users.get(q.get("user.userId")));
                return;
            case "ajx/addbuddys.do":
                send(ex, 200, json("result", String.valueOf(addBuddys(me, q))));
                return;
            case "ajx/friendAck.do": {
                User from = users.get(q.get("buddys[0].userId"));
                if (from == null || !me.requestsFrom.remove(from.id)) {
                    send(ex, 200, json("result", "NoRequest"));
                    return;
                }
                if ("accept".equals(q.get("action"))) {
                    me.friends.add(from.id);
                    from.friends.add(me.id);
                }
                send(ex, 200, json("result", "OK"));
                return;
            }
            case "ajx/removefriendfromlist.do": {
                User other = users.get(q.get("circle.userId"));
                boolean removed = other != null && me.friends.remove(other.id);
                if (removed) {
                    other.friends.remove(me.id);
                }
                send(ex, 200, json("result", removed ? "1" : "0"));
                return;
            }
            case "updateMe.do":
                updateMe(me, parse(new String(body, StandardCharsets.UTF_8)));
                send(ex, 200, json("result", "OK"));
                return;
            case "saveImg.do": {
                Part img = part(ex, body, "img");
                me.image = store("upload/" + UUID.randomUUID() + suffix(img.filename), img.data);
                send(ex, 200, json("result", "OK", "image", me.image));
                return;
            }
            case "ajx/searchnewbuddy.do":
                search(ex, me, q);
                return;
            case "UploadDataAction":
                uploadData(ex, q, body);
                return;
            case "UploadAction":
                uploadVideo(ex, me, q, body);
                return;
            default:
                byte[] file = files.get(action);
                if (file == null) {
                    send(ex, 404, "not found");
                } else {
                    ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, file.length);
                    ex.getResponseBody().write(file);
                }
        }
    }

    private String register(String id, String password, String nickname, String telephone, String appId) {
        if (id == null || id.isEmpty() || password == null || password.isEmpty()) {
            return "1";
        }
        if (users.containsKey(id)) {
            return "26";
        }
        for (User u : users.values()) {
            if (nickname != null && nickname.equals(u.nickname)) {
                return "27";
            }
            if (telephone != null && telephone.equals(u.telephone)) {
                return "28";
            }
        }
        User u = new User();
        u.id = id;
        u.password = password;
        u.nickname = nickname == null ? id : nickname;
        u.telephone = telephone == null ? "" : telephone;
        u.appId = appId;
        u.uoid = nextUoid++;
        users.put(id, u);
        return "OK";
    }

    private String registerThirdParty(Map<String, String> q) {
        String appId = q.get("appId"), token = appTokens.get(appId);
        if (token == null) {
            return "UnknownApp";
        }
        String expected = md5("appId=" + appId + "&timestamp=" + q.get("timestamp") + "&appToken=" + token);
        if (!expected.equals(q.get("secret"))) {
            return "BadSecret";
        }
        String result = register(q.get("thirdPartyId"), q.get("password"), null, null, appId);
        return result.equals("26") ? "IdExists" : result;
    }

    private String loginOk(HttpExchange ex, User u) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, u.id);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=" + APP);
        return "<LoginResponse><result>OK</result><userId>" + esc(u.id) + "</userId><nickname>"
                + esc(u.nickname) + "</nickname><image>" + esc(u.image) + "</image><uoid>" + u.uoid
                + "</uoid><role>user</role><ConfigParameters><TSLength>" + TS_LENGTH
                + "</TSLength><turnserver>" + host + "</turnserver></ConfigParameters></LoginResponse>";
    }

    private void showUserInfo(HttpExchange ex, User me, User u) throws IOException {
        if (u == null) {
            send(ex, 404, "no such user");
            return;
        }
        int age = u.birthdayYear.isEmpty() ? -1 : LocalDateTime.now().getYear() - Integer.parseInt(u.birthdayYear);
        send(ex, 200, json("nickname", u.nickname, "gender", u.gender, "focused", me.friends.contains(u.id),
                "fansed", u.friends.contains(me.id), "firstLocation", u.firstLocation,
                "secondLocation", u.secondLocation, "mysign", u.mysign, "birthday_day", u.birthdayDay,
                "birthday_month", u.birthdayMonth, "birthday_year", u.birthdayYear,
                "contactEmail", u.contactEmail, "QQ", u.qq, "age", String.valueOf(age),
                "telephone", u.telephone, "focus", String.valueOf(u.friends.size()),
                "fans", String.valueOf(u.friends.size()), "biFans", String.valueOf(u.friends.size()),
                "videoCnt", String.valueOf(u.videos), "role", "user", "officeTel", "", "image", u.image));
    }

    private int addBuddys(User me, Map<String, String> q) {
        int added = 0;
        for (int i = 0; q.containsKey("buddys[" + i + "].userId"); i++) {
            User u = users.get(q.get("buddys[" + i + "].userId"));
            if (u != null && u != me && !me.friends.contains(u.id) && u.requestsFrom.add(me.id)) {
                added++;
            }
        }
        return added;
    }

    private void updateMe(User me, Map<String, String> form) {
        String nickname = form.get("user.nickname");
        if (nickname != null && !nickname.isEmpty()) {
            me.nickname = nickname;
        }
        String gender = form.get("user.gender");
        me.gender = gender == null || gender.isEmpty() ? 0 : Integer.parseInt(gender);
        me.firstLocation = form.getOrDefault("user.firstLocation", "");
        me.secondLocation = form.getOrDefault("user.secondLocation", "");
        me.birthdayYear = form.getOrDefault("user.birthday_year", "");
        me.birthdayMonth = form.getOrDefault("user.birthday_month", "");
        me.birthdayDay = form.getOrDefault("user.birthday_day", "");
        me.contactEmail = form.getOrDefault("user.contactEmail", "");
        me.qq = form.getOrDefault("user.QQ", "");
        me.mysign = form.getOrDefault("user.mysign", "");
    }

    private void search(HttpExchange ex, User me, Map<String, String> q) throws IOException {
        String key = q.getOrDefault("search_key_word", "").toLowerCase(Locale.ROOT);
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("pageNumber", "1")));
        int size = Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "8")));
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id.toLowerCase(Locale.ROOT).contains(key) || u.nickname.toLowerCase(Locale.ROOT).contains(key)) {
                found.add(u);
            }
        }
        List<String> items = new ArrayList<>();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            User u = found.get(i);
            items.add(json("userId", u.id, "image", u.image, "nickname", u.nickname,
                    "focused", me.friends.contains(u.id), "firstLocation", u.firstLocation,
                    "secondLocation", u.secondLocation));
        }
        int pages = (found.size() + size - 1) / size;
        send(ex, 200, "{\"pageNumber\":\"" + page + "\",\"pageCount\":\"" + pages + "\",\"friends\":["
                + String.join(",", items) + "]}");
    }

    private void uploadData(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        String type = q.get("FileType"), name = "upload/" + q.get("FileName");
        if ("PIC".equals(type)) {
            send(ex, 200, json("url", store(name, body), "prev_url", store("upload/prev_" + q.get("FileName"), body)));
        } else if ("AUDIO".equals(type)) {
            send(ex, 200, json("url", store(name, body)));
        } else {
            send(ex, 400, "unknown FileType");
        }
    }

    private void uploadVideo(HttpExchange ex, User me, Map<String, String> q, byte[] body) throws IOException {
        String filename = q.get("filename");
        if ("true".equals(q.get("delete"))) {
            send(ex, 200, json("result", partialUploads.remove(me.id + "/" + filename) != null ? "1" : "0"));
            return;
        }
        Part video = part(ex, body, null);
        if (video.data.length != Long.parseLong(q.get("filesize"))) {
            partialUploads.put(me.id + "/" + video.filename, video.data);
            send(ex, 200, json("videoId", "-1"));
            return;
        }
        int id = nextVideoId++;
        me.videos++;
        String url = store("video/" + id + "/" + video.filename, video.data);
        String preview = store("video/" + id + "/preview.jpg", video.data);
        send(ex, 200, json("videoId", String.valueOf(id), "URL", APP + url, "previewPic", APP + preview,
                "webDispTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                "liveFlag", "0", "viewed", "0"));
    }

    // Stores a file under its path below /LiveVideoServer/ and gives that path.
    private String store(String name, byte[] data) {
        files.put(name, data);
        return name;
    }

    private String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    // The first part of a multipart/form-data body with the given name (any file part for null).
    private static Part part(HttpExchange ex, byte[] body, String name) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            throw new IllegalArgumentException("not multipart");
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            int headStart = start + boundary.length() + 4;
            int dataStart = indexOf(body, headEnd, headStart);
            int end = indexOf(body, delimiter, headStart);
            if (dataStart < 0 || end < 0) {
                break;
            }
            String head = new String(body, headStart, dataStart - headStart, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = param(head, "name");
            p.filename = param(head, "filename");
            p.data = Arrays.copyOfRange(body, dataStart + 4, end);
            if (name == null ? p.filename != null : name.equals(p.name)) {
                return p;
            }
            start = end + 2;
        }
        throw new IllegalArgumentException("no part " + name);
    }

    private static String param(String head, String key) {
        int i = head.indexOf("; " + key + "=\"");
        return i < 0 ? null : head.substring(i + key.length() + 4, head.indexOf('"', i + key.length() + 4));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String suffix(String filename) {
        return filename == null || filename.lastIndexOf('.') < 0 ? "" : filename.substring(filename.lastIndexOf('.'));
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(String result) {
        return "<LoginResponse><result>" + result + "</result></LoginResponse>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // A JSON object from keys and values: strings are quoted, numbers and booleans are not.
    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append(quote((String) kv[i])).append(':');
            sb.append(kv[i + 1] instanceof String ? quote((String) kv[i + 1]) : String.valueOf(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        String type = text.startsWith("<") ? "text/xml" : text.startsWith("{") ? "application/json" : "text/plain";
        ex.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
