/*
 * Stand-in for the maker's sign-in and billing back end (API_HOST, EVENT_HOST and SDK_HOST), which
 * is not rebuilt: one small JDK program on 127.0.0.1. Arguments: port, game id, game key.
 * Form POSTs answer JSON {code, msg, data}, code 0 being success; every SDK POST must carry the
 * game id and its sign. Billing answers unpaid unless a test's own call (POST /stub/paid, order)
 * marks the order paid; the auth codes it "sends" are read by a test's own call (GET /stub/sms).
 */
package com.belsano.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class StandInServer {
    private final String gameId;
    private final String gameKey;
    private final String base;
    private final HttpServer server;
    private final Map<String, String> deviceUids = new ConcurrentHashMap<>();
    private final Map<String, String> platformTokens = new ConcurrentHashMap<>();
    private final Map<String, String> nbTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Set<String> boundMobiles = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public StandInServer(int port, String gameId, String gameKey) throws IOException {
        this.gameId = gameId;
        this.gameKey = gameKey;
        this.base = "http://127.0.0.1:" + port;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("stand-in server on 127.0.0.1:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> p = parse("POST".equals(ex.getRequestMethod())
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : query);
        try {
            if (path.equals("/icon.png")) {
                BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 60 * 60; i++) {
                    img.setRGB(i % 60, i / 60, 0x1E88E5);
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
            } else if (path.equals("/pay/page")) {
                String result = Boolean.TRUE.equals(orders.get(p.getOrDefault("order", ""))) ? "success" : "fail";
                ex.getResponseHeaders().set("Location", base + "/pay/result/belsano_e9jGvY8C_" + result);
                send(ex, 302, "text/html", new byte[0]);
            } else if (path.startsWith("/pay/result/")) {
                send(ex, 200, "text/html", "<html><body>支付结果</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stub/sms")) {
                String code = smsCodes.get(p.getOrDefault("mobile", ""));
                answer(ex, code == null ? 1 : 0, code == null ? "no code" : "ok", "code", code);
            } else if (path.equals("/stub/paid")) {
                boolean known = orders.replace(p.getOrDefault("order", ""), true) != null;
                answer(ex, known ? 0 : 1, known ? "ok" : "unknown order");
            } else if (!gameId.equals(p.get("game_id")) || !sign(p).equals(p.get("sign"))) {
                answer(ex, 1, "sign error");
            } else {
                api(ex, path, p);
            }
        } catch (RuntimeException e) {
            answer(ex, 1, String.valueOf(e));
        }
    }

    private void api(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String v;
        switch (path) {
            case "/sdk/init":
                answer(ex, 0, "ok", "pfid", p.get("pf_key"));
                break;
            case "/passport/login":
                String uid = deviceUids.computeIfAbsent(need(p, "device"), d -> String.valueOf(10000 + deviceUids.size()));
                String token = UUID.randomUUID().toString();
                platformTokens.put(token, uid);
                answer(ex, 0, "ok", "uid", uid, "token", token);
                break;
            case "/passport/logout":
                platformTokens.remove(p.getOrDefault("token", ""));
                answer(ex, 0, "ok");
                break;
            case "/user/login":
                if (!need(p, "openid").equals(platformTokens.get(need(p, "token")))) {
                    answer(ex, 1, "platform token invalid");
                    break;
                }
                String nbToken = UUID.randomUUID().toString();
                nbTokens.put(nbToken, p.get("openid"));
                answer(ex, 0, "ok", "uid", p.get("openid"), "token", nbToken);
                break;
            case "/pay/create-order":
                need(p, "cp_order_id");
                if (!(Double.parseDouble(need(p, "amount")) > 0)) {
                    answer(ex, 1, "amount must be positive");
                    break;
                }
                String order = "SDK" + System.nanoTime();
                orders.put(order, false);
                answer(ex, 0, "ok", "sdk_order_id", order, "sdk_goods_id", need(p, "goods_id"), "sdk_order_amount", p.get("amount"),
                        "server_id", p.get("server_id"), "role_id", p.get("role_id"));
                break;
            case "/pf/weixin/order-info":
                v = need(p, "sdk_order_id");
                answer(ex, orders.containsKey(v) ? 0 : 1, orders.containsKey(v) ? "ok" : "unknown order", "pay_url", base + "/pay/page?order=" + v);
                break;
            case "/user/auth-code":
                if (!need(p, "mobile").matches("\\d{11}")) {
                    answer(ex, 1, "手机号格式错误");
                    break;
                }
                smsCodes.put(p.get("mobile"), String.format("%06d", random.nextInt(1000000)));
                answer(ex, 0, "ok");
                break;
            case "/user/bind-mobile":
                v = smsCodes.get(need(p, "mobile"));
                if (v == null || !v.equals(p.get("code")) || !need(p, "openid").equals(nbTokens.get(need(p, "token")))) {
                    answer(ex, 1, "验证码错误");
                    break;
                }
                smsCodes.remove(p.get("mobile"));
                boundMobiles.add(p.get("openid") + "/" + p.get("mobile"));
                answer(ex, 0, "ok");
                break;
            case "/user/bind-check":
                answer(ex, 0, "ok", "bound", boundMobiles.contains(need(p, "openid") + "/" + need(p, "mobile")) ? "1" : "0");
                break;
            case "/event/role":
                answer(ex, 0, "ok");
                break;
            default:
                answer(ex, 1, "not found");
        }
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return v;
    }

    private String sign(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(gameKey);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> p = new TreeMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int i = pair.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    /** {code, msg, data} with data from key, value pairs. */
    private static void answer(HttpExchange ex, int code, String msg, String... data) throws IOException {
        StringBuilder json = new StringBuilder("{\"code\":" + code + ",\"msg\":" + quote(msg) + ",\"data\":{");
        for (int i = 0; i + 1 < data.length; i += 2) {
            json.append(i > 0 ? "," : "").append(quote(data[i])).append(':').append(quote(data[i + 1] == null ? "" : data[i + 1]));
        }
        send(ex, 200, "application/json; charset=utf-8", json.append("}}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
