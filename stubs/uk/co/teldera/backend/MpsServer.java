/*
 * Binds an HttpServer to the loopback address with two contexts: paths under /files/ go to
 * serveFile, and all other paths go to serveRequest. serveRequest logs the raw query in received,
 * splits it on "&" and "=" (URL-decoding values), then splits the decoded p value on ";" and ":".
 * It dispatches on rid in answer. Most answers are wrapped by envelope under
 * msptl_response.server_response, while departures and the tweets rid (named by the data file's
 * tweets_rid, default "tweets") return a bare response object. Clock times in arrivals, departures
 * and tweets are the current local time shifted by minute offsets taken from the data.
 */
package uk.co.teldera.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands for the maker's MPS server (mps.&lt;host&gt;/request/execute?cid=..&rid=..&p=..), which can't be had:
 * a small local replacement, on 127.0.0.1 only. It answers each rid the app sends, in the JSON shape the
 * app's parsers read, built from a JSON data file (read again on every request, so editing it changes the
 * answers) and selected by the request's own parameters (p=key:value;key:value). Unknown rids get HTTP 404.
 * GET /files/NAME serves NAME from the data file's "files" folder (e.g. a station PDF).
 * In the data file, "${server}" stands for this server's http://127.0.0.1:PORT.
 * Run by hand: java ... uk.co.teldera.backend.MpsServer DATA_FILE [PORT]   (PORT defaults to 8089, as R.string.mps_base)
 */
public class MpsServer {

