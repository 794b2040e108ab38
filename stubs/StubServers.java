/*
 * Stand-in for every outside service the app calls, run on this machine: the Xtream-style IPTV panel
 * (tv.streamhost.example, portal.example), the app-config server (streamhost.example), TMDB's API and
 * image CDN (api.themoviedb.org, image.tmdb.org), weather (ipapi.co, api.open-meteo.com), the update
 * server (updates.example), the diagnostics collector (diag-host.example), the speed-test endpoint
 * (stream.example) and DNS-over-HTTPS (dns.google, cloudflare-dns.com).
 *
 * One JDK-only program: plain HTTP on 127.0.0.1:80 and TLS on 127.0.0.1:443 (certificate in
 * stubs/server.p12, SANs for every host in stubs/hosts), answering by Host header. Every answer is
 * computed from stubs/data.json; streams are generated MPEG-TS (silent MPEG audio, one PID per audio
 * language, DVB subtitle PIDs declared) and live HLS playlists over generated segments; images are plain PNGs.
 *
 *   java stubs/StubServers.java          serve until killed (from the project root)
 *   java stubs/StubServers.java --wait   wait until a stub server answers, then exit
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    static final String PASSWORD = "stubpass";
    static final int PAGE = 20;
    // MPEG-1 Layer III, 32 kbit/s, 32 kHz mono: 144-byte frames of 1152 samples = 36 ms = 3240 ticks of 90 kHz.
    static final int FRAME_MS = 36, FRAME_TICKS = 3240, SEGMENT_FRAMES = 112;
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final List<String> CERTIFICATIONS = List.of("G", "PG", "PG-13", "R", "NC-17");

    static Path dir;
    static Map<String, Object> data, panel, tmdb;
    static Set<String> stubHosts = new LinkedHashSet<>();
    static byte[] updateApk;
    static String updateSha = "";
    static final List<Object> diagReports = new ArrayList<>();
    static final boolean verbose = Boolean.getBoolean("stubs.verbose");

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = Path.of(System.getProperty("stubs.dir", "stubs"));
        if (args.length > 0 && args[0].equals("--wait")) {
            for (int i = 0; i < 600; i++) {
                if (answers()) return;
                Thread.sleep(100);
            }
            System.err.println("stub servers: nothing answers on 127.0.0.1:80");
            System.exit(1);
        }
        data = m(Json.parse(Files.readString(dir.resolve("data.json"))));
        panel = m(data.get("panel"));
        tmdb = m(data.get("tmdb"));
        for (String line : Files.readAllLines(dir.resolve("hosts"))) {
            String[] cols = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < cols.length; i++) stubHosts.add(cols[i].toLowerCase(Locale.ROOT));
        }
        buildUpdateApk();

        // Another build's stub server may hold the ports: stand by and take over when it ends.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = null;
        HttpsServer https = null;
        for (int tries = 0; https == null; tries++) {
            try {
                http = HttpServer.create(new InetSocketAddress(loopback, 80), 64);
                https = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
            } catch (BindException e) {
                if (http != null) http.stop(0);
                http = null;
                if (!answers() && tries >= 40) throw e;
                if (tries == 0) System.out.println("stub servers: ports 80/443 are taken; standing by");
                Thread.sleep(250);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", StubServers::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("stub servers: http://127.0.0.1:80 and https://127.0.0.1:443 for " + stubHosts);
    }

    /** True when something on 127.0.0.1:80 answers the app-config request as this server does. */
    static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            socket.setSoTimeout(2000);
            socket.getOutputStream().write(("GET /api/app-config HTTP/1.1\r\nHost: streamhost.example\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            byte[] head = socket.getInputStream().readNBytes(12);
            return new String(head, StandardCharsets.US_ASCII).startsWith("HTTP/1.1 200");
        } catch (IOException e) {
            return false;
        }
    }

    // ---- dispatch ----

    static void handle(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            Reply r = switch (host) {
                case "tv.streamhost.example", "portal.example" -> panel(ex, host, path, q);
                case "streamhost.example" -> path.equals("/api/app-config") ? json(appConfig()) : notFound();
                case "api.themoviedb.org" -> tmdbApi(path, q);
                case "image.tmdb.org" -> path.startsWith("/t/p/") ? png(path) : notFound();
                case "ipapi.co" -> path.equals("/json/") || path.equals("/json") ? json(ipLocation()) : notFound();
                case "api.open-meteo.com" -> path.equals("/v1/forecast") ? forecast(q) : notFound();
                case "updates.example" -> updates(path, q);
                case "diag-host.example" -> path.equals("/api/app-diag") ? diag(ex) : notFound();
                case "stream.example" -> path.equals("/api/speed-test") ? speedTest(q) : notFound();
                case "dns.google" -> path.equals("/resolve") ? doh(q, "application/json") : notFound();
                case "cloudflare-dns.com" -> path.equals("/dns-query") ? doh(q, "application/dns-json") : notFound();
                default -> new Reply(421, "text/plain", bytes("no stub for host " + host));
            };
            if (verbose || r.code >= 400) System.out.println(ex.getRequestMethod() + " " + host + path + " -> " + r.code);
            send(ex, r);
        } catch (IOException e) {
            // the client went away
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, new Reply(500, "text/plain", bytes(String.valueOf(e))));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    record Reply(int code, String type, byte[] body, Map<String, String> headers) {
        Reply(int code, String type, byte[] body) {
            this(code, type, body, Map.of());
        }
    }

    static void send(HttpExchange ex, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        byte[] body = r.body;
        int from = 0, length = body.length;
        Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        int code = r.code;
        if (code == 200 && r.type.startsWith("video/") && range.matches() && !range.group(1).isEmpty()) {
            from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(range.group(2)));
            if (from >= body.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            length = to - from + 1;
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        if (r.type.startsWith("video/")) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, length);
            }
        }
    }

    static Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", bytes(Json.write(value)));
    }

    static Reply notFound() {
        return new Reply(404, "text/plain", bytes("not found"));
    }

    // ---- Xtream-style panel ----

    static Reply panel(HttpExchange ex, String host, String path, Map<String, String> q) {
        if (path.equals("/player_api.php")) {
            // An account with a panel_reply stands for a panel that refuses it before the API
            // answers: that HTTP status (403/429 a block, 503 a panel that is down), or "html", a
            // block page served in place of the JSON.
            Map<String, Object> account = account(q.get("username"), q.get("password"));
            Object refusal = account == null ? null : account.get("panel_reply");
            if (refusal instanceof Number code) return new Reply(code.intValue(), "text/plain", bytes("refused"));
            if (refusal != null) return new Reply(200, "text/html; charset=utf-8", bytes("<html><head><title>Acceso restringido"
                + "</title></head><body><h1>Este sitio no está disponible en su red</h1></body></html>"));
            return json(playerApi(host, q));
        }
        if (path.startsWith("/images/")) return png(path);
        Matcher stream = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/([^/]+)\\.(\\w+)").matcher(path);
        if (!stream.matches()) return notFound();
        Map<String, Object> account = account(decode(stream.group(2)), decode(stream.group(3)));
        if (account == null || !active(account)) return new Reply(401, "text/plain", bytes("invalid account"));
        String kind = stream.group(1), name = stream.group(4), ext = stream.group(5);
        String id = name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
        Integer segment = name.contains("_") ? Integer.valueOf(name.substring(name.indexOf('_') + 1)) : null;
        Map<String, Object> item = switch (kind) {
            case "live" -> byId(l(panel.get("channels")), id);
            case "movie" -> byId(l(panel.get("movies")), id);
            default -> episodeById(id);
        };
        boolean live = kind.equals("live");
        // Only live channels come as HLS (a sliding window of segments); movies and episodes are one file.
        if (item == null || !live && (segment != null || ext.equals("m3u8"))) return notFound();
        long nowFrame = System.currentTimeMillis() / FRAME_MS;
        int totalFrames = (int) (num(item.getOrDefault("media_seconds", panel.get("media_seconds"))) * 1000 / FRAME_MS);
        if (ext.equals("m3u8")) {
            long first = nowFrame / SEGMENT_FRAMES - 2;
            StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long s = first; s < first + 3; s++) {
                m3u.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%s_%d.ts\n", SEGMENT_FRAMES * FRAME_MS / 1000.0, id, s));
            }
            return new Reply(200, "application/vnd.apple.mpegurl", bytes(m3u.toString()));
        }
        long firstFrame = segment != null ? (long) segment * SEGMENT_FRAMES : live ? nowFrame : 0;
        int frames = segment != null ? SEGMENT_FRAMES : totalFrames;
        return new Reply(200, "video/mp2t", MpegTs.build(strings(item.get("audio")), strings(item.get("subs")), firstFrame, frames));
    }

    static Object playerApi(String host, Map<String, String> q) {
        Map<String, Object> account = account(q.get("username"), q.get("password"));
        // A panel answers unknown users and wrong passwords with 200 and auth 0.
        if (account == null) return obj("user_info", obj("auth", 0));
        String action = q.get("action");
        if (action == null) return obj("user_info", userInfo(account), "server_info", serverInfo(host));
        if (!active(account)) return obj("user_info", userInfo(account));
        String base = "http://" + host;
        switch (action) {
            case "get_live_categories": return categories("live_categories");
            case "get_vod_categories": return categories("vod_categories");
            case "get_series_categories": return categories("series_categories");
            case "get_live_streams": {
                List<Object> rows = new ArrayList<>();
                for (Object o : l(panel.get("channels"))) {
                    Map<String, Object> c = m(o);
                    rows.add(obj("num", rows.size() + 1, "name", c.get("name"), "stream_type", "live", "stream_id", c.get("id"),
                        "stream_icon", base + "/images/live-" + c.get("id") + ".png", "epg_channel_id", "ch" + c.get("id"),
                        "added", String.valueOf(added(c)), "category_id", c.get("category"), "custom_sid", "",
                        "tv_archive", 0, "direct_source", "", "tv_archive_duration", 0));
                }
                return rows;
            }
            case "get_vod_streams": {
                List<Object> rows = new ArrayList<>();
                for (Object o : l(panel.get("movies"))) {
                    Map<String, Object> v = m(o);
                    rows.add(obj("num", rows.size() + 1, "name", v.get("name"), "stream_type", "movie", "stream_id", v.get("id"),
                        "stream_icon", base + "/images/movie-" + v.get("id") + ".png", "rating", v.get("rating"),
                        "rating_5based", fiveBased(v), "year", v.get("year"), "added", String.valueOf(added(v)),
                        "category_id", v.get("category"), "container_extension", v.get("ext"), "tmdb", str(v.get("tmdb")),
                        "custom_sid", "", "direct_source", ""));
                }
                return rows;
            }
            case "get_series": {
                List<Object> rows = new ArrayList<>();
                for (Object o : l(panel.get("series"))) {
                    Map<String, Object> s = m(o);
                    rows.add(seriesInfo(s, base, rows.size() + 1));
                }
                return rows;
            }
            case "get_vod_info": {
                Map<String, Object> v = byId(l(panel.get("movies")), q.get("vod_id"));
                if (v == null) return obj("info", List.of(), "movie_data", List.of());
                Map<String, Object> t = tmdbEntry("movies", v.get("tmdb"));
                String released = t != null ? str(t.get("release_date")) : v.get("year") + "-01-01";
                long seconds = durationSeconds(str(v.get("duration")));
                return obj("info", obj("tmdb_id", str(v.get("tmdb")), "name", v.get("name"), "o_name", v.get("name"),
                        "cover_big", base + "/images/movie-" + v.get("id") + ".png", "movie_image", base + "/images/movie-" + v.get("id") + ".png",
                        "releasedate", released, "youtube_trailer", "", "director", "", "actors", "", "cast", "",
                        "description", v.get("plot"), "plot", v.get("plot"), "age", "", "country", "", "genre", v.get("genre"),
                        "backdrop_path", List.of(base + "/images/backdrop-movie-" + v.get("id") + ".png"),
                        "duration_secs", seconds, "duration", v.get("duration"), "rating", v.get("rating")),
                    "movie_data", obj("stream_id", v.get("id"), "name", v.get("name"), "added", String.valueOf(added(v)),
                        "category_id", v.get("category"), "container_extension", v.get("ext"), "custom_sid", "", "direct_source", ""));
            }
            case "get_series_info": {
                Map<String, Object> s = byId(l(panel.get("series")), q.get("series_id"));
                if (s == null) return obj("seasons", List.of(), "info", List.of(), "episodes", List.of());
                List<Object> seasons = new ArrayList<>();
                Map<String, Object> episodes = new LinkedHashMap<>();
                List<Object> titles = l(s.get("seasons"));
                for (int n = 1; n <= titles.size(); n++) {
                    List<Object> names = l(titles.get(n - 1));
                    seasons.add(obj("season_number", n, "name", "Temporada " + n, "episode_count", names.size(),
                        "air_date", s.get("year") + "-01-01", "id", num(s.get("id")) * 100 + n * 10, "overview", "",
                        "cover", base + "/images/series-" + s.get("id") + ".png", "cover_big", base + "/images/series-" + s.get("id") + ".png"));
                    List<Object> rows = new ArrayList<>();
                    for (int e = 1; e <= names.size(); e++) {
                        String id = String.valueOf(num(s.get("id")) * 100 + n * 10 + e);
                        rows.add(obj("id", id, "episode_num", e, "title", names.get(e - 1), "container_extension", "mp4",
                            "info", obj("movie_image", base + "/images/episode-" + id + ".png",
                                "plot", s.get("name") + ": episodio " + e + " de la temporada " + n + ".",
                                "duration_secs", 2700, "duration", "00:45:00", "releasedate", s.get("year") + "-01-01",
                                "rating", s.get("rating"), "season", n, "tmdb_id", str(s.get("tmdb"))),
                            "custom_sid", "", "added", String.valueOf(added(s)), "season", n, "direct_source", ""));
                    }
                    episodes.put(String.valueOf(n), rows);
                }
                return obj("seasons", seasons, "info", seriesInfo(s, base, 0), "episodes", episodes);
            }
            case "get_short_epg":
            case "get_simple_data_table": {
                Map<String, Object> c = byId(l(panel.get("channels")), q.get("stream_id"));
                if (c == null) return obj("epg_listings", List.of());
                boolean table = action.equals("get_simple_data_table");
                long slot = num(panel.get("program_minutes")) * 60;
                long current = System.currentTimeMillis() / 1000 / slot;
                long first = table ? current - 6 * 3600 / slot : current;
                long count = table ? 24 * 3600 / slot : 4;
                if (q.containsKey("limit")) count = Math.min(count, Long.parseLong(q.get("limit")));
                List<Object> programs = l(c.get("programs"));
                List<Object> listings = new ArrayList<>();
                for (long k = first; k < first + count; k++) {
                    String title = str(programs.get((int) Math.floorMod(k, (long) programs.size())));
                    long start = k * slot, stop = start + slot;
                    Map<String, Object> row = obj("id", c.get("id") + "_" + k, "epg_id", "ch" + c.get("id"),
                        "title", base64(title), "lang", "es", "start", CLOCK.format(Instant.ofEpochSecond(start)),
                        "end", CLOCK.format(Instant.ofEpochSecond(stop)), "description", base64(title + " en " + c.get("name") + "."),
                        "channel_id", "ch" + c.get("id"), "start_timestamp", String.valueOf(start),
                        "stop_timestamp", String.valueOf(stop), "stream_id", str(c.get("id")));
                    if (table) {
                        row.put("now_playing", k == current ? 1 : 0);
                        row.put("has_archive", 0);
                    }
                    listings.add(row);
                }
                return obj("epg_listings", listings);
            }
            default:
                return List.of();
        }
    }

    static Map<String, Object> account(String user, String pass) {
        for (Object o : l(panel.get("accounts"))) {
            Map<String, Object> a = m(o);
            if (str(a.get("username")).equals(user) && str(a.get("password")).equals(pass)) return a;
        }
        return null;
    }

    static long expiry(Map<String, Object> account) {
        return System.currentTimeMillis() / 1000 + num(account.get("days_left")) * 86400;
    }

    static boolean active(Map<String, Object> account) {
        return str(account.get("status")).equals("Active") && expiry(account) > System.currentTimeMillis() / 1000;
    }

    static Map<String, Object> userInfo(Map<String, Object> a) {
        long now = System.currentTimeMillis() / 1000;
        return obj("username", a.get("username"), "password", a.get("password"), "message", "", "auth", 1,
            "status", a.get("status"), "exp_date", String.valueOf(expiry(a)), "is_trial", "0", "active_cons", "0",
            "created_at", String.valueOf(now - 400L * 86400), "max_connections", str(a.get("max_connections")),
            "allowed_output_formats", List.of("m3u8", "ts"));
    }

    static Map<String, Object> serverInfo(String host) {
        long now = System.currentTimeMillis() / 1000;
        return obj("url", host, "port", "80", "https_port", "443", "server_protocol", "http", "rtmp_port", "",
            "timezone", "UTC", "timestamp_now", now, "time_now", CLOCK.format(Instant.ofEpochSecond(now)), "process", true);
    }

    static List<Object> categories(String key) {
        List<Object> rows = new ArrayList<>();
        for (Object o : l(panel.get(key))) rows.add(obj("category_id", m(o).get("id"), "category_name", m(o).get("name"), "parent_id", 0));
        return rows;
    }

    static Map<String, Object> seriesInfo(Map<String, Object> s, String base, int num) {
        Map<String, Object> row = obj("name", s.get("name"), "series_id", s.get("id"),
            "cover", base + "/images/series-" + s.get("id") + ".png", "plot", s.get("plot"), "cast", "", "director", "",
            "genre", s.get("genre"), "releaseDate", s.get("year") + "-01-01", "last_modified", String.valueOf(added(s)),
            "rating", s.get("rating"), "rating_5based", fiveBased(s),
            "backdrop_path", List.of(base + "/images/backdrop-series-" + s.get("id") + ".png"),
            "youtube_trailer", "", "episode_run_time", "45", "category_id", s.get("category"), "tmdb", str(s.get("tmdb")));
        if (num > 0) row.put("num", num);
        return row;
    }

    static Map<String, Object> episodeById(String id) {
        if (!id.matches("\\d{3,}")) return null;
        long n = Long.parseLong(id);
        Map<String, Object> s = byId(l(panel.get("series")), String.valueOf(n / 100));
        if (s == null) return null;
        List<Object> seasons = l(s.get("seasons"));
        int season = (int) (n / 10 % 10), episode = (int) (n % 10);
        if (season < 1 || season > seasons.size() || episode < 1 || episode > l(seasons.get(season - 1)).size()) return null;
        return s;
    }

    /** Items were added a day apart, newest last in the data file. */
    static long added(Map<String, Object> item) {
        return System.currentTimeMillis() / 1000 - (1000 - num(item.get("id")) % 1000) * 86400;
    }

    static double fiveBased(Map<String, Object> item) {
        String rating = str(item.get("rating"));
        return rating.isEmpty() ? 0 : Math.round(Double.parseDouble(rating) * 5) / 10.0;
    }

    static long durationSeconds(String hms) {
        long total = 0;
        for (String part : hms.split(":")) total = total * 60 + (part.isEmpty() ? 0 : Long.parseLong(part));
        return total;
    }

    static Map<String, Object> appConfig() {
        Map<String, Object> config = m(data.get("app_config"));
        Set<Object> all = new LinkedHashSet<>(l(config.get("serversPro")));
        all.addAll(l(config.get("serversRegular")));
        return obj("servers", new ArrayList<>(all), "serversPro", config.get("serversPro"), "serversRegular", config.get("serversRegular"));
    }

    // ---- TMDB ----

    static Reply tmdbApi(String path, Map<String, String> q) {
        // TMDB's API refuses requests that carry no API key or bearer token and localizes text by
        // the language parameter; this stub reads neither and answers every request the same way.
        String[] p = path.replaceFirst("^/3/", "").split("/");
        Object answer = null;
        if (p.length == 2 && p[0].equals("search") && (p[1].equals("movie") || p[1].equals("tv"))) {
            String needle = norm(q.getOrDefault("query", ""));
            String type = p[1].equals("movie") ? "movies" : "tv";
            List<Map<String, Object>> hits = new ArrayList<>();
            for (Object o : l(tmdb.get(type))) {
                Map<String, Object> t = m(o);
                if (!needle.isEmpty() && (norm(title(t)).contains(needle) || norm(originalTitle(t)).contains(needle))) hits.add(t);
            }
            hits.sort(Comparator.comparingDouble(t -> -dbl(t.get("popularity"))));
            answer = page(hits, type, q, false);
        } else if (p.length == 2 && (p[0].equals("movie") || p[0].equals("tv"))) {
            answer = details(p[0].equals("movie") ? "movies" : "tv", p[1], q);
        } else if (p.length == 4 && p[0].equals("tv") && p[2].equals("season")) {
            answer = season(p[1], p[3]);
        } else if (p.length == 2 && p[0].equals("collection")) {
            Map<String, Object> c = byId(l(tmdb.get("collections")), p[1]);
            if (c != null) {
                List<Object> parts = new ArrayList<>();
                for (Object o : l(tmdb.get("movies"))) if (str(m(o).get("collection")).equals(p[1]) || strings(c.get("parts")).contains(str(m(o).get("id")))) parts.add(listEntry(m(o), "movies", false));
                answer = obj("id", c.get("id"), "name", c.get("name"), "overview", c.get("overview"),
                    "poster_path", "/poster-" + c.get("id") + ".png", "backdrop_path", "/backdrop-" + c.get("id") + ".png", "parts", parts);
            }
        } else if (p.length == 3 && p[0].equals("person") && p[2].equals("combined_credits")) {
            Map<String, Object> person = byId(l(tmdb.get("people")), p[1]);
            if (person != null) {
                List<Object> cast = new ArrayList<>();
                for (String type : List.of("movies", "tv")) {
                    for (Object o : l(tmdb.get(type))) {
                        for (Object c : l(m(o).get("cast"))) {
                            if (!str(l(c).get(0)).equals(p[1])) continue;
                            Map<String, Object> entry = listEntry(m(o), type, true);
                            entry.put("character", l(c).get(1));
                            entry.put("credit_id", "credit-" + p[1] + "-" + m(o).get("id"));
                            cast.add(entry);
                        }
                    }
                }
                answer = obj("id", person.get("id"), "cast", cast, "crew", List.of());
            }
        } else if (p.length == 2 && p[0].equals("discover") && p[1].equals("movie")) {
            answer = discover(q);
        } else if (p.length == 3 && p[0].equals("trending") && (p[1].equals("movie") || p[1].equals("tv"))) {
            String type = p[1].equals("movie") ? "movies" : "tv";
            List<Map<String, Object>> all = new ArrayList<>();
            for (Object o : l(tmdb.get(type))) all.add(m(o));
            all.sort(Comparator.comparingDouble(t -> -dbl(t.get("popularity"))));
            answer = page(all, type, q, true);
        }
        if (answer == null) {
            return new Reply(404, "application/json;charset=utf-8", bytes(Json.write(obj("success", false, "status_code", 34,
                "status_message", "The resource you requested could not be found."))));
        }
        return json(answer);
    }

    static boolean isMovie(Map<String, Object> t) {
        return t.containsKey("title");
    }

    static String title(Map<String, Object> t) {
        return str(t.get(isMovie(t) ? "title" : "name"));
    }

    static String originalTitle(Map<String, Object> t) {
        return str(t.get(isMovie(t) ? "original_title" : "original_name"));
    }

    static String date(Map<String, Object> t) {
        return str(t.get(isMovie(t) ? "release_date" : "first_air_date"));
    }

    static Map<String, Object> tmdbEntry(String type, Object id) {
        return id == null ? null : byId(l(tmdb.get(type)), str(id));
    }

    /** One entry as TMDB lists show it (search, discover, trending, recommendations, credits). */
    static Map<String, Object> listEntry(Map<String, Object> t, String type, boolean mediaType) {
        boolean movie = type.equals("movies");
        // original_language is fixed at "es" and, below, origin_country at MX for every entry,
        // where TMDB gives each title its own values.
        Map<String, Object> e = obj("adult", false, "id", t.get("id"), movie ? "title" : "name", title(t),
            movie ? "original_title" : "original_name", originalTitle(t), "original_language", "es", "overview", t.get("overview"),
            "poster_path", "/poster-" + t.get("id") + ".png", "backdrop_path", "/backdrop-" + t.get("id") + ".png",
            "genre_ids", t.get("genres"), "popularity", t.get("popularity"), movie ? "release_date" : "first_air_date", date(t),
            "vote_average", t.get("vote_average"), "vote_count", t.get("vote_count"));
        if (movie) e.put("video", false);
        else e.put("origin_country", List.of("MX"));
        if (mediaType) e.put("media_type", movie ? "movie" : "tv");
        return e;
    }

    static Map<String, Object> page(List<Map<String, Object>> entries, String type, Map<String, String> q, boolean mediaType) {
        int pageNo = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        List<Object> results = new ArrayList<>();
        for (int i = (pageNo - 1) * PAGE; i < Math.min(entries.size(), pageNo * PAGE); i++) {
            results.add(listEntry(entries.get(i), type, mediaType));
        }
        return obj("page", pageNo, "results", results, "total_pages", Math.max(1, (entries.size() + PAGE - 1) / PAGE),
            "total_results", entries.size());
    }

    static Object details(String type, String id, Map<String, String> q) {
        Map<String, Object> t = tmdbEntry(type, id);
        if (t == null) return null;
        boolean movie = type.equals("movies");
        Map<String, Object> d = listEntry(t, type, false);
        d.remove("genre_ids");
        List<Object> genres = new ArrayList<>();
        for (Object g : l(t.get("genres"))) genres.add(obj("id", g, "name", m(tmdb.get("genres")).getOrDefault(str(g), "")));
        d.put("genres", genres);
        d.put("status", "Released");
        d.put("tagline", "");
        d.put("homepage", "");
        if (movie) {
            d.put("runtime", t.get("runtime"));
            Map<String, Object> c = byId(l(tmdb.get("collections")), str(t.get("collection")));
            d.put("belongs_to_collection", c == null ? null : obj("id", c.get("id"), "name", c.get("name"),
                "poster_path", "/poster-" + c.get("id") + ".png", "backdrop_path", "/backdrop-" + c.get("id") + ".png"));
        } else {
            List<Integer> counts = seasonCounts(t);
            List<Object> seasons = new ArrayList<>();
            int episodes = 0;
            for (int n = 1; n <= counts.size(); n++) {
                episodes += counts.get(n - 1);
                seasons.add(obj("id", num(t.get("id")) * 100 + n, "season_number", n, "name", "Temporada " + n,
                    "episode_count", counts.get(n - 1), "air_date", seasonDate(t, n, 1), "overview", "",
                    "poster_path", "/poster-" + t.get("id") + "-" + n + ".png"));
            }
            d.put("episode_run_time", t.get("episode_run_time"));
            d.put("number_of_seasons", counts.size());
            d.put("number_of_episodes", episodes);
            d.put("seasons", seasons);
            d.put("in_production", false);
            d.put("type", "Scripted");
        }
        Set<String> imageLanguages = new LinkedHashSet<>(List.of(q.getOrDefault("include_image_language", "es,en,null").split(",")));
        Set<String> videoLanguages = new LinkedHashSet<>(List.of(q.getOrDefault("include_video_language", "es,en").split(",")));
        for (String part : q.getOrDefault("append_to_response", "").split(",")) {
            switch (part) {
                case "images" -> {
                    List<Object> logos = new ArrayList<>(), posters = new ArrayList<>(), backdrops = new ArrayList<>();
                    for (String lang : List.of("es", "en")) {
                        if (!imageLanguages.contains(lang)) continue;
                        logos.add(image("/logo-" + t.get("id") + "-" + lang + ".png", lang, 500, 160));
                        posters.add(image("/poster-" + t.get("id") + ".png", lang, 500, 750));
                    }
                    if (imageLanguages.contains("null")) backdrops.add(image("/backdrop-" + t.get("id") + ".png", null, 1280, 720));
                    d.put("images", obj("backdrops", backdrops, "logos", logos, "posters", posters));
                }
                case "credits" -> {
                    List<Object> cast = new ArrayList<>();
                    for (Object c : l(t.get("cast"))) {
                        Map<String, Object> person = byId(l(tmdb.get("people")), str(l(c).get(0)));
                        if (person == null) continue;
                        cast.add(obj("adult", false, "id", person.get("id"), "known_for_department", "Acting", "name", person.get("name"),
                            "original_name", person.get("name"), "popularity", 10.0, "profile_path", "/person-" + person.get("id") + ".png",
                            "character", l(c).get(1), "credit_id", "credit-" + person.get("id") + "-" + t.get("id"), "order", cast.size()));
                    }
                    d.put("credits", obj("cast", cast, "crew", List.of()));
                }
                case "release_dates" -> {
                    if (movie) d.put("release_dates", obj("results", List.of(obj("iso_3166_1", "US", "release_dates",
                        List.of(obj("certification", str(t.get("certification")), "iso_639_1", "", "note", "",
                            "release_date", date(t) + "T00:00:00.000Z", "type", 3))))));
                }
                case "content_ratings" -> {
                    if (!movie) d.put("content_ratings", obj("results", List.of(obj("descriptors", List.of(),
                        "iso_3166_1", "US", "rating", str(t.get("rating"))))));
                }
                case "recommendations" -> {
                    List<Map<String, Object>> recs = new ArrayList<>();
                    for (Object r : l(t.get("recommendations"))) {
                        Map<String, Object> e = tmdbEntry(type, r);
                        if (e != null) recs.add(e);
                    }
                    d.put("recommendations", page(recs, type, Map.of(), true));
                }
                case "videos" -> {
                    List<Object> videos = new ArrayList<>();
                    if (videoLanguages.contains("es")) {
                        videos.add(obj("iso_639_1", "es", "iso_3166_1", "MX", "name", "Tráiler oficial",
                            "key", String.format(Locale.ROOT, "tr%09d", num(t.get("id"))), "site", "YouTube", "size", 1080,
                            "type", "Trailer", "official", true, "published_at", date(t) + "T12:00:00.000Z", "id", "video-" + t.get("id")));
                    }
                    d.put("videos", obj("results", videos));
                }
                default -> { }
            }
        }
        return d;
    }

    static Map<String, Object> image(String path, String lang, int width, int height) {
        return obj("file_path", path, "iso_639_1", lang, "width", width, "height", height, "aspect_ratio", (double) width / height,
            "vote_average", 5.0, "vote_count", 1);
    }

    /** Episode counts per season: from the panel series that names this TMDB id, else the entry's own "seasons". */
    static List<Integer> seasonCounts(Map<String, Object> t) {
        List<Integer> counts = new ArrayList<>();
        Map<String, Object> linked = linkedSeries(t);
        if (linked != null) for (Object season : l(linked.get("seasons"))) counts.add(l(season).size());
        else for (Object n : l(t.get("seasons"))) counts.add((int) num(n));
        return counts;
    }

    static Map<String, Object> linkedSeries(Map<String, Object> t) {
        for (Object o : l(panel.get("series"))) if (str(m(o).get("tmdb")).equals(str(t.get("id")))) return m(o);
        return null;
    }

    static String seasonDate(Map<String, Object> t, int season, int episode) {
        return LocalDate.parse(date(t)).plusYears(season - 1).plusWeeks(episode - 1).toString();
    }

    static Object season(String id, String number) {
        Map<String, Object> t = tmdbEntry("tv", id);
        if (t == null || !number.matches("\\d+")) return null;
        int n = Integer.parseInt(number);
        List<Integer> counts = seasonCounts(t);
        if (n < 1 || n > counts.size()) return null;
        Map<String, Object> linked = linkedSeries(t);
        List<Object> episodes = new ArrayList<>();
        for (int e = 1; e <= counts.get(n - 1); e++) {
            String name = linked != null ? str(l(l(linked.get("seasons")).get(n - 1)).get(e - 1)) : "Episodio " + e;
            episodes.add(obj("id", num(t.get("id")) * 1000 + n * 100 + e, "show_id", t.get("id"), "season_number", n,
                "episode_number", e, "name", name, "overview", title(t) + ": " + name + ".", "air_date", seasonDate(t, n, e),
                "runtime", l(t.get("episode_run_time")).isEmpty() ? 0 : l(t.get("episode_run_time")).get(0),
                "still_path", "/still-" + t.get("id") + "-" + n + "-" + e + ".png", "vote_average", t.get("vote_average"),
                "vote_count", 10, "crew", List.of(), "guest_stars", List.of()));
        }
        return obj("id", num(t.get("id")) * 100 + n, "name", "Temporada " + n, "season_number", n, "air_date", seasonDate(t, n, 1),
            "overview", "", "poster_path", "/poster-" + t.get("id") + "-" + n + ".png", "episodes", episodes);
    }

    static Object discover(Map<String, String> q) {
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object o : l(tmdb.get("movies"))) {
            Map<String, Object> t = m(o);
            if (!matchesIds(q.get("with_genres"), l(t.get("genres")))) continue;
            if (!matchesIds(q.get("with_keywords"), l(t.get("keywords")))) continue;
            if (q.containsKey("vote_count.gte") && dbl(t.get("vote_count")) < Double.parseDouble(q.get("vote_count.gte"))) continue;
            String cert = str(t.get("certification"));
            if (q.containsKey("certification.lte") && CERTIFICATIONS.indexOf(cert) > CERTIFICATIONS.indexOf(q.get("certification.lte"))) continue;
            hits.add(t);
        }
        hits.sort(Comparator.comparingDouble(t -> -dbl(t.get("popularity"))));
        return page(hits, "movies", q, false);
    }

    /** "a,b" needs all of the ids, "a|b" any of them; no filter passes everything. */
    static boolean matchesIds(String filter, List<Object> ids) {
        if (filter == null || filter.isBlank()) return true;
        Set<String> have = new LinkedHashSet<>();
        for (Object id : ids) have.add(str(id));
        if (filter.contains("|")) {
            for (String id : filter.split("\\|")) if (have.contains(id.trim())) return true;
            return false;
        }
        for (String id : filter.split(",")) if (!have.contains(id.trim())) return false;
        return true;
    }

    static String norm(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "").replaceAll("[^a-z0-9]+", " ").trim();
    }

    // ---- images ----

    /** A solid PNG: color from the path, width from the size segment (w342 -> 85 px), shape from the file name. */
    static Reply png(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Matcher size = Pattern.compile("/w(\\d+)/").matcher(path);
        int width = Math.max(24, Math.min(320, size.find() ? Integer.parseInt(size.group(1)) / 4 : 96));
        double ratio = name.matches("(poster|movie|series).*") ? 1.5 : name.matches("(person|live).*") ? 1 : name.startsWith("logo") ? 1 / 3.0 : 9 / 16.0;
        BufferedImage img = new BufferedImage(width, (int) Math.max(8, width * ratio), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xFFFF) / 65536f, 0.55f, 0.75f));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }

    // ---- weather ----

    static Map<String, Object> ipLocation() {
        Map<String, Object> w = m(l(data.get("weather")).get(0));
        return obj("ip", "127.0.0.1", "version", "IPv4", "city", w.get("city"), "region", w.get("region"), "country", w.get("country"),
            "country_code", w.get("country"), "latitude", w.get("latitude"), "longitude", w.get("longitude"), "timezone", w.get("timezone"));
    }

    static Reply forecast(Map<String, String> q) {
        if (!q.containsKey("latitude") || !q.containsKey("longitude")) {
            return new Reply(400, "application/json", bytes(Json.write(obj("error", true, "reason", "Parameter 'latitude' and 'longitude' are required"))));
        }
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        Map<String, Object> w = null;
        // Open-Meteo forecasts for the coordinates asked; this stub picks the data entry nearest
        // in plain latitude/longitude distance and reports that entry's own coordinates and
        // values.
        for (Object o : l(data.get("weather"))) {
            Map<String, Object> c = m(o);
            if (w == null || Math.hypot(dbl(c.get("latitude")) - lat, dbl(c.get("longitude")) - lon)
                < Math.hypot(dbl(w.get("latitude")) - lat, dbl(w.get("longitude")) - lon)) w = c;
        }
        // The app asks for temperature_unit=fahrenheit and timezone=auto (the place's own zone).
        ZoneId zone = ZoneId.of(str(w.get("timezone")));
        // The timezone parameter is never read: times always use the chosen entry's zone, which
        // Open-Meteo does only for timezone=auto, giving GMT when no timezone is sent.
        Instant now = Instant.ofEpochSecond(System.currentTimeMillis() / 1000 / 900 * 900);
        Map<String, Object> units = obj("time", "iso8601", "interval", "seconds");
        Map<String, Object> current = obj("time", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(zone).format(now), "interval", 900);
        for (String variable : q.getOrDefault("current", "").split(",")) {
            if (variable.isEmpty()) continue;
            switch (variable) {
                case "temperature_2m" -> {
                    // temperature_unit is never read either: the entry's Celsius value is always
                    // converted to Fahrenheit and rounded to one decimal (20.0 °C gives 68.0),
                    // where Open-Meteo gives Celsius unless that parameter asks for Fahrenheit.
                    current.put(variable, Math.round((dbl(w.get("temperature_c")) * 9 / 5 + 32) * 10) / 10.0);
                    units.put(variable, "°F");
                }
                case "weather_code" -> {
                    current.put(variable, w.get("weather_code"));
                    units.put(variable, "wmo code");
                }
                // Open-Meteo accepts many more current variables, such as wind speed or humidity;
                // this stub answers 400 to any variable but temperature_2m and weather_code.
                default -> {
                    return new Reply(400, "application/json", bytes(Json.write(obj("error", true,
                        "reason", "Cannot initialize WeatherVariable from invalid String value " + variable))));
                }
            }
        }
        return json(obj("latitude", w.get("latitude"), "longitude", w.get("longitude"), "generationtime_ms", 0.1,
            "utc_offset_seconds", zone.getRules().getOffset(now).getTotalSeconds(), "timezone", zone.getId(), "elevation", 1500.0,
            "current_units", units, "current", current));
    }

    // ---- updates, diagnostics, speed test, DNS ----

    /** The update package: an APK that aapt builds at start from the data file's package, versionCode and versionName. */
    static void buildUpdateApk() {
        Map<String, Object> u = m(data.get("update"));
        try {
            Path work = Files.createTempDirectory("stub-update");
            Path manifest = work.resolve("AndroidManifest.xml"), apk = work.resolve("update.apk");
            Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + u.get("package") + "\" android:versionCode=\"" + u.get("versionCode") + "\" android:versionName=\""
                + u.get("versionName") + "\"><application/></manifest>\n");
            Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString()).inheritIO().start();
            if (aapt.waitFor() != 0) throw new IOException("aapt exit " + aapt.exitValue());
            updateApk = Files.readAllBytes(apk);
            updateSha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(updateApk));
            for (Path f : List.of(manifest, apk, work)) Files.deleteIfExists(f);
        } catch (Exception e) {
            System.out.println("stub servers: no update package (" + e + "); updates.example answers 404");
        }
    }

    static Reply updates(String path, Map<String, String> q) {
        Map<String, Object> u = m(data.get("update"));
        if (updateApk == null) return notFound();
        if (path.equals("/api/app-latest")) {
            return json(obj("channel", u.get("channel"), "versionCode", u.get("versionCode"), "versionName", u.get("versionName"),
                "url", "https://updates.example/downloads/" + u.get("file") + "?v=" + u.get("versionCode"),
                "changelog", u.get("changelog"), "sha256", updateSha, "size", updateApk.length));
        }
        if (path.equals("/downloads/" + u.get("file")) && str(u.get("versionCode")).equals(q.get("v"))) {
            return new Reply(200, "application/vnd.android.package-archive", updateApk);
        }
        return notFound();
    }

    static Reply diag(HttpExchange ex) throws IOException {
        if (ex.getRequestMethod().equals("GET")) {
            synchronized (diagReports) {
                return json(new ArrayList<>(diagReports));
            }
        }
        if (!ex.getRequestMethod().equals("POST")) return new Reply(405, "text/plain", bytes("POST only"));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("diag report: " + body);
        Object report;
        try {
            report = Json.parse(body);
        } catch (RuntimeException e) {
            report = body;
        }
        synchronized (diagReports) {
            diagReports.add(report);
            if (diagReports.size() > 200) diagReports.remove(0);
        }
        return json(obj("ok", true));
    }

    static Reply speedTest(Map<String, String> q) {
        long asked = Long.parseLong(q.getOrDefault("bytes", "1048576"));
        int n = (int) Math.max(0, Math.min(asked, num(data.get("speed_test_max_bytes"))));
        byte[] body = new byte[n];
        for (int i = 0; i < n; i++) body[i] = (byte) (i * 31 + (i >> 8));
        return new Reply(200, "application/octet-stream", body, Map.of("Cache-Control", "no-store"));
    }

    static Reply doh(Map<String, String> q, String type) {
        String name = q.getOrDefault("name", "").toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
        if (name.isEmpty()) return new Reply(400, type, bytes(Json.write(obj("Status", 1, "Comment", "name is required"))));
        // The app asks for type=A only.
        boolean known = stubHosts.contains(name);
        Map<String, Object> answer = obj("Status", known ? 0 : 3, "TC", false, "RD", true, "RA", true, "AD", false, "CD", false,
            "Question", List.of(obj("name", name + ".", "type", 1)));
        if (known) answer.put("Answer", List.of(obj("name", name + ".", "type", 1, "TTL", 300, "data", "127.0.0.1")));
        return new Reply(200, type, bytes(Json.write(answer)));
    }

    // ---- MPEG-TS ----

    static final class MpegTs {
        /** frames of silent MPEG audio per audio language, PAT/PMT every second, PCR on the first audio PID. */
        static byte[] build(List<String> audio, List<String> subs, long firstFrame, int frames) {
            if (audio.isEmpty()) audio = List.of("spa");
            ByteArrayOutputStream out = new ByteArrayOutputStream((frames / 28 + 1) * 376 + frames * audio.size() * 188);
            int[] cc = new int[0x2000];
            byte[] pat = psi(section(0x00, 1, new byte[] {0, 1, (byte) 0xF0, 0x00}));
            byte[] pmt = psi(pmt(audio, subs));
            byte[] frame = new byte[144];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = 0x18;
            frame[3] = (byte) 0xC0;
            for (int f = 0; f < frames; f++) {
                if (f % 28 == 0) {
                    packet(out, 0, cc, pat, -1);
                    packet(out, 0x1000, cc, pmt, -1);
                }
                long pts = Math.floorMod(90000 + (firstFrame + f) * FRAME_TICKS, 1L << 33);
                for (int a = 0; a < audio.size(); a++) {
                    packet(out, 0x100 + a, cc, pes(0xC0 + a, pts, frame), a == 0 ? Math.floorMod(pts - 9000, 1L << 33) : -1);
                }
            }
            return out.toByteArray();
        }

        static byte[] pmt(List<String> audio, List<String> subs) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.writeBytes(new byte[] {(byte) 0xE1, 0x00, (byte) 0xF0, 0x00});
            for (int a = 0; a < audio.size(); a++) {
                byte[] lang = audio.get(a).getBytes(StandardCharsets.US_ASCII);
                body.writeBytes(new byte[] {0x03, (byte) 0xE1, (byte) a, (byte) 0xF0, 6, 0x0A, 4, lang[0], lang[1], lang[2], 0});
            }
            for (int s = 0; s < subs.size(); s++) {
                byte[] lang = subs.get(s).getBytes(StandardCharsets.US_ASCII);
                body.writeBytes(new byte[] {0x06, (byte) 0xE2, (byte) s, (byte) 0xF0, 10, 0x59, 8, lang[0], lang[1], lang[2], 0x10, 0, 1, 0, 1});
            }
            return section(0x02, 1, body.toByteArray());
        }

        static byte[] section(int tableId, int idExtension, byte[] body) {
            int length = 5 + body.length + 4;
            byte[] s = new byte[3 + length];
            s[0] = (byte) tableId;
            s[1] = (byte) (0xB0 | length >> 8);
            s[2] = (byte) length;
            s[3] = (byte) (idExtension >> 8);
            s[4] = (byte) idExtension;
            s[5] = (byte) 0xC1;
            System.arraycopy(body, 0, s, 8, body.length);
            int crc = -1;
            for (int i = 0; i < s.length - 4; i++) {
                crc ^= (s[i] & 0xFF) << 24;
                for (int k = 0; k < 8; k++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
            }
            for (int i = 0; i < 4; i++) s[s.length - 4 + i] = (byte) (crc >>> 24 - 8 * i);
            return s;
        }

        /** pointer_field, the section, then 0xFF to a full packet payload. */
        static byte[] psi(byte[] section) {
            byte[] payload = new byte[184];
            java.util.Arrays.fill(payload, (byte) 0xFF);
            payload[0] = 0;
            System.arraycopy(section, 0, payload, 1, section.length);
            return payload;
        }

        static byte[] pes(int streamId, long pts, byte[] es) {
            byte[] p = new byte[14 + es.length];
            p[2] = 1;
            p[3] = (byte) streamId;
            p[4] = (byte) ((8 + es.length) >> 8);
            p[5] = (byte) (8 + es.length);
            p[6] = (byte) 0x80;
            p[7] = (byte) 0x80;
            p[8] = 5;
            p[9] = (byte) (0x21 | (pts >> 29 & 0x0E));
            p[10] = (byte) (pts >> 22);
            p[11] = (byte) (pts >> 14 | 1);
            p[12] = (byte) (pts >> 7);
            p[13] = (byte) (pts << 1 | 1);
            System.arraycopy(es, 0, p, 14, es.length);
            return p;
        }

        /** One 188-byte packet starting a unit; an adaptation field carries the PCR and the stuffing. */
        static void packet(ByteArrayOutputStream out, int pid, int[] cc, byte[] payload, long pcr) {
            byte[] p = new byte[188];
            int adaptation = 184 - payload.length;
            p[0] = 0x47;
            p[1] = (byte) (0x40 | pid >> 8);
            p[2] = (byte) pid;
            p[3] = (byte) ((adaptation > 0 ? 0x30 : 0x10) | (cc[pid]++ & 0x0F));
            int i = 4;
            if (adaptation > 0) {
                p[i++] = (byte) (adaptation - 1);
                if (adaptation > 1) {
                    p[i++] = (byte) (pcr >= 0 ? 0x10 : 0);
                    if (pcr >= 0) {
                        for (int shift : new int[] {25, 17, 9, 1}) p[i++] = (byte) (pcr >> shift);
                        p[i++] = (byte) ((pcr & 1) << 7 | 0x7E);
                        p[i++] = 0;
                    }
                    while (i < 4 + adaptation) p[i++] = (byte) 0xFF;
                }
            }
            System.arraycopy(payload, 0, p, 4 + adaptation, payload.length);
            out.write(p, 0, 188);
        }
    }

    // ---- small helpers ----

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String base64(String s) {
        return Base64.getEncoder().encodeToString(bytes(s));
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static Map<String, Object> byId(List<Object> items, String id) {
        for (Object o : items) if (str(m(o).get("id")).equals(id)) return m(o);
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> m(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> l(Object o) {
        return o instanceof List ? (List<Object>) o : List.of();
    }

    static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        for (Object v : l(o)) out.add(str(v));
        return out;
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static long num(Object o) {
        return o instanceof Number n ? n.longValue() : o == null || str(o).isEmpty() ? 0 : Long.parseLong(str(o));
    }

    static double dbl(Object o) {
        return o instanceof Number n ? n.doubleValue() : o == null || str(o).isEmpty() ? 0 : Double.parseDouble(str(o));
    }

    /** Just enough JSON: objects keep their order, integers read as Long, other numbers as Double. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != text.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
            return v;
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            space();
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
            i++;
        }

        Object value() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: value expected at " + i);
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("JSON: '}' expected at " + (i - 1));
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("JSON: ']' expected at " + (i - 1));
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        static void write(StringBuilder b, Object v) {
            if (v instanceof Map<?, ?> map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    b.append(sep);
                    sep = ",";
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Collection<?> list) {
                b.append('[');
                String sep = "";
                for (Object o : list) {
                    b.append(sep);
                    sep = ",";
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof String text) {
                quote(b, text);
            } else {
                b.append(v);
            }
        }

        static void quote(StringBuilder b, String text) {
            b.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
