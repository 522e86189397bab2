/*
 * STAND-IN for the app's own backend server: a small working replacement written from what the app
 * sends and reads, NOT the real backend. Catalogue from data/catalogue.json,
 * everything users change (accounts, likes, follows, playlists, listens, downloads) kept in memory;
 * audio and covers are the placeholder files in files/. Serves on 127.0.0.1:
 *   GET  /android.php?method=get&action=...   JSON
 *   POST any path, form-encoded, dispatched on the "action" field   JSON
 *   GET  /media/audio/<songId>.mp3, /media/covers/[NxN/]<id>.jpg
 * Billing is not rebuilt: premiumUser answers no plan; only test code may write one into a user's record.
 */
package selromex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class StubServer {
    public final int port;

    StubServer(int port) { this.port = port; }

    /** How putUser/user reach the running backend, also from another class loader (Robolectric sandboxes). */
    public interface Control { String call(String cmd, String userId, String a, String b); }

    /** Starts the stand-in on 127.0.0.1:port; if this JVM already runs it there, returns a handle to it. */
    public static StubServer start(int port) {
        MBeanServer m = ManagementFactory.getPlatformMBeanServer();
        synchronized (m) {
            try {
                ObjectName n = new ObjectName("selromex.stubserver:port=" + port);
                if (!m.isRegistered(n)) {
                    Backend b = new Backend(port, new File(System.getProperty("stubserver.dir", "stubs/server")));
                    HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                    h.createContext("/", b);
                    // HttpServer.start returns once it has launched its dispatcher, so join only
                    // waits for that launch. The server is therefore listening before start
                    // returns.
                    Thread t = new Thread(h::start); // the dispatcher thread inherits daemon, so tests can end
                    t.setDaemon(true);
                    t.start();
                    t.join();
                    // Registering the Backend under the Control interface lets code in another
                    // class loader reach Backend.call by MBean name with four String arguments,
                    // without sharing the Backend class.
                    m.registerMBean(new StandardMBean(b, Control.class), n);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return new StubServer(port);
    }

    static String call(String... a) {
        try {
            MBeanServer m = ManagementFactory.getPlatformMBeanServer();
            String r = "";
            String s = String.class.getName();
            for (ObjectName n : m.queryNames(new ObjectName("selromex.stubserver:*"), null))
                r = (String) m.invoke(n, "call", a, new String[]{s, s, s, s});
            return r;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** TEST CODE ONLY: sets one field of a user's stored record on the running stand-in. */
    public static void putUser(String userId, String key, String value) { call("put", userId, key, value); }

    /** TEST CODE ONLY: the stand-in's stored record of a user, as JSON text (favCountries, favGenres, tokens...). */
    public static String user(String userId) { return call("user", userId, "", ""); }

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 18080;
        start(port);
        System.out.println("Stand-in server on http://localhost:" + port + "/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    interface F { JSONObject f(JSONObject o) throws Exception; }

    static class Backend implements HttpHandler, Control {
        static final Pattern MEDIA = Pattern.compile("/media/(audio|covers)/(\\d+x\\d+/)?([\\w-]+)\\.(mp3|jpg)");
        final String url;
        final File dir;
        final Map<String, Map<String, JSONObject>> t = new HashMap<>(); // table -> id -> row
        final Map<String, Set<String>> rel = new HashMap<>(); // "kind userId" -> ids
        int seq;

        Backend(int port, File dir) throws Exception {
            url = "http://localhost:" + port;
            this.dir = dir;
            JSONObject d = new JSONObject(new String(Files.readAllBytes(new File(dir, "data/catalogue.json").toPath()), "UTF-8"));
            JSONObject cols = d.getJSONObject("columns");
            for (Iterator<String> k = cols.keys(); k.hasNext(); ) {
                String name = k.next();
                JSONArray c = cols.getJSONArray(name), rows = d.getJSONArray(name);
                Map<String, JSONObject> m = new LinkedHashMap<>();
                t.put(name, m);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject o = new JSONObject();
                    for (int j = 0; j < c.length(); j++) o.put(c.getString(j), rows.getJSONArray(i).get(j));
                    m.put(o.getString("id"), o);
                }
            }
            JSONArray r = d.getJSONArray("relations");
            for (int i = 0; i < r.length(); i++) rel(r.getJSONArray(i).getString(0), r.getJSONArray(i).getString(1)).add(r.getJSONArray(i).getString(2));
        }

        /**
         * This is synchronized like handle, so test edits and HTTP requests never interleave on
         * the in-memory tables. user(u) creates a record for an unknown id, so "user" on a new id
         * stores and returns {"id": id}.
         */
        public synchronized String call(String cmd, String u, String a, String b) {
            try {
                if (cmd.equals("put")) user(u).put(a, b);
                return user(u).toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public synchronized void handle(HttpExchange x) {
            int code = 200;
            String type = "application/json; charset=utf-8";
            byte[] body;
            try {
                String path = x.getRequestURI().getPath();
                Matcher md = MEDIA.matcher(path);
                Object res = null;
                if (md.matches()) {
                    boolean audio = md.group(1).equals("audio");
                    // Audio needs a known song id and no size folder. A cover only needs the id to
                    // be a key in any table. For example, /media/covers/100x100/5.jpg is served
                    // when any table has a row "5", while /media/audio/100x100/5.mp3 falls through
                    // to 404.
                    if (audio ? t.get("songs").containsKey(md.group(3)) && md.group(2) == null : exists(md.group(3))) {
                        res = Files.readAllBytes(new File(dir, audio ? "files/silence.mp3" : "files/cover.png").toPath());
                        type = audio ? "audio/mpeg" : "image/png";
                    }
                } else if (x.getRequestMethod().equals("POST")) {
                    res = post(form(new String(read(x.getRequestBody()), "UTF-8")));
                } else if (path.endsWith("/android.php")) {
                    Map<String, String> q = form(x.getRequestURI().getRawQuery());
                    res = get(q.getOrDefault("action", ""), q);
                }
                if (res == null) {
                    code = 404;
                    type = "application/json; charset=utf-8";
                    res = "{\"status\":\"not found\"}";
                }
                body = res instanceof byte[] ? (byte[]) res : res.toString().getBytes("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                body = "{\"status\":\"error\"}".getBytes();
            }
            try {
                x.getResponseHeaders().set("Content-Type", type);
                x.sendResponseHeaders(code, body.length);
                x.getResponseBody().write(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
            x.close();
        }

        static byte[] read(InputStream in) throws Exception {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
            return o.toByteArray();
        }

        static Map<String, String> form(String s) throws Exception {
            Map<String, String> m = new HashMap<>();
            if (s != null) for (String p : s.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
            return m;
        }

        // ---- store helpers

        Set<String> rel(String kind, String user) { return rel.computeIfAbsent(kind + " " + user, k -> new LinkedHashSet<>()); }

        int count(String kind, String id) {
            int n = 0;
            for (Map.Entry<String, Set<String>> e : rel.entrySet()) if (e.getKey().startsWith(kind + " ") && e.getValue().contains(id)) n++;
            return n;
        }

        boolean exists(String id) {
            for (Map<String, JSONObject> m : t.values()) if (m.containsKey(id)) return true;
            return false;
        }

        JSONObject user(String u) throws Exception {
            JSONObject o = t.get("users").get(u);
            if (o == null) t.get("users").put(u, o = new JSONObject().put("id", u));
            return o;
        }

        static List<String> list(JSONObject o, String k) {
            String s = o.optString(k);
            return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(" ")));
        }

        String name(String table, String id) { JSONObject o = t.get(table).get(id); return o == null ? "" : o.optString("name"); }

        List<JSONObject> rows(String table, Collection<String> ids) {
            List<JSONObject> l = new ArrayList<>();
            for (String id : ids) if (t.get(table).containsKey(id)) l.add(t.get(table).get(id));
            return l;
        }

        static boolean match(JSONObject o, Map<String, String> q) {
            String c = q.getOrDefault("country", "all"), g = q.getOrDefault("genre", "all");
            return (c.equals("all") || list(o, "countries").contains(c)) && (g.equals("all") || g.equals(o.optString("genre")));
        }

        /** Rows of a table that pass the country/genre filter, sorted descending by a column (null: catalogue order), one page. */
        List<JSONObject> pick(String table, Map<String, String> q, String sort, int page, int size) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject o : t.get(table).values()) if (match(o, q)) l.add(o);
            if (sort != null) l.sort((a, b) -> a.opt(sort) instanceof Number
                    ? Integer.compare(b.optInt(sort), a.optInt(sort)) : b.optString(sort).compareTo(a.optString(sort)));
            // Pages are 1-based, and page 0 or a negative page is read as page 1. With 45 matching
            // rows and size 20, page 2 gives rows 20 to 39, page 3 gives 40 to 44, and page 4
            // gives an empty list.
            int from = Math.min(Math.max(page - 1, 0) * size, l.size());
            return l.subList(from, Math.min(from + size, l.size()));
        }

        static JSONObject keyed(List<JSONObject> l, F f) throws Exception {
            JSONObject o = new JSONObject();
            for (int i = 0; i < l.size(); i++) o.put("" + i, f.f(l.get(i)));
            return o;
        }

        int plays(Map<String, String> q) {
            int n = 0;
            for (JSONObject s : t.get("songs").values()) if (match(s, q)) n += s.optInt("listens");
            return n;
        }

        static Map<String, String> only(String k, String v) { return Collections.singletonMap(k, v); }

        List<JSONObject> albumSongs(String albumId) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject s : t.get("songs").values()) if (s.optString("album").equals(albumId)) l.add(s);
            return l;
        }

        // ---- shapes

        String cover(String id) { return url + "/media/covers/" + id + ".jpg"; }

        JSONObject artist(JSONObject a) throws Exception {
            return new JSONObject().put("artistId", a.getString("id")).put("artistName", a.getString("name"))
                    .put("artistCover", cover(a.getString("id"))).put("artistDescription", a.getString("description"));
        }

        JSONObject song(JSONObject s) throws Exception {
            String id = s.getString("id");
            return new JSONObject().put("songId", id).put("songName", s.getString("name")).put("songCover", cover(id))
                    .put("songAudioFileUrl", url + "/media/audio/" + id + ".mp3").put("songAvailability", s.getString("availability"))
                    .put("artists", keyed(rows("artists", list(s, "artists")), this::artist));
        }

        JSONObject album(JSONObject a) throws Exception {
            return new JSONObject().put("albumId", a.getString("id")).put("albumName", a.getString("name")).put("albumCover", cover(a.getString("id")))
                    .put("artistName", name("artists", a.getString("artist"))).put("albumAvailability", a.getString("availability"));
        }

        JSONObject genre(JSONObject g) throws Exception {
            return new JSONObject().put("genreName", g.getString("name")).put("genreCode", g.getString("id")).put("genreThumbnail", cover(g.getString("id")));
        }

        JSONObject country(JSONObject c) throws Exception {
            return new JSONObject().put("countryName", c.getString("name")).put("countryCode", c.getString("id"))
                    .put("countryThumbnail", cover(c.getString("id"))).put("people", c.getString("people"));
        }

        JSONObject playlist(JSONObject p) throws Exception {
            return new JSONObject().put("playlistId", p.getString("id")).put("playlistName", p.getString("name")).put("playlistThumbnail", cover(p.getString("id")))
                    .put("playlistSongCount", "" + list(p, "songs").size()).put("playlistAvailability", p.getString("availability"));
        }

        /** The song sections and top albums shared by home, country and genre pages. */
        JSONObject feed(JSONObject r, Map<String, String> q) throws Exception {
            return r.put("trending_songs", keyed(pick("songs", q, "trend", 1, 20), this::song))
                    .put("current_top_songs", keyed(pick("songs", q, "listens", 1, 5), this::song))
                    .put("new_releases", keyed(pick("songs", q, "released", 1, 10), this::song))
                    .put("recently_added", keyed(pick("songs", q, "added", 1, 10), this::song))
                    .put("top_albums", keyed(pick("albums", q, "listens", 1, 10), this::album));
        }

        // ---- GET android.php?method=get&action=...

        JSONObject get(String action, Map<String, String> q) throws Exception {
            String u = q.getOrDefault("userId", ""), id = q.getOrDefault("id", "");
            String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
            JSONObject r = new JSONObject();
            switch (action) {
                case "home": {
                    List<JSONObject> gs = new ArrayList<>(t.get("genres").values()), cs = new ArrayList<>(t.get("countries").values()), ps = new ArrayList<>();
                    // Genres are ordered by the summed listens of the songs in that genre, highest
                    // first. The sum is recomputed on every comparison. Countries are ordered the
                    // same way by the songs listing that country.
                    gs.sort((a, b) -> plays(only("genre", b.optString("id"))) - plays(only("genre", a.optString("id"))));
                    cs.sort((a, b) -> plays(only("country", b.optString("id"))) - plays(only("country", a.optString("id"))));
                    // Only playlists with availability "1" are kept, at most 10, taken in
                    // descending listens order from the first 1000 rows that pass the filter.
                    for (JSONObject p : pick("playlists", q, "listens", 1, 1000)) if (p.optString("availability").equals("1") && ps.size() < 10) ps.add(p);
                    return feed(r, q).put("top_genres", keyed(gs, this::genre)).put("top_countries", keyed(cs, this::country))
                            .put("top_playlists", keyed(ps, this::playlist));
                }
                case "songs": return r.put("all_songs", keyed(pick("songs", q, "added", page, 20), this::song));
                case "albums": return r.put("all_albums", keyed(pick("albums", q, null, page, 20), this::album));
                case "artists": return r.put("all_artists", keyed(pick("artists", q, null, page, 20), this::artist));
                case "countries": return keyed(new ArrayList<>(t.get("countries").values()), this::country);
                case "genres": return keyed(new ArrayList<>(t.get("genres").values()), this::genre);
                case "genresAndCountries":
                    return r.put("genres", get("genres", q)).put("countries", get("countries", q));
                case "artistAlbums": {
                    List<JSONObject> l = new ArrayList<>();
                    for (JSONObject a : t.get("albums").values()) if (a.optString("artist").equals(id)) l.add(a);
                    return r.put("artistAlbums", keyed(l, this::album));
                }
                case "artistPlaylists": {
                    List<JSONObject> l = new ArrayList<>();
                    for (JSONObject p : t.get("playlists").values()) if (p.optString("artist").equals(id) && p.optString("availability").equals("1")) l.add(p);
                    return r.put("artistsPlaylists", keyed(l, this::playlist));
                }
                case "search":
                case "search_suggestion": {
                    List<JSONObject> ss = new ArrayList<>(), as = new ArrayList<>(), ars = new ArrayList<>();
                    Set<String> words = new LinkedHashSet<>();
                    for (JSONObject a : t.get("artists").values()) if (has(a, text)) { ars.add(a); words.add(a.optString("name")); }
                    for (JSONObject s : t.get("songs").values()) {
                        if (has(s, text)) words.add(s.optString("name"));
                        if (has(s, text) || !Collections.disjoint(list(s, "artists"), ids(ars))) ss.add(s);
                    }
                    for (JSONObject a : t.get("albums").values()) {
                        if (has(a, text)) words.add(a.optString("name"));
                        if (has(a, text) || ids(ars).contains(a.optString("artist"))) as.add(a);
                    }
                    if (action.equals("search"))
                        return r.put("search_result_songs", keyed(ss, this::song)).put("search_result_albums", keyed(as, this::album))
                                .put("search_result_artists", keyed(ars, this::artist));
                    List<JSONObject> l = new ArrayList<>();
                    for (String w : words) if (l.size() < 10) l.add(new JSONObject().put("keyword", w));
                    return keyed(l, o -> o);
                }
                case "userDownloadedSongs": return r.put("user_downloaded_songs", keyed(rows("songs", rel("dlSong", u)), this::song));
                case "album": {
                    JSONObject a = t.get("albums").get(id);
                    if (a == null) return r;
                    List<JSONObject> songs = albumSongs(id), l = new ArrayList<>();
                    for (JSONObject s : songs) {
                        // Each song is shown with its first listed artist only. This takes element
                        // 0, so a song with an empty artists field has no entry there.
                        String ar = list(s, "artists").get(0);
                        l.add(song(s).put("artistId", ar).put("artistName", name("artists", ar)));
                    }
                    JSONObject info = album(a).put("artistId", a.getString("artist")).put("albumSongCount", "" + songs.size())
                            .put("genreName", name("genres", a.getString("genre"))).put("countryName", name("countries", a.getString("countries")))
                            .put("albumDescription", a.getString("description")).put("releaseYear", a.getString("year"))
                            .put("album_like_action_type", rel("favAlbum", u).contains(id) ? "Like" : "");
                    return r.put("album_songs", keyed(l, o -> o)).put("album", keyed(Collections.singletonList(info), o -> o));
                }
                case "artist": {
                    JSONObject a = t.get("artists").get(id);
                    if (a == null) return r;
                    List<JSONObject> l = new ArrayList<>();
                    for (JSONObject s : pick("songs", q, "listens", 1, 1000)) if (list(s, "artists").contains(id)) l.add(s);
                    JSONObject info = artist(a).put("artist_country", name("countries", a.getString("countries"))).put("artist_genre", name("genres", a.getString("genre")))
                            .put("artistFollowerCount", "" + count("follow", id)).put("userArtistFollowingStatus", rel("follow", u).contains(id) ? "Follow" : "")
                            .put("artist_songs", keyed(l, this::song));
                    return r.put("artist", keyed(Collections.singletonList(info), o -> o));
                }
                case "chart": return r.put("chart_songs", keyed(pick("songs", q, "listens", 1, 100), this::song));
                case "trending_songs": return r.put("trending_songs", keyed(pick("songs", q, "trend", 1, 20), this::song));
                case "country":
                case "genre": {
                    JSONObject o = t.get(action.equals("country") ? "countries" : "genres").get(id);
                    if (o == null) return r;
                    r.put(action, keyed(Collections.singletonList(o), action.equals("country") ? this::country : this::genre));
                    return feed(r, only(action, id));
                }
                case "playlist": {
                    JSONObject p = t.get("playlists").get(id);
                    return p == null ? r : playlist(p).put("playlist_songs", keyed(rows("songs", list(p, "songs")), this::song));
                }
                case "song": {
                    JSONObject s = t.get("songs").get(id);
                    if (s == null) return r;
                    List<JSONObject> related = new ArrayList<>();
                    for (JSONObject o : pick("songs", q, "listens", 1, 1000))
                        if (!o.equals(s) && related.size() < 10 && (o.optString("genre").equals(s.optString("genre")) || !Collections.disjoint(list(o, "artists"), list(s, "artists"))))
                            related.add(o);
                    List<JSONObject> cs = new ArrayList<>();
                    for (JSONObject c : rows("countries", list(s, "countries"))) cs.add(new JSONObject().put("countryName", c.getString("name")).put("countryCode", c.getString("id")));
                    JSONObject info = song(s).put("songListenCount", "" + s.getInt("listens")).put("songDescription", s.getString("description"))
                            .put("genreName", name("genres", s.getString("genre"))).put("genreCode", s.getString("genre")).put("songReleaseYear", s.getString("year"))
                            .put("songLikeCount", "" + count("like", id)).put("songDislikeCount", "" + count("dislike", id))
                            .put("songDownloadCount", "" + s.getInt("downloads"))
                            .put("song_like_action_type", rel("like", u).contains(id) ? "Like" : rel("dislike", u).contains(id) ? "DisLike" : "")
                            .put("SongCountries", keyed(cs, o -> o));
                    return r.put("related_songs", keyed(related, this::song)).put("song", keyed(Collections.singletonList(info), o -> o));
                }
                case "followingArtists": return r.put("user_following_artists", keyed(rows("artists", rel("follow", u)), this::artist));
                case "likedSongs": return r.put("user_liked_songs", keyed(rows("songs", rel("like", u)), this::song));
                case "userFavoriteAlbums": return r.put("userFavoriteAlbums", keyed(rows("albums", rel("favAlbum", u)), this::album));
                case "newReleases": return r.put("all_songs", keyed(pick("songs", q, "released", page, 50), this::song));
                case "recentlyAdded": return r.put("all_songs", keyed(pick("songs", q, "added", page, 20), this::song));
                case "premiumUser": {
                    JSONObject o = t.get("users").get(u);
                    return r.put("plan_period_start", o == null ? "" : o.optString("planStart")).put("plan_period_end", o == null ? "" : o.optString("planEnd"));
                }
                default: return null;
            }
        }

        static boolean has(JSONObject o, String text) { return text.length() > 0 && o.optString("name").toLowerCase(Locale.ROOT).contains(text); }

        static Set<String> ids(List<JSONObject> l) {
            Set<String> s = new HashSet<>();
            for (JSONObject o : l) s.add(o.optString("id"));
            return s;
        }

        // ---- POST, dispatched on "action"

        JSONObject post(Map<String, String> f) throws Exception {
            String u = f.getOrDefault("userId", "");
            switch (f.getOrDefault("action", "")) {
                case "logIn": {
                    JSONObject o = byField("email", f.getOrDefault("userNameEmailLogin", "").trim());
                    boolean ok = o != null && o.optString("password").equals(f.get("userPasswordLogin"));
                    return auth(ok, ok ? o : null);
                }
                case "signUp": {
                    String email = f.getOrDefault("userNameEmail", "").trim();
                    if (byField("email", email) != null) return auth(false, null);
                    return auth(true, newUser().put("email", email).put("password", f.get("userPassword")).put("name", f.get("userProfileName"))
                            .put("dob", f.get("userDateOfBirth")).put("gender", f.get("userGender")));
                }
                case "loginOrsignUpWithFB": return social("FB", "fbToken", "Facebook User", f.getOrDefault("accessToken", ""));
                case "loginOrsignUpWithGoogle": return social("GOOGLE", "googleToken", "Google User", f.getOrDefault("accessToken", ""));
                case "updateUserApiLoginToken": user(u).put("tokenId", f.get("tokenId")); break;
                case "knowUser":
                    user(u).put("tokenId", f.get("tokenId")).put("firebaseToken", f.get("firebaseInstanceToken")).put("isUserLoggedin", f.get("isUserLoggedin"));
                    break;
                case "saveCountries": user(u).put("favCountries", new JSONArray(f.get("countryCodes"))); break;
                case "saveGenres": user(u).put("favGenres", new JSONArray(f.get("genreCodes"))); break;
                case "addAlbumListen": {
                    JSONObject a = t.get("albums").get(f.get("albumId"));
                    if (a != null) listen(a, albumSongs(a.getString("id")));
                    break;
                }
                case "addPlaylistListen": {
                    JSONObject p = t.get("playlists").get(f.get("playlistId"));
                    if (p != null) listen(p, rows("songs", list(p, "songs")));
                    break;
                }
                case "createNewPlaylist": {
                    // seq is shared with newUser, so a number used for one playlist id never
                    // appears again in a user id, and the reverse.
                    String id = "up" + ++seq;
                    t.get("playlists").put(id, new JSONObject().put("id", id).put("name", f.getOrDefault("newPlaylistName", "")).put("availability", f.getOrDefault("playlistPrivacy", "1"))
                            .put("owner", u).put("artist", "").put("songs", "").put("listens", 0));
                    return new JSONObject().put("playlistId", id);
                }
                case "addSongToPlaylist":
                case "removePlaylistSong": {
                    JSONObject p = own(f.get("playlist"), u);
                    String song = f.getOrDefault("song", "");
                    if (p == null || !t.get("songs").containsKey(song)) break;
                    List<String> l = list(p, "songs");
                    l.remove(song);
                    // Removing first and then adding again moves a song that is already present to
                    // the end instead of listing it twice. For removePlaylistSong only the removal
                    // happens.
                    if (f.get("action").equals("addSongToPlaylist")) l.add(song);
                    p.put("songs", String.join(" ", l));
                    break;
                }
                case "editPlaylist": {
                    JSONObject p = own(f.get("playlist"), u);
                    if (p != null) p.put("name", f.getOrDefault("newPlaylistName", p.getString("name"))).put("availability", f.getOrDefault("playlistPrivacy", p.getString("availability")));
                    break;
                }
                case "deletePlaylist": if (own(f.get("playlist"), u) != null) t.get("playlists").remove(f.get("playlist")); break;
                case "addUserDownloadedSong": {
                    JSONObject s = t.get("songs").get(f.get("song"));
                    if (s != null) { rel("dlSong", u).add(f.get("song")); s.put("downloads", s.getInt("downloads") + 1); }
                    break;
                }
                case "addUserDownloadedAlbum": {
                    JSONObject a = t.get("albums").get(f.get("albumId"));
                    if (a != null) {
                        rel("dlAlbum", u).add(a.getString("id"));
                        for (JSONObject s : albumSongs(a.getString("id"))) s.put("downloads", s.getInt("downloads") + 1);
                    }
                    break;
                }
                case "removeUserDownloadedSong": rel("dlSong", u).remove(f.get("song")); break;
                case "removeUserDownloadedAlbum": rel("dlAlbum", u).remove(f.get("albumId")); break;
                case "removeUserDownloadedPlaylist": rel("dlPlaylist", u).remove(f.get("playlistId")); break;
                case "likeAlbum": toggle(rel("favAlbum", u), f.get("albumId")); break;
                case "followUnfollowArtist": toggle(rel("follow", u), f.get("artistId")); break;
                case "likeDislikeSong": {
                    boolean like = "like".equals(f.get("type"));
                    // Only when the toggle added the vote is the opposite vote for that song
                    // dropped. After this action a user therefore never holds both a like and a
                    // dislike for the same song.
                    if (toggle(rel(like ? "like" : "dislike", u), f.get("songId"))) rel(like ? "dislike" : "like", u).remove(f.get("songId"));
                    break;
                }
                default: return null;
            }
            return new JSONObject().put("status", "ok");
        }

        /** Adds or removes id; true when it was added. */
        static boolean toggle(Set<String> s, String id) {
            // A null id is never added. An id that was present is removed and reported as not
            // added.
            if (id == null || s.remove(id)) return false;
            return s.add(id);
        }

        void listen(JSONObject o, List<JSONObject> songs) throws Exception {
            o.put("listens", o.getInt("listens") + 1);
            for (JSONObject s : songs) s.put("listens", s.getInt("listens") + 1).put("trend", s.getInt("trend") + 1);
        }

        JSONObject own(String playlistId, String u) {
            JSONObject p = playlistId == null ? null : t.get("playlists").get(playlistId);
            return p != null && !u.isEmpty() && p.optString("owner").equals(u) ? p : null;
        }

        JSONObject byField(String k, String v) {
            if (v.isEmpty()) return null;
            // Email is matched without regard to case, and the social token fields are matched
            // exactly. The empty-value check above keeps a blank login from matching users that
            // have no such field.
            for (JSONObject o : t.get("users").values()) if (k.equals("email") ? o.optString(k).equalsIgnoreCase(v) : o.optString(k).equals(v)) return o;
            return null;
        }

        JSONObject newUser() throws Exception { return user(String.format(Locale.ROOT, "u%09d", ++seq)); }

        static JSONObject auth(Object message, JSONObject o) throws Exception {
            return new JSONObject().put("message", message).put("userId", o == null ? "" : o.getString("id"))
                    .put("userProfileNameCalled", o == null ? "" : o.optString("name"));
        }

        /** Facebook/Google sign-in: the token string keys its account (the real services are not rebuilt). */
        JSONObject social(String prefix, String field, String defaultName, String token) throws Exception {
            if (token.isEmpty()) return auth(prefix + "FAILED", null);
            JSONObject o = byField(field, token);
            if (o != null) return auth(prefix + "LOGIN", o);
            return auth(prefix + "SIGNUP", newUser().put(field, token).put("name", defaultName));
        }
    }
}
