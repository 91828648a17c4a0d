/*
 * Stand-in for the app's HTTP server (R.string.basic_url): a small replacement written from this
 * app's callers and its jsonClass beans. It keeps users, tokens, bound devices and alarms in
 * memory, and serves the dials and firmware held as data files under stubs/server/data (the
 * folder can be changed with -Dserverstub.data=...). Tests start it in-process with start(port);
 * main(args) runs it alone on args[0] (default 18080). setDown(true) makes its api/ answer as a
 * server whose backend is down: status 503 with an HTML error page. requested lists the paths asked
 * for, in order.
 */
package serverstub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerStub {

    private static class User {
        String userId;
        String nickname;
        String mac;
        Map<String, Clock> clocks = new LinkedHashMap<>();
    }

    private static class Clock {
        String clockId;
        int h;
        int m;
        String switchOn;
        int[] weekArr;
    }

    /** The calls that need the token header; the rest of api/ is guestLogin and comm/. */
    private static final List<String> CALLS = Arrays.asList("/api/user/getUserinfo", "/api/device/bind",
            "/api/device/unbind", "/api/user/clock", "/api/user/clockAdd", "/api/user/clockEdit",
            "/api/user/clockDel", "/api/device/watchPlate", "/api/device/getLatestFirmware");

    private final HttpServer server;
    private final File dataDir = new File(System.getProperty("serverstub.data", "stubs/server/data"));
    private final Map<String, User> usersByMac = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    /** deviceCode -> the user it is bound to */
    private final Map<String, User> devices = new HashMap<>();
    private int nextUserId = 10001;
    private int nextClockId = 1;
    private volatile boolean down;
    /** The paths asked for, in order. */
    public final List<String> requested = new CopyOnWriteArrayList<>();

    private ServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // No executor: requests are handled one at a time on the server's thread.
        server.createContext("/", this::handle);
        server.start();
    }

    public static ServerStub start(int port) throws IOException {
        return new ServerStub(port);
    }

    public void stop() {
        server.stop(0);
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("server stand-in on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            requested.add(path);
            Map<String, String> p = params(ex);
            if (path.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
                return;
            }
            if (path.equals("/api/comm/privacy")) {
                sendHtml(ex, "Privacy policy", "This stand-in server keeps what the app sends in memory only, "
                        + "and forgets it when it stops.");
                return;
            }
            if (path.equals("/api/comm/agreement")) {
                sendHtml(ex, "User agreement", "This stand-in server is for testing the app. "
                        + "It gives no warranty.");
                return;
            }
            if (down && path.startsWith("/api/")) {
                byte[] b = "<html><body><h1>503 Service Unavailable</h1></body></html>".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html");
                ex.sendResponseHeaders(503, b.length);
                ex.getResponseBody().write(b);
                ex.close();
                return;
            }
            if (path.equals("/api/login/guestLogin")) {
                sendJson(ex, guestLogin(p.get("mac")));
                return;
            }
            if (!CALLS.contains(path)) {
                notFound(ex);
                return;
            }
            User user = usersByToken.get(ex.getRequestHeaders().getFirst("token"));
            sendJson(ex, user == null ? reply(0, 401, "please log in") : call(path, user, p, base(ex)));
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] b = new Gson().toJson(reply(0, 0, e.toString())).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        }
    }

    private Map<String, Object> call(String path, User user, Map<String, String> p, String base) {
        switch (path) {
            case "/api/user/getUserinfo": {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("user_id", user.userId);
                info.put("nickname", user.nickname);
                info.put("mac", user.mac);
                info.put("steps_plan", 10000);
                info.put("calorie_plan", 1000);
                info.put("distance_plan", 5000);
                info.put("sleep_plan", 480);
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("userinfo", info);
                return reply(1, 0, "ok", result);
            }
            case "/api/device/bind": {
                String code = p.get("deviceCode");
                User holder = devices.get(code);
                Map<String, Object> result = new LinkedHashMap<>();
                if (holder == null) {
                    devices.put(code, user);
                    result.put("bindUid", user.userId);
                    return reply(1, 0, "ok", result);
                }
                result.put("bindUid", holder.userId);
                return reply(0, 0, holder == user ? "already bound" : "device is bound to another user", result);
            }
            case "/api/device/unbind": {
                if (devices.get(p.get("deviceCode")) != user) {
                    return reply(0, 0, "device is not bound to you");
                }
                devices.remove(p.get("deviceCode"));
                return reply(1, 0, "ok");
            }
            case "/api/user/clock": {
                List<Object> list = new ArrayList<>();
                for (Clock c : user.clocks.values()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("clock_id", c.clockId);
                    m.put("user_id", user.userId);
                    m.put("h", c.h);
                    m.put("m", c.m);
                    m.put("switch_on", c.switchOn);
                    m.put("week_arr", c.weekArr);
                    list.add(m);
                }
                return reply(1, 0, "ok", list);
            }
            case "/api/user/clockAdd": {
                Clock c = new Clock();
                c.clockId = String.valueOf(nextClockId++);
                setClock(c, p);
                user.clocks.put(c.clockId, c);
                return reply(1, 0, "ok");
            }
            case "/api/user/clockEdit": {
                Clock c = user.clocks.get(p.get("clock_id"));
                if (c == null) {
                    return reply(0, 0, "no such clock");
                }
                setClock(c, p);
                return reply(1, 0, "ok");
            }
            case "/api/user/clockDel": {
                if (user.clocks.remove(p.get("clock_id")) == null) {
                    return reply(0, 0, "no such clock");
                }
                return reply(1, 0, "ok");
            }
            case "/api/device/watchPlate": {
                int pageNum = p.containsKey("pageNum") ? Integer.parseInt(p.get("pageNum")) : 1;
                int pageSize = p.containsKey("pageSize") ? Integer.parseInt(p.get("pageSize")) : 21;
                List<String> dials = new ArrayList<>();
                for (File f : listFiles("dials")) {
                    if (f.getName().endsWith(".bin")) {
                        dials.add(f.getName().substring(0, f.getName().length() - 4));
                    }
                }
                List<Object> list = new ArrayList<>();
                for (int i = (pageNum - 1) * pageSize; i >= 0 && i < dials.size() && i < pageNum * pageSize; i++) {
                    String n = dials.get(i);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("title", "Dial " + n);
                    m.put("preview_url", base + "files/dials/" + n + ".png");
                    m.put("plate_download_url", base + "files/dials/" + n + ".bin");
                    m.put("pointer_number", n);
                    list.add(m);
                }
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("pageNum", pageNum);
                result.put("pageSize", pageSize);
                result.put("size", list.size());
                result.put("total", dials.size());
                result.put("pages", (dials.size() + pageSize - 1) / pageSize);
                result.put("list", list);
                return reply(1, 0, "ok", result);
            }
            default: {
                // api/device/getLatestFirmware: the highest "major.minor.bin" in data/firmware.
                File latest = null;
                for (File f : listFiles("firmware")) {
                    if (f.getName().endsWith(".bin") && (latest == null || version(f) > version(latest))) {
                        latest = f;
                    }
                }
                if (latest == null) {
                    return reply(0, 0, "no firmware");
                }
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("deviceSn", p.get("deviceSn"));
                result.put("versionNumber", latest.getName().substring(0, latest.getName().length() - 4));
                result.put("url", base + "files/firmware/" + latest.getName());
                result.put("fileSize", (int) latest.length());
                result.put("force", 0);
                return reply(1, 0, "ok", result);
            }
        }
    }

    private Map<String, Object> guestLogin(String mac) {
        User user = usersByMac.get(mac);
        if (user == null) {
            user = new User();
            user.userId = String.valueOf(nextUserId++);
            user.nickname = "Guest" + user.userId;
            user.mac = mac;
            usersByMac.put(mac, user);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("user_id", user.userId);
        result.put("token", token);
        result.put("nickname", user.nickname);
        result.put("mac", user.mac);
        return reply(1, 0, "ok", result);
    }

    private static void setClock(Clock c, Map<String, String> p) {
        c.h = Integer.parseInt(p.get("h"));
        c.m = Integer.parseInt(p.get("m"));
        c.switchOn = p.get("switch_on");
        // week_arr comes as "[1,0,1,0,0,0,0]", or "" for no days.
        String s = p.containsKey("week_arr") ? p.get("week_arr").replace("[", "").replace("]", "").trim() : "";
        String[] parts = s.isEmpty() ? new String[0] : s.split(",");
        c.weekArr = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            c.weekArr[i] = Integer.parseInt(parts[i].trim());
        }
    }

    /** "2.1.bin" -> 2 * 10000 + 1, for picking the latest version. */
    private static int version(File f) {
        String[] v = f.getName().split("\\.");
        return Integer.parseInt(v[0]) * 10000 + Integer.parseInt(v[1]);
    }

    private File[] listFiles(String dir) {
        File[] files = new File(dataDir, dir).listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static Map<String, Object> reply(int status, int code, String msg) {
        return reply(status, code, msg, null);
    }

    private static Map<String, Object> reply(int status, int code, String msg, Object result) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("code", code);
        m.put("msg", msg);
        if (result != null) {
            m.put("result", result);
        }
        return m;
    }

    /** The URLs it hands out point back at the address the client used. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + server.getAddress().getPort();
        }
        return "http://" + host + "/";
    }

    /** Query parameters, then form fields of a POST body (application/x-www-form-urlencoded). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        addParams(p, ex.getRequestURI().getRawQuery());
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        addParams(p, new String(out.toByteArray(), StandardCharsets.UTF_8));
        return p;
    }

    private static void addParams(Map<String, String> p, String s) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File f = new File(dataDir, name);
        if (name.contains("..") || !f.isFile()) {
            notFound(ex);
            return;
        }
        byte[] b = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/octet-stream");
        send(ex, b);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        byte[] b = "not found".getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(404, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static void sendHtml(HttpExchange ex, String title, String text) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(ex, html.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange ex, Map<String, Object> res) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, new Gson().toJson(res).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] b) throws IOException {
        ex.sendResponseHeaders(200, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        ex.close();
    }
}
