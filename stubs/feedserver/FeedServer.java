/*
 * Stand-in feed server: a small stand-in, written for running here, for the outside feed servers
 * the program reads (global and game configs, add-on feeds and archives, accounts, updates and
 * data-collection uploads). JDK only; it listens on 127.0.0.1 and fills its own address into the
 * JSON files of its data folder wherever they hold ${base}.
 *
 * Run: java stubs/feedserver/FeedServer.java PORT DATADIR [UPLOADDIR]   (UPLOADDIR: default
 * <temp folder>/feedserver-uploads). Hits, install-later lists, new accounts live in memory.
 *
 * GET  globalconfig.json, games/<id>.json, <game>/categories.json, home/*.json  files of DATADIR
 *      (${md5:<folder>} is the MD5 of the zip of that DATADIR folder)
 * GET  pages/<name>.html                      pages of DATADIR
 * GET  <game>/files.json                      <game>/filelist.json, downloads counted in
 * GET  <game>/details/<uid>,<uid>.json        details: archive MD5, file name, download URL, hits
 * GET  <game>/listfiles/<uid>,<uid>.json      files of each add-on archive
 * GET  download/<game>/<uid>/<file>           archive of DATADIR/<game>/addons/<uid> (.zip or .rar)
 * GET  zip/<folder>.zip                       zip of a DATADIR folder (client and libs updates)
 * POST hits                                   download hits, counted per add-on
 * GET  installlater/list/<login>.json         install-later list (seeded from DATADIR/installlater),
 *      POST to the same URL sets it; POST installlater/clear/<login>.json clears it
 * POST cas/token                              password and refresh grants for users.properties
 * GET  register.json, register/captcha/<t>.png; POST register/post/<t>   registration (each
 *      captcha's text is logged to standard output)
 * POST upload/tmpurl, PUT upload/put/<n>, POST upload/designator   uploads kept in UPLOADDIR
 * GET  img/...                                a blank PNG
 * GET  files/<name>                           files of DATADIR/files (the Wowhead file host's updates.dat
 *      and the Looter add-on it lists)
 *
 * It also serves the same on HTTPS port 443 of 127.0.0.1 as the Wowhead file host, with the
 * self-signed certificate for client.wowhead.com in stubs/feedserver/filehost.p12 (password
 * minion2); the program reaches it through stubs/hosts. Port 443 needs root; where it can't be had,
 * the server says so and goes on with plain HTTP.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FeedServer {

    private static final Pattern MD5_REF = Pattern.compile("\\$\\{md5:([^}]+)}");
    /** Entry time of every archive, so an archive's bytes and MD5 stay the same between requests. */
    private static final long ENTRY_TIME = 1_704_067_200_000L;

    private static Path data;
    private static Path uploads;
    private static String base;
    private static final Properties users = new Properties();
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private static final Map<String, String> installLater = new ConcurrentHashMap<>();
    private static final Map<String, String> captchas = new ConcurrentHashMap<>();
    private static final AtomicInteger uploadCount = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = Paths.get(args[1]).toAbsolutePath();
        uploads = Paths.get(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir") + "/feedserver-uploads");
        base = "http://127.0.0.1:" + args[0] + "/";
        try (Reader r = Files.newBufferedReader(data.resolve("users.properties"))) {
            users.load(r);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", FeedServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Feed server at " + base + " serving " + data + ", uploads in " + uploads);
        try {
            HttpsServer files = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            char[] password = "minion2".toCharArray();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(KeyStore.getInstance(data.resolveSibling("feedserver/filehost.p12").toFile(), password), password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            files.setHttpsConfigurator(new HttpsConfigurator(tls));
            files.createContext("/", FeedServer::handle);
            files.setExecutor(Executors.newCachedThreadPool());
            files.start();
            System.out.println("Wowhead file host at https://127.0.0.1:443/files/");
        } catch (BindException e) {
            System.out.println("Port 443 can't be had (" + e.getMessage() + "): no Wowhead file host, plain HTTP only");
        }
    }

    private static void handle(HttpExchange x) {
        try (x) {
            route(x, x.getRequestURI().getPath().substring(1), x.getRequestMethod(), x.getRequestBody().readAllBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void route(HttpExchange x, String p, String method, byte[] raw) throws IOException {
        String body = new String(raw, UTF_8);
        String[] s = p.split("/");
        String last = s[s.length - 1].replaceFirst("\\.[a-z]+$", "");
        Map<String, Object> in = body.startsWith("{") ? map(parse(body)) : Map.of();
        if (p.startsWith("img/")) {
            send(x, 200, "image/png", png(64, 64, null));
        } else if (s.length == 2 && s[1].equals("files.json")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> a : addOns(s[0])) {
                a.keySet().removeAll(List.of("UIDescription", "UIChangeLog", "Archive"));
                a.put("UIDownloadTotal", (Long) a.get("UIDownloadTotal") + hits.getOrDefault(s[0] + "/" + a.get("UID"), 0));
                list.add(a);
            }
            json(x, 200, list);
        } else if (s.length == 3 && s[1].equals("details")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> a : addOns(s[0])) {
                if (List.of(last.split(",")).contains(a.get("UID"))) {
                    list.add(details(s[0], a));
                }
            }
            json(x, 200, list);
        } else if (s.length == 3 && s[1].equals("listfiles")) {
            List<Object> list = new ArrayList<>();
            for (String uid : last.split(",")) {
                Path dir = data.resolve(s[0] + "/addons/" + uid);
                if (Files.isDirectory(dir)) {
                    list.add(Map.of("UID", uid, "UIFileList", files(dir).stream()
                            .map(f -> name(dir, f) + (Files.isDirectory(f) ? "/" : "")).collect(Collectors.toList())));
                }
            }
            json(x, 200, list);
        } else if (s[0].equals("download") && s.length == 4) {
            boolean rar = s[3].endsWith(".rar");
            send(x, 200, rar ? "application/x-rar-compressed" : "application/zip",
                    archive(data.resolve(s[1] + "/addons/" + s[2]), rar));
        } else if (p.startsWith("zip/") && p.endsWith(".zip")) {
            send(x, 200, "application/zip", archive(data.resolve(p.substring(4, p.length() - 4)), false));
        } else if (p.equals("hits") && method.equals("POST")) {
            for (Object h : (List<?>) parse(body)) {
                hits.merge(String.valueOf(map(h).get("GameID")).toLowerCase() + "/" + map(h).get("UID"), 1, Integer::sum);
            }
            json(x, 200, Map.of("Status", "OK"));
        } else if (s[0].equals("installlater") && s.length == 3) {
            String list = installLater.computeIfAbsent(last, login -> read(Paths.get("installlater", login + ".json")));
            if (s[1].equals("clear") || method.equals("POST")) {
                installLater.put(last, s[1].equals("clear") ? "" : body);
                send(x, 204, null, null);
            } else if (list.isBlank() || list.trim().equals("[]")) {
                send(x, 204, null, null);
            } else {
                send(x, 200, "application/json", fill(list).getBytes(UTF_8));
            }
        } else if (p.equals("cas/token") && method.equals("POST")) {
            token(x, in);
        } else if (p.equals("register.json")) {
            String t = UUID.randomUUID().toString();
            captchas.put(t, ThreadLocalRandom.current().ints(5, 0, 31)
                    .mapToObj(k -> String.valueOf("ABCDEFGHJKMNPQRSTUVWXYZ23456789".charAt(k))).collect(Collectors.joining()));
            // Logged so that a test can read the answer the image shows.
            System.out.println("Captcha " + t + ": " + captchas.get(t));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("PostURL", base + "register/post/" + t);
            r.put("CaptchaURL", base + "register/captcha/" + t + ".png");
            json(x, 200, r);
        } else if (p.startsWith("register/captcha/") && captchas.containsKey(last)) {
            send(x, 200, "image/png", png(140, 40, captchas.get(last)));
        } else if (p.startsWith("register/post/") && method.equals("POST")) {
            register(x, captchas.get(last), in);
        } else if (p.equals("upload/tmpurl") && method.equals("POST")) {
            String user = tokenUser((String) in.get("token"), "AT");
            if (user == null) {
                json(x, 400, Map.of("error", "invalid_token"));
            } else {
                json(x, 200, Map.of("tempUrl", base + "upload/put/" + uploadCount.incrementAndGet(), "userid", user));
            }
        } else if (p.startsWith("upload/put/") && method.equals("PUT")) {
            Files.write(Files.createDirectories(uploads).resolve("upload-" + last + ".bin"), raw);
            send(x, 200, null, null);
        } else if (p.equals("upload/designator") && method.equals("POST")) {
            String n = String.valueOf(in.get("raw_uri")).replaceFirst(".*/", "");
            Files.writeString(uploads.resolve("upload-" + n + ".designator.json"), body);
            json(x, 200, Map.of("Status", "OK"));
        } else if (p.startsWith("files/") && Files.isRegularFile(data.resolve(p))) {
            send(x, 200, "application/octet-stream", Files.readAllBytes(data.resolve(p)));
        } else if (method.equals("GET") && p.matches(".+\\.(json|html)") && Files.isRegularFile(data.resolve(p))) {
            send(x, 200, p.endsWith(".json") ? "application/json" : "text/html", fill(read(Paths.get(p))).getBytes(UTF_8));
        } else {
            send(x, 404, "text/plain", ("Not found: " + p).getBytes(UTF_8));
        }
    }

    /** Password grant: tokens for a known account, 400 otherwise. Refresh grant: a new access token. */
    private static void token(HttpExchange x, Map<String, Object> in) throws IOException {
        String user = (String) in.get("username");
        if ("password".equals(in.get("grant_type")) && user != null && users.getProperty(user, "\0").equals(in.get("password"))) {
            json(x, 200, Map.of("access_token", token("AT", user), "refresh_token", token("RT", user), "token_type", "bearer"));
        } else if ("refresh_token".equals(in.get("grant_type")) && (user = tokenUser((String) in.get("refresh_token"), "RT")) != null) {
            json(x, 200, Map.of("access_token", token("AT", user), "token_type", "bearer"));
        } else {
            json(x, 400, Map.of("error", "invalid_grant"));
        }
    }

    /**
     * A token names its account and, for an access token, the time it runs out (an hour), so it
     * holds across restarts of this server.
     */
    private static String token(String kind, String user) {
        return kind + "." + Base64.getUrlEncoder().encodeToString(user.getBytes(UTF_8)) + "."
                + (kind.equals("AT") ? System.currentTimeMillis() + 3_600_000 : UUID.randomUUID());
    }

    private static String tokenUser(String token, String kind) {
        try {
            String[] t = token.split("\\.");
            String user = new String(Base64.getUrlDecoder().decode(t[1]), UTF_8);
            return t[0].equals(kind) && users.containsKey(user)
                    && (kind.equals("RT") || Long.parseLong(t[2]) > System.currentTimeMillis()) ? user : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Checks the captcha answer of the post's token and adds the account: 201, or 400 with the message. */
    private static void register(HttpExchange x, String answer, Map<String, Object> in) throws IOException {
        String email = String.valueOf(in.get("Email")).trim();
        String error = answer == null ? "The registration has expired. Please reload the captcha."
                : !answer.equalsIgnoreCase(String.valueOf(in.get("Answer")).trim()) ? "The captcha answer is not correct."
                : !email.matches(".+@.+\\..+") ? "The email address is not valid."
                : in.get("Password") == null || in.get("Password").toString().isEmpty() ? "The password cannot be empty."
                : users.containsKey(email) ? "An account with this email address already exists." : null;
        if (error == null) {
            users.setProperty(email, in.get("Password").toString());
            captchas.values().remove(answer);
            json(x, 201, Map.of("Email", email));
        } else {
            json(x, 400, Map.of("ErrorMsg", error));
        }
    }

    /** The add-ons of a game's file list, with this server's address filled in. */
    private static List<Map<String, Object>> addOns(String game) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object a : (List<?>) parse(fill(read(Paths.get(game, "filelist.json"))))) {
            list.add(map(a));
        }
        return list;
    }

    private static Map<String, Object> details(String game, Map<String, Object> a) throws IOException {
        String uid = (String) a.get("UID");
        String file = ((List<?>) a.get("UIDir")).get(0) + "-" + a.get("UIVersion") + "." + a.getOrDefault("Archive", "zip");
        Map<String, Object> d = new LinkedHashMap<>();
        for (String k : List.of("UID", "UICATID", "UIVersion", "UIName", "UIAuthorName", "UIDescription", "UIChangeLog", "UIDonationLink")) {
            d.put(k, a.get(k));
        }
        d.put("UIPending", "0");
        d.put("UIMD5", md5(archive(data.resolve(game + "/addons/" + uid), file.endsWith(".rar"))));
        d.put("UIFileName", file);
        d.put("UIDownload", base + "download/" + game + "/" + uid + "/" + file);
        d.put("UIDate", Instant.ofEpochMilli((Long) a.get("UIDate")).toString());
        d.put("UIHitCount", String.valueOf((Long) a.get("UIDownloadTotal") + hits.getOrDefault(game + "/" + uid, 0)));
        d.put("UIFavoriteTotal", String.valueOf(a.get("UIFavoriteTotal")));
        return d;
    }

    /** The files and folders under dir, parents first. */
    private static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(f -> !f.equals(dir)).sorted().collect(Collectors.toList());
        }
    }

    private static String name(Path dir, Path f) {
        return dir.relativize(f).toString().replace('\\', '/');
    }

    /**
     * A zip, or a stored RAR 4 archive, of everything under dir in sorted order (each folder
     * before its files), entry names relative to dir.
     */
    private static byte[] archive(Path dir, boolean rar) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Path> files = files(dir);
        if (rar) {
            out.writeBytes(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
            rarBlock(out, 0x73, 0, new byte[6]);
            for (Path f : files) {
                boolean folder = Files.isDirectory(f);
                byte[] content = folder ? new byte[0] : Files.readAllBytes(f);
                byte[] n = name(dir, f).replace('/', '\\').getBytes(UTF_8);
                CRC32 crc = new CRC32();
                crc.update(content);
                rarBlock(out, 0x74, folder ? 0x80e0 : 0x8000, ByteBuffer.allocate(25 + n.length).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(content.length).putInt(content.length).put((byte) 2).putInt((int) crc.getValue())
                        .putInt(0x58210000).put((byte) 20).put((byte) 0x30).putShort((short) n.length)
                        .putInt(folder ? 0x10 : 0x20).put(n).array());
                out.writeBytes(content);
            }
            rarBlock(out, 0x7b, 0x4000, new byte[0]);
        } else {
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Path f : files) {
                    ZipEntry e = new ZipEntry(name(dir, f) + (Files.isDirectory(f) ? "/" : ""));
                    e.setTime(ENTRY_TIME);
                    zip.putNextEntry(e);
                    if (!Files.isDirectory(f)) {
                        zip.write(Files.readAllBytes(f));
                    }
                }
            }
        }
        return out.toByteArray();
    }

    /** One RAR 4 block: CRC16 (low half of the CRC32 of the rest), type, flags, size, then rest. */
    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest) {
        byte[] head = ByteBuffer.allocate(5 + rest.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest).array();
        CRC32 crc = new CRC32();
        crc.update(head);
        out.write((int) crc.getValue());
        out.write((int) crc.getValue() >> 8);
        out.writeBytes(head);
    }

    private static String md5(byte[] b) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A grey image, or a white one showing text (the captcha). */
    private static byte[] png(int w, int h, String text) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(text == null ? Color.GRAY : Color.WHITE);
        g.fillRect(0, 0, w, h);
        if (text != null) {
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
            g.drawString(text, 14, 30);
            g.drawLine(0, 12, w, 30);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Fills in this server's address and the ${md5:<folder>} of data folders. */
    private static String fill(String text) {
        Matcher m = MD5_REF.matcher(text.replace("${base}", base));
        StringBuilder sb = new StringBuilder();
        try {
            while (m.find()) {
                m.appendReplacement(sb, md5(archive(data.resolve(m.group(1)), false)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return m.appendTail(sb).toString();
    }

    /** A data file's text, empty when there is none. */
    private static String read(Path p) {
        try {
            return Files.isRegularFile(data.resolve(p)) ? Files.readString(data.resolve(p)) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange x, int status, Object o) throws IOException {
        send(x, status, "application/json", toJson(o).getBytes(UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
        if (type != null) {
            x.getResponseHeaders().set("Content-Type", type);
        }
        x.sendResponseHeaders(status, b == null ? -1 : b.length);
        if (b != null) {
            x.getResponseBody().write(b);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    /** A small JSON reader: objects (in key order), arrays, strings, whole numbers as Long, others. */
    private static Object parse(String s) {
        return new Object() {
            int i;

            char next() {
                while (Character.isWhitespace(s.charAt(i))) {
                    i++;
                }
                return s.charAt(i);
            }

            Object value() {
                char c = next();
                if (c == '{' || c == '[') {
                    Map<String, Object> m = new LinkedHashMap<>();
                    List<Object> l = new ArrayList<>();
                    for (i++; next() != (c == '{' ? '}' : ']'); ) {
                        if (s.charAt(i) == ',') {
                            i++;
                        } else if (c == '[') {
                            l.add(value());
                        } else {
                            String k = (String) value();
                            next();
                            i++;
                            m.put(k, value());
                        }
                    }
                    i++;
                    return c == '{' ? m : l;
                }
                if (c == '"') {
                    StringBuilder b = new StringBuilder();
                    for (i++; (c = s.charAt(i++)) != '"'; ) {
                        b.append(c != '\\' ? c : (c = s.charAt(i++)) == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16)
                                : c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                    }
                    return b.toString();
                }
                int j = i;
                while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                String t = s.substring(j, i);
                return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t)
                        : t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
            }
        }.value();
    }

    private static String toJson(Object o) {
        if (o instanceof Map<?, ?> m) {
            return m.entrySet().stream().map(e -> toJson(e.getKey()) + ":" + toJson(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        } else if (o instanceof List<?> l) {
            return l.stream().map(FeedServer::toJson).collect(Collectors.joining(",", "[", "]"));
        } else if (o instanceof String t) {
            return "\"" + t.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
        }
        return String.valueOf(o);
    }
}
