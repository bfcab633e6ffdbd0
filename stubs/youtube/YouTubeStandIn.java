// Stand-in for the YouTube Data API, for the tests and the start: a small working replacement of the
// two calls that the app's readers make (playlistItems.list and playlists.list) and of the
// thumbnails, serving one channel file on 127.0.0.1 with the JDK's HTTP server.
package youtube;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

public class YouTubeStandIn {
    /** Shown by the app as a playlist with no thumbnail. */
    static final String NO_THUMBNAIL = "https://i.ytimg.com/vi/default.jpg";

    static class Video { String id, title, publishedAt; }
    static class Playlist { String id, title, publishedAt; List<String> videos; }
    static class Channel { String channelId, uploadsId; List<Video> uploads; List<Playlist> playlists; }

    /** An error answer of the API: its HTTP status and message. */
    static class Failure extends RuntimeException {
        final int code;
        Failure(int code, String message) { super(message); this.code = code; }
    }

    interface Call { Map<String, Object> answer(Map<String, String> query); }

    final Channel channel;
    final HttpServer server;

    public YouTubeStandIn(String channelFile) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(channelFile), StandardCharsets.UTF_8)) {
            channel = new Gson().fromJson(in, Channel.class);
        }
        // Newest first: RFC 3339 times in UTC sort as text.
        Collections.sort(channel.uploads, (a, b) -> b.publishedAt.compareTo(a.publishedAt));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/youtube/v3/playlistItems", e -> serve(e, this::playlistItems));
        server.createContext("/youtube/v3/playlists", e -> serve(e, this::playlists));
        server.createContext("/thumbnails/", this::thumbnail);
        server.start();
    }

    /** The root URL that the app's readers take from the preference rootUrl. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    Map<String, Object> playlistItems(Map<String, String> query) {
        // The playlistId and channelId filters are the only parameters checked besides paging; the
        // part parameter, which the real API requires, and any key are ignored.
        if (!channel.uploadsId.equals(query.get("playlistId")))
            throw new Failure(404, "Playlist not found: " + query.get("playlistId"));
        return page(channel.uploads, query, v -> {
            Map<String, Object> snippet = snippet(v.title, v.publishedAt, thumbnail(v.id));
            snippet.put("resourceId", map("kind", "youtube#video", "videoId", v.id));
            return map("snippet", snippet);
        });
    }

    Map<String, Object> playlists(Map<String, String> query) {
        if (!channel.channelId.equals(query.get("channelId")))
            throw new Failure(404, "Channel not found: " + query.get("channelId"));
        return page(channel.playlists, query, p -> map("id", p.id,
                "snippet", snippet(p.title, p.publishedAt, p.videos.isEmpty() ? NO_THUMBNAIL : thumbnail(p.videos.get(0)))));
    }

    /** maxResults entries from the offset that the page token holds, with the next token while more remain. */
    static <T> Map<String, Object> page(List<T> all, Map<String, String> query, Function<T, Object> item) {
        int from, max;
        try {
            String token = query.get("pageToken");
            // Page tokens here are decimal offsets into the list, unlike the real API, whose
            // tokens are opaque strings.
            from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
            // Any non-negative maxResults is accepted here; the real API allows at most 50.
            max = Integer.parseInt(query.getOrDefault("maxResults", "5"));
        } catch (NumberFormatException e) {
            throw new Failure(400, "Invalid page token or maxResults");
        }
        if (from < 0 || from > all.size() || max < 0)
            throw new Failure(400, "Invalid page token or maxResults");
        int to = Math.min(all.size(), from + max);
        List<Object> items = new ArrayList<>();
        for (T t : all.subList(from, to))
            items.add(item.apply(t));
        Map<String, Object> answer = map("items", items);
        if (to < all.size())
            answer.put("nextPageToken", String.valueOf(to));
        return answer;
    }

    Map<String, Object> snippet(String title, String publishedAt, String thumbnail) {
        // Only the default thumbnail size is listed; the real API also gives medium and high.
        return map("title", title, "publishedAt", publishedAt,
                "thumbnails", map("default", map("url", thumbnail)));
    }

    String thumbnail(String videoId) {
        return rootUrl() + "thumbnails/" + videoId + ".png";
    }

    /** A small picture of one colour, taken from the video id, so rows can be told apart. */
    void thumbnail(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/thumbnails/".length());
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((float) (name.hashCode() * 0.618033988749895 % 1), 0.7f, 0.9f));
        g.fillRect(0, 0, 120, 90);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    static void serve(HttpExchange exchange, Call call) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        int status = 200;
        Map<String, Object> answer;
        try {
            answer = call.answer(query);
        } catch (Failure f) {
            status = f.code;
            // The error body holds only code and message; the real API's error also carries an
            // errors list.
            answer = map("error", map("code", f.code, "message", f.getMessage()));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
