// Stand-in for the native Xray core (renreno.Renreno). The native core cannot be shipped here,
// so this plain Java class does what it can without it: it converts share links to Xray JSON,
// checks and remembers the config it is asked to run and writes log lines instead of proxying,
// and measures delays directly (TCP connect, HTTP request or ICMP) rather than through a proxy.
package renreno;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Renreno {
    private static String runningConfig;
    private static String errorLogPath;
    private static boolean tunRunning;
    private static String tunLogPath;

    private Renreno() {
    }

    public static synchronized void initXEnv(String datDirectory, String environmentKey) {
        new File(datDirectory).mkdirs();
    }

    public static String getCoreVersion() {
        return "stand-in 1.0 (Xray-compatible JSON)";
    }

    // ---- core and tunnel ----

    public static synchronized void startXray(String configJson, String errorLogPath, String accessLogPath) throws Exception {
        JSONObject config = parseConfig(configJson);
        JSONObject outbound = first(config, "outbounds");
        stopXray();
        JSONObject server = firstServer(outbound);
        JSONObject inbound = first(config, "inbounds");
        log(errorLogPath, "[Warning] core: Xray stand-in started, outbound " + outbound.getString("protocol")
                + (server == null ? "" : " " + server.optString("address") + ":" + server.optInt("port")));
        log(accessLogPath, "accepted socks inbound 127.0.0.1:" + (inbound == null ? 10808 : inbound.optInt("port", 10808)));
        runningConfig = configJson;
        Renreno.errorLogPath = errorLogPath;
    }

    public static synchronized void stopXray() {
        if (runningConfig == null) return;
        runningConfig = null;
        try {
            log(errorLogPath, "[Warning] core: Xray stand-in stopped");
        } catch (UncheckedIOException ignored) {
            // the core counts as stopped even when its log cannot be written
        }
    }

    public static synchronized boolean isXrayRunning() {
        return runningConfig != null;
    }

    public static synchronized void startTun2socks(int tunFd, int mtu, String socksAddress, String logPath) {
        stopTun2socks();
        log(logPath, "tun2socks started fd=" + tunFd + " mtu=" + mtu + " socks=" + socksAddress);
        tunRunning = true;
        tunLogPath = logPath;
    }

    public static synchronized void stopTun2socks() {
        if (!tunRunning) return;
        tunRunning = false;
        try {
            log(tunLogPath, "tun2socks stopped");
        } catch (UncheckedIOException ignored) {
            // the forwarder counts as stopped even when its log cannot be written
        }
    }

    /** Appends a timestamped line to the file at path, creating its parent directories. */
    private static void log(String path, String text) {
        if (path == null || path.isEmpty()) return;
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(time + " " + text + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- delay measurement ----

    public static long measureOutboundDelayWithType(String configJson, String url, String method, String mode) throws Exception {
        JSONObject server = firstServer(first(parseConfig(configJson), "outbounds"));
        if (server == null) throw new IllegalStateException("В профиле нет адреса сервера");
        String host = server.optString("address");
        int port = server.optInt("port");
        int rounds = switch (String.valueOf(mode)) {
            case "default" -> 1;
            case "double", "keepalive" -> 2;
            default -> throw new IllegalArgumentException("Неизвестный режим измерения: " + mode);
        };
        long nanos = 0;
        for (int i = 0; i < rounds; i++) {
            nanos = switch (String.valueOf(method)) {
                case "tcp" -> tcpConnect(host, port);
                case "proxy" -> httpRequest(url, "GET");
                case "proxy-head" -> httpRequest(url, "HEAD");
                case "icmp" -> icmpEcho(host);
                default -> throw new IllegalArgumentException("Неизвестный метод измерения: " + method);
            };
        }
        return Math.max(1, nanos / 1_000_000);
    }

    private static long tcpConnect(String host, int port) throws IOException {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            return System.nanoTime() - start;
        } catch (IOException e) {
            throw new IOException("Сервер недоступен: " + cause(e), e);
        }
    }

    /** Times a request up to its response code; the body is then drained so the connection can be kept alive. */
    private static long httpRequest(String url, String verb) throws IOException {
        try {
            if (!(new URL(url).openConnection() instanceof HttpURLConnection connection)) {
                throw new IOException("не HTTP-адрес " + url);
            }
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(verb);
            connection.setRequestProperty("Connection", "keep-alive");
            long start = System.nanoTime();
            int code = connection.getResponseCode();
            long nanos = System.nanoTime() - start;
            try (InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                while (body != null && body.read(buffer) >= 0) {
                    // drained, not used
                }
            }
            return nanos;
        } catch (IOException | IllegalArgumentException e) {
            throw new IOException("Адрес проверки недоступен: " + cause(e), e);
        }
    }

    private static long icmpEcho(String host) throws IOException {
        try {
            long start = System.nanoTime();
            if (!InetAddress.getByName(host).isReachable(5000)) throw new IOException("нет ответа за 5 с");
            return System.nanoTime() - start;
        } catch (IOException e) {
            throw new IOException("Сервер недоступен: " + cause(e), e);
        }
    }

    private static String cause(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** Parses a config and checks that its first outbound names a protocol. */
    private static JSONObject parseConfig(String configJson) {
        JSONObject config;
        try {
            config = new JSONObject(configJson == null ? "" : configJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Некорректная конфигурация: " + e.getMessage());
        }
        JSONObject outbound = first(config, "outbounds");
        if (outbound == null) throw new IllegalArgumentException("В конфигурации нет outbounds");
        if (outbound.optString("protocol").isEmpty()) throw new IllegalArgumentException("У первого outbound нет protocol");
        return config;
    }

    private static JSONObject first(JSONObject object, String arrayKey) {
        JSONArray array = object == null ? null : object.optJSONArray(arrayKey);
        return array == null ? null : array.optJSONObject(0);
    }

    /** The first entry of settings.vnext or settings.servers, if it has an address and a port. */
    private static JSONObject firstServer(JSONObject outbound) {
        for (String key : new String[] {"vnext", "servers"}) {
            JSONObject server = first(outbound.optJSONObject("settings"), key);
            if (server != null && !server.optString("address").isEmpty() && server.optInt("port") > 0) return server;
        }
        return null;
    }

    // ---- share links ----

    public static String convertShareLinksToXrayJson(String links) throws Exception {
        JSONArray outbounds = new JSONArray();
        for (String line : (links == null ? "" : links).split("\\R")) {
            String link = line.trim();
            if (link.isEmpty()) continue;
            String tag = outbounds.length() == 0 ? "proxy" : "proxy-" + (outbounds.length() + 1);
            JSONObject outbound = new JSONObject().put("tag", tag);
            convertLink(link, outbound);
            outbounds.put(outbound);
        }
        if (outbounds.length() == 0) throw new IllegalArgumentException("Нет ссылок для преобразования");
        outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom"));
        JSONObject inbound = new JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", 10808)
                .put("protocol", "socks").put("settings", new JSONObject().put("udp", true));
        return new JSONObject().put("log", new JSONObject().put("loglevel", "warning"))
                .put("inbounds", new JSONArray().put(inbound))
                .put("outbounds", outbounds)
                .toString();
    }

    /** Fills the outbound from one link and returns the link's name (may be empty). */
    private static String convertLink(String link, JSONObject outbound) throws JSONException {
        int schemeEnd = link.indexOf("://");
        String scheme = schemeEnd < 0 ? "" : link.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        String body = link.substring(schemeEnd + 3);
        switch (scheme) {
            case "vless", "trojan" -> {
                Link parsed = parseLink(body);
                if (parsed.user.isEmpty()) throw invalid("нет пользователя");
                boolean vless = scheme.equals("vless");
                outbound.put("protocol", scheme);
                if (vless) {
                    JSONObject user = new JSONObject().put("id", parsed.user).put("encryption", "none");
                    putIf(user, "flow", parsed.query.get("flow"));
                    outbound.put("settings", vnext(parsed.host, parsed.port, user));
                } else {
                    outbound.put("settings", servers(server(parsed.host, parsed.port).put("password", parsed.user)));
                }
                outbound.put("streamSettings", stream(parsed.query, vless ? "none" : "tls"));
                return parsed.name;
            }
            case "vmess" -> {
                int hash = body.indexOf('#');
                JSONObject vmess;
                try {
                    vmess = new JSONObject(base64(hash < 0 ? body : body.substring(0, hash)));
                } catch (JSONException e) {
                    throw invalid("неверный JSON vmess");
                }
                String host = stripBrackets(vmess.optString("add"));
                int port = port(vmess.optString("port"));
                if (host.isEmpty() || vmess.optString("id").isEmpty()) throw invalid("нет адреса или пользователя");
                JSONObject user = new JSONObject().put("id", vmess.optString("id"))
                        .put("alterId", vmess.optInt("aid", 0)).put("security", or(vmess.optString("scy"), "auto"));
                Map<String, String> query = new HashMap<>();
                query.put("type", vmess.optString("net"));
                query.put("security", vmess.optString("tls"));
                query.put("sni", vmess.optString("sni"));
                query.put("host", vmess.optString("host"));
                query.put("path", vmess.optString("path"));
                query.put("serviceName", vmess.optString("path"));
                outbound.put("protocol", "vmess").put("settings", vnext(host, port, user))
                        .put("streamSettings", stream(query, "none"));
                return or(vmess.optString("ps"), hash < 0 ? "" : decode(body.substring(hash + 1)));
            }
            case "ss" -> {
                int hash = body.indexOf('#');
                String main = hash < 0 ? body : body.substring(0, hash);
                // SIP002 form base64(method:password)@host:port, or the older base64(method:password@host:port)
                Link parsed = parseLink(main.contains("@") ? main : base64(main));
                String name = hash < 0 ? "" : decode(body.substring(hash + 1));
                String info = parsed.user.contains(":") ? parsed.user : base64(parsed.user);
                int colon = info.indexOf(':');
                if (colon <= 0) throw invalid("нет метода или пароля");
                outbound.put("protocol", "shadowsocks").put("settings", servers(server(parsed.host, parsed.port)
                        .put("method", info.substring(0, colon)).put("password", info.substring(colon + 1))));
                return name;
            }
            default -> throw new IllegalArgumentException("Неподдерживаемая ссылка: " + (scheme.isEmpty() ? link : scheme));
        }
    }

    private static final class Link {
        String user;
        String host;
        int port;
        String name = "";
        final Map<String, String> query = new HashMap<>();
    }

    /** Parses {@code user@host:port/?query#name} (the part after "scheme://"). */
    private static Link parseLink(String body) {
        Link link = new Link();
        int hash = body.indexOf('#');
        if (hash >= 0) {
            link.name = decode(body.substring(hash + 1));
            body = body.substring(0, hash);
        }
        int question = body.indexOf('?');
        if (question >= 0) {
            for (String pair : body.substring(question + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                link.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            body = body.substring(0, question);
        }
        int at = body.lastIndexOf('@');
        link.user = at < 0 ? "" : decode(body.substring(0, at));
        String hostPort = body.substring(at + 1);
        int slash = hostPort.indexOf('/');
        if (slash >= 0) hostPort = hostPort.substring(0, slash);
        int colon = hostPort.lastIndexOf(':');
        if (colon < 0 || hostPort.startsWith("[") && !hostPort.substring(0, colon).endsWith("]")) throw invalid("нет порта");
        link.host = stripBrackets(hostPort.substring(0, colon));
        link.port = port(hostPort.substring(colon + 1));
        if (link.host.isEmpty()) throw invalid("нет адреса сервера");
        return link;
    }

    private static JSONObject stream(Map<String, String> query, String defaultSecurity) throws JSONException {
        String network = or(query.get("type"), "tcp");
        String security = or(query.get("security"), defaultSecurity);
        JSONObject stream = new JSONObject().put("network", network).put("security", security);
        if (security.equals("tls")) {
            JSONObject tls = new JSONObject();
            putIf(tls, "serverName", query.get("sni"));
            putIf(tls, "fingerprint", query.get("fp"));
            stream.put("tlsSettings", tls);
        } else if (security.equals("reality")) {
            JSONObject reality = new JSONObject();
            putIf(reality, "serverName", query.get("sni"));
            putIf(reality, "publicKey", query.get("pbk"));
            putIf(reality, "shortId", query.get("sid"));
            putIf(reality, "fingerprint", query.get("fp"));
            stream.put("realitySettings", reality);
        }
        JSONObject transport = new JSONObject();
        switch (network) {
            case "ws" -> {
                putIf(transport, "path", query.get("path"));
                if (!or(query.get("host"), "").isEmpty()) transport.put("headers", new JSONObject().put("Host", query.get("host")));
            }
            case "grpc" -> {
                putIf(transport, "serviceName", query.get("serviceName"));
                putIf(transport, "authority", query.get("authority"));
            }
            case "xhttp", "splithttp", "httpupgrade" -> {
                putIf(transport, "path", query.get("path"));
                putIf(transport, "host", query.get("host"));
            }
            default -> {
                return stream;
            }
        }
        return stream.put(network + "Settings", transport);
    }

    private static JSONObject server(String host, int port) throws JSONException {
        return new JSONObject().put("address", host).put("port", port);
    }

    private static JSONObject vnext(String host, int port, JSONObject user) throws JSONException {
        return new JSONObject().put("vnext", new JSONArray().put(server(host, port).put("users", new JSONArray().put(user))));
    }

    private static JSONObject servers(JSONObject server) throws JSONException {
        return new JSONObject().put("servers", new JSONArray().put(server));
    }

    private static void putIf(JSONObject object, String key, String value) throws JSONException {
        if (value != null && !value.isEmpty()) object.put(key, value);
    }

    private static String or(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static String stripBrackets(String host) {
        return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
    }

    private static int port(String text) {
        try {
            int port = Integer.parseInt(text.trim());
            if (port >= 1 && port <= 65535) return port;
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw invalid("неверный порт " + text);
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw invalid("неверное URL-кодирование");
        }
    }

    /** Decodes standard or URL-safe base64, with or without padding. */
    private static String base64(String text) {
        StringBuilder s = new StringBuilder(text.replaceAll("[\\s=]", "").replace('-', '+').replace('_', '/'));
        while (s.length() % 4 != 0) s.append('=');
        try {
            return new String(Base64.getDecoder().decode(s.toString()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw invalid("неверный base64");
        }
    }

    private static IllegalArgumentException invalid(String detail) {
        return new IllegalArgumentException("Некорректная ссылка: " + detail);
    }
}
