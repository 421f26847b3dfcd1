// Stand-in for the app's HTTP server, whose PHP pages are not in this repository.
// It serves the pages the app calls (login.php, the check page and its _ok page,
// check_ok_2.php) from stubs/data.txt, and keeps the ticked check items in memory.
// Start it from the project's root: java stubs/StubServer.java <port>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StubServer {
    private final Map<String, String[]> staff = new HashMap<>();       // 工号 -> {密码, 卡号}
    private final Map<String, List<String[]>> menus = new HashMap<>(); // 工号或编号 -> {fun, 名称, 页面, 备注}
    private final Map<String, List<String[]>> items = new HashMap<>(); // 条码 -> {序号, 名称}
    private final Set<String> checked = new HashSet<>();               // "条码 序号"

    public static HttpServer start(int port) throws IOException {
        StubServer stub = new StubServer();
        for (String line : Files.readAllLines(Paths.get("stubs/data.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("staff")) {
                stub.staff.put(f[1], new String[]{f[2], f[3]});
            } else if (f[0].equals("menu")) {
                stub.menus.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[]{f[2], f[3], f[4], f[5]});
            } else if (f[0].equals("item")) {
                stub.items.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[]{f[2], f[3]});
                if (f[4].equals("1")) stub.checked.add(f[1] + " " + f[2]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("login address: http://127.0.0.1:" + server.getAddress().getPort() + "/assemble/login.php");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        int status = 200;
        String reply;
        if (path.endsWith("/login.php")) {
            String owner = null;
            for (Map.Entry<String, String[]> s : staff.entrySet()) {
                String[] p = s.getValue();
                if (form.containsKey("id") ? p[1].equals(form.get("id"))
                        : s.getKey().equals(form.get("uid")) && p[0].equals(form.get("pwd"))) owner = s.getKey();
            }
            reply = owner == null ? "{\"Error\":\"工号、密码或卡号错误\"}" : menu(owner, host);
        } else if (path.equals("/check_ok_2.php")) {
            reply = menus.containsKey(form.get("id")) ? menu(form.get("id"), host) : "{\"Error\":\"没有此菜单\"}";
        } else if (path.endsWith("_ok.php")) {
            String barcode = form.get("barcode");
            reply = items.containsKey(barcode) ? "" : "Error: 条码 " + barcode + " 不存在";
            for (String[] item : items.getOrDefault(barcode, List.of())) {
                if (form.containsKey("sno" + item[0])) checked.add(barcode + " " + item[0]);
                else checked.remove(barcode + " " + item[0]);
            }
        } else if (path.endsWith(".php")) {
            String barcode = form.get("barcode");
            List<String> rows = new ArrayList<>();
            for (String[] item : items.getOrDefault(barcode, List.of())) {
                rows.add(json("sno", item[0], "name", item[1], "checked", checked.contains(barcode + " " + item[0]) ? "1" : "0"));
            }
            reply = rows.isEmpty() ? "{\"Error\":\"条码不存在\"}" : "[" + String.join(",", rows) + "]";
        } else {
            status = 404;
            reply = "Not Found";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String menu(String id, String host) {
        List<String> rows = new ArrayList<>();
        for (String[] m : menus.getOrDefault(id, List.of())) {
            rows.add(json("menu_name", m[1], "url", host + m[2], "remark", m[3], "fun", m[0]));
        }
        return "[" + String.join(",", rows) + "]";
    }

    private static String json(String... keyValues) {
        StringBuilder o = new StringBuilder("{");
        for (int i = 0; i < keyValues.length; i += 2) {
            o.append(i == 0 ? "" : ",").append('"').append(keyValues[i]).append("\":\"").append(keyValues[i + 1]).append('"');
        }
        return o.append('}').toString();
    }
}