    public final File dataFile;
    public final HttpServer server;
    /** The query of every request received (rid=..&p=.. as sent), in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public MpsServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/", this::serveRequest);
    }

    /** Starts a server on DATA_FILE; port 0 takes a free port. */
    public static MpsServer start(File dataFile, int port) throws IOException {
        MpsServer s = new MpsServer(dataFile, port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for R.string.mps_base (or the "mps_base" system property) that points the app at this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/request/execute";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MpsServer DATA_FILE [PORT]");
            System.exit(2);
        }
        MpsServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("MPS replacement on " + s.baseUrl() + " with " + args[0]);
    }

    JSONObject data() throws Exception {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        return new JSONObject(text.replace("${server}", "http://127.0.0.1:" + port()));
    }

    void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File dir = null;
        try {
            dir = new File(dataFile.getAbsoluteFile().getParentFile(), data().optString("files", "files"));
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString());
            return;
        }
        File f = new File(dir, name);
        if (name.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "no file " + name);
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    void serveRequest(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        received.add(query == null ? "" : query);
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        Map<String, String> p = new HashMap<>();
        if (q.containsKey("p")) {
            for (String part : q.get("p").split(";")) {
                int i = part.indexOf(':');
                if (i > 0) p.put(part.substring(0, i), part.substring(i + 1));
            }
        }
        String rid = q.get("rid");
        try {
            JSONObject answer = answer(rid == null ? "" : rid, p, q, data());
            if (answer == null) {
                send(ex, 404, "application/json", "{\"error\":\"unknown rid " + rid + "\"}");
            } else {
                send(ex, 200, "application/json", answer.toString());
            }
        } catch (Exception e) {
            send(ex, 500, "application/json", JSONObject.quote(e.toString()));
        }
    }

    /** The answer to one rid, or null for an unknown rid. */
    JSONObject answer(String rid, Map<String, String> p, Map<String, String> q, JSONObject data) throws Exception {
        JSONObject server = new JSONObject();
        switch (rid) {
            case "linestatus": {
                // current state of each line: resource_array (service codes + states) and lines
                JSONArray resources = new JSONArray();
                JSONArray lines = new JSONArray();
                JSONArray all = data.optJSONArray("lines");
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject line = all.getJSONObject(i);
                    JSONObject state = new JSONObject().put("type", line.optString("status", "Good Service"))
                            .put("posted", line.optString("posted")).put("description", line.optString("reason"));
                    resources.put(new JSONObject().put("service_code_array", line.optJSONArray("service_codes"))
                            .put("status_array", new JSONArray().put(state)));
                    lines.put(new JSONObject().put("mxd_id", line.opt("mxd_id")).put("name", line.optString("name"))
                            .put("status", line.optString("status", "Good Service")).put("reason", line.optString("reason")));
                }
                server.put("resource_array", resources).put("lines", lines);
                if (data.has("facilities")) {
                    server.put("facilities_status", new JSONObject().put("facilities_array", data.getJSONArray("facilities")));
                }
                return envelope(server);
            }
            case "plannedlinestatus": {
                JSONArray lines = new JSONArray();
                JSONArray all = data.optJSONArray("lines");
                for (int i = 0; all != null && i < all.length(); i++) {
                    JSONObject line = all.getJSONObject(i);
                    JSONArray planned = new JSONArray();
                    JSONArray works = line.optJSONArray("planned");
                    for (int j = 0; works != null && j < works.length(); j++) {
                        JSONObject w = works.getJSONObject(j);
                        planned.put(new JSONObject().put("reason", w.optString("reason")).put("date_periods", new JSONArray()
                                .put(new JSONObject().put("from_date", w.optString("from_date")).put("to_date", w.optString("to_date")))));
                    }
                    JSONArray weekend = new JSONArray();
                    JSONArray we = line.optJSONArray("weekend");
                    for (int j = 0; we != null && j < we.length(); j++) {
                        weekend.put(we.getJSONObject(j));
                    }
                    lines.put(new JSONObject().put("mxd_id", line.opt("mxd_id")).put("name", line.optString("name"))
                            .put("planned", new JSONObject().put("line_statuses", planned))
                            .put("weekend", new JSONObject().put("line_statuses", weekend)));
                }
                return envelope(server.put("lines", lines));
            }
            case "arrivals": {
                // the station's next trains; eta_min / sta_min are minutes from now
                JSONObject station = section(data, "arrivals").optJSONObject(p.getOrDefault("clusterid", ""));
                LocalTime now = LocalTime.now();
                JSONObject board = new JSONObject().put("fboard_request_time", inMinutes(now, 0));
                JSONArray events = new JSONArray();
                JSONArray trains = station == null ? null : station.optJSONArray("events");
                for (int i = 0; trains != null && i < trains.length(); i++) {
                    JSONObject t = trains.getJSONObject(i);
                    JSONObject e = new JSONObject();
                    for (String k : new String[]{"service", "platform", "departing_to", "next_stop", "status_message", "vehicle_location"}) {
                        if (t.has(k)) e.put(k, t.get(k));
                    }
                    if (t.has("eta_min")) e.put("eta", inMinutes(now, t.getInt("eta_min")));
                    if (t.has("etd_min")) e.put("etd", inMinutes(now, t.getInt("etd_min")));
                    if (t.has("sta_min")) e.put("sta", inMinutes(now, t.getInt("sta_min")));
                    events.put(e);
                }
                board.put("fboard_events", events);
                board.put("services", station == null ? new JSONArray() : station.optJSONArray("services"));
                return envelope(server.put("fboard_result", board));
            }
            case "departures": {
                // platforms of one line at one station; eta_min is minutes from now
                JSONObject station = section(data, "departures").optJSONObject(p.getOrDefault("stationcode", ""));
                JSONArray platforms = station == null ? null : station.optJSONArray(p.getOrDefault("lineid", ""));
                JSONArray board = new JSONArray();
                for (int i = 0; platforms != null && i < platforms.length(); i++) {
                    JSONObject pl = platforms.getJSONObject(i);
                    JSONArray deps = new JSONArray();
                    JSONArray trains = pl.optJSONArray("departures");
                    for (int j = 0; trains != null && j < trains.length(); j++) {
                        JSONObject t = trains.getJSONObject(j);
                        deps.put(new JSONObject().put("destination", t.optString("destination")).put("eta", String.valueOf(t.optInt("eta_min"))));
                    }
                    board.put(new JSONObject().put("platform", pl.optString("platform")).put("departures", deps));
                }
                return new JSONObject().put("response", new JSONObject()
                        .put("liveTime", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))).put("departureBoard", board));
            }
            case "firstlasttrains": {
                JSONArray lines = section(data, "firstlasttrains").optJSONArray(p.getOrDefault("clusterid", ""));
                return envelope(server.put("lines", lines == null ? new JSONArray() : lines));
            }
            case "push_register":
                return envelope(server.put("registered", p.containsKey("token") && p.containsKey("uid")).put("uid", p.get("uid")));
            case "healthcheck":
                return envelope(server.put("healthcheck", "ok").put("id", q.get("id")).put("sequence", q.get("sequence")));
            default:
                if (rid.equals(data.optString("tweets_rid", "tweets"))) {
                    JSONArray tweets = new JSONArray();
                    JSONArray all = data.optJSONArray("tweets");
                    SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    for (int i = 0; all != null && i < all.length(); i++) {
                        JSONObject t = new JSONObject(all.getJSONObject(i).toString());
                        if (t.has("minutes_ago")) {
                            t.put("created-date", rfc.format(new Date(System.currentTimeMillis() - t.getLong("minutes_ago") * 60000L)));
                        }
                        tweets.put(t);
                    }
                    return new JSONObject().put("response", new JSONObject().put("tweets", tweets));
                }
                return null;
        }
    }

    static JSONObject section(JSONObject data, String name) {
        JSONObject s = data.optJSONObject(name);
        return s == null ? new JSONObject() : s;
    }

    static String inMinutes(LocalTime now, int minutes) {
        return now.plusMinutes(minutes).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    static JSONObject envelope(JSONObject serverResponse) throws Exception {
        return new JSONObject().put("msptl_response", new JSONObject().put("server_response", serverResponse));
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
