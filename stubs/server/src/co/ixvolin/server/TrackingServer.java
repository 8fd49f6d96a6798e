/*
 * The tracking web service's replacement: stands in for the web service behind co.ixvolin.includes.WebServices, which no machine here
 * has. A small HTTP server (JDK only) that answers every URL the app builds, as the callers read them
 * (keys spelled as the code spells them, "sucess" included), computing each answer from the data file
 * it ships (stubs/server/data.json) and from the request. Requests that would reach a vehicle, push
 * registrations and logouts are recorded and acknowledged.
 *
 * Run: java stubs/server/src/co/ixvolin/server/TrackingServer.java [--port 8765] [--data stubs/server/data.json]
 * Tests: TrackingServer.start(0, "stubs/server/data.json"), then point the ixvolin.server property at baseUrl().
 */
package co.ixvolin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer {

    static final DateTimeFormatter DATA_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter ISO_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter HOURS = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter REQUEST_DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private final HttpServer http;
    private final Map<String, Object> data;
    // What the app asked of things that can't be had here: kind + "/" + key -> entries, in order.
    private final Map<String, List<String>> records = new HashMap<>();

    private TrackingServer(int port, String dataFile) throws IOException {
        data = Json.object(Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static TrackingServer start(int port, String dataFile) throws IOException {
        TrackingServer server = new TrackingServer(port, dataFile);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base every WebServices URL is built on, e.g. "http://127.0.0.1:8765/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * What was recorded, oldest first. Kinds and keys: "locate" and "command" by vehicle ID (entries
     * "CodUserInc" and "CodUserInc/command"), "maintenance" by vehicle ID ("RID/extra/oil/CodUserInc"),
     * "register" by CodUserInc ("regId/lat/lng"), "logout" by CodUserInc ("lat/lng/flag").
     */
    public synchronized List<String> recorded(String kind, String key) {
        List<String> list = records.get(kind + "/" + key);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static void main(String[] args) throws IOException {
        int port = 8765;
        String dataFile = "stubs/server/data.json";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) dataFile = args[i + 1];
        }
        TrackingServer server = start(port, dataFile);
        System.out.println("Tracking web service replacement on " + server.baseUrl() + " (data: " + dataFile + ")");
    }

    // ------------------------------------------------------------------------------------------------
    // Dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            List<String> seg = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().substring(1).split("/", -1))
                seg.add(URLDecoder.decode(s, "UTF-8"));
            String first = seg.get(0);
            String second = arg(seg, 1);
            switch (first) {
                case "login": json(ex, login(query(ex.getRequestURI().getRawQuery()))); return;
                case "theme": json(ex, theme(second)); return;
                case "logo": json(ex, logo(second)); return;
                case "logout": json(ex, logout(second, arg(seg, 2), arg(seg, 3), arg(seg, 4))); return;
                case "home": json(ex, home(second, arg(seg, 2), arg(seg, 3))); return;
                case "vehicles": json(ex, vehicleList(second, arg(seg, 2))); return;
                case "meters": json(ex, meters(second)); return;
                case "alarms": json(ex, alarms(second, arg(seg, 2), arg(seg, 3))); return;
                case "notifications": json(ex, notifications(second, arg(seg, 2))); return;
                case "help": json(ex, help(second)); return;
                case "register": json(ex, register(second, arg(seg, 2), arg(seg, 3), arg(seg, 4))); return;
                case "icons": icon(ex, second); return;
                case "kml": kml(ex, second); return;
                case "maintenance":
                    if (second.equals("register"))
                        json(ex, registerMaintenance(arg(seg, 2), arg(seg, 3), arg(seg, 4), arg(seg, 5), arg(seg, 6)));
                    else
                        json(ex, maintenance(second, arg(seg, 2)));
                    return;
                case "vehicle":
                    switch (second) {
                        case "detail": json(ex, vehicleDetail(arg(seg, 2), arg(seg, 3))); return;
                        case "locate": json(ex, locate(arg(seg, 2), arg(seg, 3))); return;
                        case "nearby": json(ex, home(arg(seg, 2), arg(seg, 3), arg(seg, 4))); return;
                        case "command": json(ex, command(arg(seg, 2), arg(seg, 3), arg(seg, 4))); return;
                    }
                    break;
                case "history":
                    switch (second) {
                        case "route": json(ex, history(seg.subList(2, seg.size()), false)); return;
                        case "animation": json(ex, history(seg.subList(2, seg.size()), true)); return;
                        case "point": json(ex, historyPoint(arg(seg, 2))); return;
                    }
                    break;
                case "geofences":
                    if (second.equals("stays")) {
                        json(ex, stays(arg(seg, 2), arg(seg, 3), arg(seg, 4), arg(seg, 5), arg(seg, 6)));
                        return;
                    }
                    break;
            }
            send(ex, 404, "application/json; charset=UTF-8", Json.write(fail("Ruta desconocida")).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=UTF-8", Json.write(fail("Error del servidor: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String arg(List<String> seg, int i) {
        return i < seg.size() ? seg.get(i) : "";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && !q.containsKey(pair.substring(0, eq)))
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void json(HttpExchange ex, Map<String, Object> answer) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> ok(String message, Object response) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sucess", true);
        m.put("message", message);
        if (response != null) m.put("response", response);
        return m;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sucess", false);
        m.put("message", message);
        return m;
    }

    private void record(String kind, String key, String entry) {
        records.computeIfAbsent(kind + "/" + key, k -> new ArrayList<>()).add(entry);
    }

    // ------------------------------------------------------------------------------------------------
    // Data access

    private List<Map<String, Object>> table(String name) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : (List<?>) data.get(name)) rows.add(Json.object(o));
        return rows;
    }

    /** The text of a value as the JSON shows it (3050, 4.7, "abc"); "" when absent. */
    static String s(Map<String, Object> row, String key) {
        Object v = row.get(key);
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && Math.abs((Double) v) < 1e15)
            return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    static double d(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).doubleValue();
    }

    private Map<String, Object> find(String table, String key, String value) {
        if (value.isEmpty()) return null;
        for (Map<String, Object> row : table(table))
            if (s(row, key).equals(value)) return row;
        return null;
    }

    private List<Map<String, Object>> where(String table, String key, String value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : table(table))
            if (s(row, key).equals(value)) rows.add(row);
        return rows;
    }

    private Map<String, Object> clientOf(Map<String, Object> vehicle) {
        return find("clients", "CodClienteInc", s(vehicle, "client"));
    }

    /** The user's vehicles, through the user's clients. */
    private List<Map<String, Object>> vehiclesOf(Map<String, Object> user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> client : where("clients", "user", s(user, "CodUserInc")))
            list.addAll(where("vehicles", "client", s(client, "CodClienteInc")));
        return list;
    }

    /** True when user is empty (the caller sent none) or owns the vehicle. */
    private boolean owns(String codUserInc, Map<String, Object> vehicle) {
        return codUserInc.isEmpty() || s(clientOf(vehicle), "user").equals(codUserInc);
    }

    private List<Map<String, Object>> positionsOf(Map<String, Object> vehicle) {
        List<Map<String, Object>> list = where("positions", "ID", s(vehicle, "ID"));
        list.sort(Comparator.comparing(p -> time(s(p, "fh"))));
        return list;
    }

    private Map<String, Object> latest(Map<String, Object> vehicle) {
        List<Map<String, Object>> list = positionsOf(vehicle);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    static LocalDateTime time(String dataTime) {
        return LocalDateTime.parse(dataTime, DATA_TIME);
    }

    static String iso(String dataTime) {
        return time(dataTime).format(ISO_TIME);
    }

    private String vehicleName(Map<String, Object> vehicle) {
        return s(vehicle, "Pl") + " (" + s(vehicle, "NI") + ")";
    }

    // ------------------------------------------------------------------------------------------------
    // Session: login, theme, logo, logout, push registration

    private Map<String, Object> login(Map<String, String> q) {
        Map<String, Object> user = find("users", "Usuario", q.getOrDefault("user", ""));
        if (user == null || !s(user, "pass").equals(q.getOrDefault("pass", "")))
            return fail("Usuario o contraseña incorrectos");
        List<Object> clients = new ArrayList<>();
        for (Map<String, Object> c : where("clients", "user", s(user, "CodUserInc"))) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("CodClienteInc", c.get("CodClienteInc"));
            m.put("NombreCliente", c.get("NombreCliente"));
            m.put("kml", baseUrl() + "kml/" + s(c, "kml") + ".kml");
            clients.add(m);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        for (String k : new String[] {"CodUserInc", "TipoUser", "Nombre", "Usuario", "Mto", "codUser"})
            r.put(k, user.get(k));
        r.put("Clientes", clients);
        return ok(s(user, "message"), r);
    }

    private Map<String, Object> theme(String codUserInc) {
        Map<String, Object> user = find("users", "CodUserInc", codUserInc);
        if (user == null) return fail("Usuario " + codUserInc + " no encontrado");
        return ok("", user.get("theme"));
    }

    private Map<String, Object> logo(String codUser) {
        Map<String, Object> user = find("users", "codUser", codUser);
        if (user == null) return fail("Usuario " + codUser + " no encontrado");
        return ok("", user.get("logo"));
    }

    private Map<String, Object> logout(String codUserInc, String lat, String lng, String flag) {
        if (find("users", "CodUserInc", codUserInc) == null) return fail("Usuario " + codUserInc + " no encontrado");
        record("logout", codUserInc, lat + "/" + lng + "/" + flag);
        return ok("Sesión cerrada", null);
    }

    private Map<String, Object> register(String codUserInc, String regId, String lat, String lng) {
        if (find("users", "CodUserInc", codUserInc) == null) return fail("Usuario " + codUserInc + " no encontrado");
        record("register", codUserInc, regId + "/" + lat + "/" + lng);
        return ok("Dispositivo registrado", null);
    }

    // ------------------------------------------------------------------------------------------------
    // Vehicles: main map, client list, detail, commands

    private Map<String, Object> home(String codUserInc, String lat, String lng) {
        Map<String, Object> user = find("users", "CodUserInc", codUserInc);
        if (user == null) return fail("Usuario " + codUserInc + " no encontrado");
        double la, lo;
        try {
            la = Double.parseDouble(lat);
            lo = Double.parseDouble(lng);
        } catch (NumberFormatException e) {
            return fail("Coordenadas no válidas: " + lat + "/" + lng);
        }
        List<Map<String, Object>> veh = new ArrayList<>();
        Map<Map<String, Object>, Double> distance = new HashMap<>();
        for (Map<String, Object> v : vehiclesOf(user)) {
            Map<String, Object> p = latest(v);
            if (p == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("TipoVehiculo", v.get("TV"));
            m.put("ID", v.get("ID"));
            m.put("Placa", v.get("Pl"));
            m.put("Latitud", s(p, "lat"));
            m.put("Longitud", s(p, "lng"));
            m.put("Sentido", s(p, "dir"));
            veh.add(m);
            distance.put(m, km(la, lo, d(p, "lat"), d(p, "lng")));
        }
        if (veh.isEmpty()) return fail("El usuario no tiene vehículos con posición");
        veh.sort(Comparator.comparing(distance::get));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("iUrl", baseUrl() + "icons/");
        r.put("veh", veh);
        return ok(veh.size() + " vehículos", r);
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private Map<String, Object> vehicleList(String clientId, String codUserInc) {
        Map<String, Object> client = find("clients", "CodClienteInc", clientId);
        if (client == null || !(codUserInc.isEmpty() || s(client, "user").equals(codUserInc)))
            return fail("Cliente " + clientId + " no encontrado");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> v : where("vehicles", "client", clientId)) {
            Map<String, Object> p = latest(v);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ID", v.get("ID"));
            m.put("Pl", v.get("Pl"));
            m.put("NI", v.get("NI"));
            m.put("FhE", p == null ? "" : s(p, "fh"));
            // Icon colour from the last report: red when off, green when moving, amber when stopped.
            m.put("Col", p == null || s(p, "ne").equals("Apagado") ? "C62828" : d(p, "vel") > 0 ? "2E7D32" : "F9A825");
            m.put("Info", p == null ? "Sin reporte" : s(p, "info"));
            list.add(m);
        }
        if (list.isEmpty()) return fail("El cliente no tiene vehículos");
        return ok(list.size() + " vehículos", list);
    }

    /** A vehicle's state at one position, with the keys the detail popups read. */
    private Map<String, Object> detail(Map<String, Object> v, Map<String, Object> p) {
        Map<String, Object> client = clientOf(v);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("FdE", s(p, "fh"));
        m.put("FdS", s(p, "fh"));
        m.put("Lt", s(p, "lat"));
        m.put("Lg", s(p, "lng"));
        m.put("Vel", s(p, "vel"));
        m.put("Std", s(p, "dir"));
        m.put("Info", s(p, "info"));
        m.put("Zona", inside(client, d(p, "lat"), d(p, "lng")) ? s(client, "zona") : "");
        m.put("Pl", v.get("Pl"));
        m.put("NI", v.get("NI"));
        m.put("TV", v.get("TV"));
        m.put("Cond", v.get("Cond"));
        m.put("NEv", s(p, "ne"));
        m.put("Clnt", client.get("NombreCliente"));
        m.put("Sim", v.get("Sim"));
        m.put("Mac", v.get("Mac"));
        m.put("Bluet", v.get("Bluet"));
        m.put("ApRem", v.get("ApRem"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("veh", m);
        return r;
    }

    /** Whether a point lies inside the client's geofence polygon ([[lat, lng], ...]). */
    static boolean inside(Map<String, Object> client, double lat, double lng) {
        List<?> poly = (List<?>) client.get("polygon");
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double yi = ((Number) ((List<?>) poly.get(i)).get(0)).doubleValue(), xi = ((Number) ((List<?>) poly.get(i)).get(1)).doubleValue();
            double yj = ((Number) ((List<?>) poly.get(j)).get(0)).doubleValue(), xj = ((Number) ((List<?>) poly.get(j)).get(1)).doubleValue();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    private Map<String, Object> vehicleDetail(String movilId, String codUserInc) {
        Map<String, Object> v = find("vehicles", "ID", movilId);
        if (v == null || !owns(codUserInc, v)) return fail("Vehículo " + movilId + " no encontrado");
        Map<String, Object> p = latest(v);
        if (p == null) return fail("El vehículo " + vehicleName(v) + " no tiene reportes");
        return ok("Última posición de " + vehicleName(v), detail(v, p));
    }

    private Map<String, Object> locate(String codUserInc, String movilId) {
        Map<String, Object> v = find("vehicles", "ID", movilId);
        if (v == null || !owns(codUserInc, v)) return fail("Vehículo " + movilId + " no encontrado");
        record("locate", movilId, codUserInc);
        return ok("Solicitud de ubicación enviada al vehículo " + vehicleName(v), null);
    }

    private Map<String, Object> command(String codUserInc, String movilId, String command) {
        Map<String, Object> v = find("vehicles", "ID", movilId);
        if (v == null || !owns(codUserInc, v)) return fail("Vehículo " + movilId + " no encontrado");
        record("command", movilId, codUserInc + "/" + command);
        // 0 comes from btn_Enc, 1 from btn_ap and btn_desp.
        String name = command.equals("0") ? "Encender" : command.equals("1") ? "Apagar" : command;
        return ok("Comando " + name + " enviado al vehículo " + vehicleName(v), null);
    }

    // ------------------------------------------------------------------------------------------------
    // History and geofence stays: filtered by the date and the time window sent

    /** [from, to] from "dd-MM-yyyy" dates and "HH-mm-ss" times; missing parts widen the window. */
    static LocalDateTime[] window(String d0, String t0, String d1, String t1) {
        return new LocalDateTime[] {LocalDate.parse(d0, REQUEST_DAY).atTime(clock(t0, false)),
                LocalDate.parse(d1, REQUEST_DAY).atTime(clock(t1, true))};
    }

    private static LocalTime clock(String t, boolean end) {
        String[] p = Arrays.copyOf(t.split("-", -1), 3);
        int[] max = {23, 59, 59};
        int[] v = new int[3];
        for (int i = 0; i < 3; i++)
            v[i] = p[i] == null || p[i].trim().isEmpty() ? (end ? max[i] : 0) : Integer.parseInt(p[i].trim());
        return LocalTime.of(v[0], v[1], v[2]);
    }

    private static boolean within(LocalDateTime t, LocalDateTime[] w) {
        return !t.isBefore(w[0]) && !t.isAfter(w[1]);
    }

    /** args: codUser, clientid, movil_id, date, t0, date, t1[, CodUserInc]. */
    private Map<String, Object> history(List<String> a, boolean animation) {
        Map<String, Object> user = find("users", "codUser", arg(a, 0));
        Map<String, Object> v = find("vehicles", "ID", arg(a, 2));
        if (user == null || v == null || !s(v, "client").equals(arg(a, 1)) || !owns(s(user, "CodUserInc"), v)
                || !owns(arg(a, 7), v))
            return fail("Vehículo " + arg(a, 2) + " no encontrado");
        LocalDateTime[] w;
        try {
            w = window(arg(a, 3), arg(a, 4), arg(a, 5), arg(a, 6));
        } catch (RuntimeException e) {
            return fail("Fecha u hora no válida: " + arg(a, 3) + " " + arg(a, 4) + " - " + arg(a, 6));
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> p : positionsOf(v)) {
            if (!within(time(s(p, "fh")), w)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            if (animation) {
                m.put("ticket", p.get("TID"));
                m.put("lat", p.get("lat"));
                m.put("lng", p.get("lng"));
                m.put("fh", iso(s(p, "fh")));
                m.put("speed", s(p, "vel"));
                m.put("ne", p.get("ne"));
                m.put("s", s(p, "dir"));
            } else {
                m.put("TID", p.get("TID"));
                m.put("Lat", s(p, "lat"));
                m.put("Lng", s(p, "lng"));
                m.put("Snt", s(p, "dir"));
                m.put("hrs", time(s(p, "fh")).format(HOURS));
            }
            rows.add(m);
        }
        if (rows.isEmpty()) return fail("No hay recorrido de " + vehicleName(v) + " en la fecha y horas seleccionadas");
        if (animation) return ok(rows.size() + " puntos", rows);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("TV", v.get("TV"));
        r.put("Pl", v.get("Pl"));
        r.put("fec", w[0].format(DAY));
        r.put("det", rows);
        return ok(rows.size() + " puntos", r);
    }

    private Map<String, Object> historyPoint(String tid) {
        Map<String, Object> p = find("positions", "TID", tid);
        if (p == null) return fail("Punto " + tid + " no encontrado");
        Map<String, Object> v = find("vehicles", "ID", s(p, "ID"));
        return ok("Punto " + tid + " de " + vehicleName(v), detail(v, p));
    }

    private Map<String, Object> stays(String movilId, String d0, String t0, String d1, String t1) {
        Map<String, Object> v = find("vehicles", "ID", movilId);
        if (v == null) return fail("Vehículo " + movilId + " no encontrado");
        LocalDateTime[] w;
        try {
            w = window(d0, t0, d1, t1);
        } catch (RuntimeException e) {
            return fail("Fecha u hora no válida: " + d0 + " " + t0 + " - " + t1);
        }
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> st : where("stays", "ID", movilId)) {
            LocalDateTime in = time(s(st, "FHEntrada")), out = time(s(st, "FHSalida"));
            if (in.isAfter(w[1]) || out.isBefore(w[0])) continue;   // stays that overlap the window
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("NombreGeozona", st.get("NombreGeozona"));
            m.put("FHEntrada", iso(s(st, "FHEntrada")));
            m.put("FHSalida", iso(s(st, "FHSalida")));
            m.put("Segundos", String.valueOf(java.time.Duration.between(in, out).getSeconds()));
            rows.add(m);
        }
        // No stay in the window: an empty list (the screen shows its no-data panel), not a failure.
        if (rows.isEmpty()) return ok("No hay entradas a geozonas de " + vehicleName(v) + " en la fecha y horas seleccionadas", rows);
        return ok(rows.size() + " permanencias", rows);
    }

    // ------------------------------------------------------------------------------------------------
    // Reports: meters, alarms, maintenance

    private Map<String, Object> meters(String movilId) {
        Map<String, Object> v = find("vehicles", "ID", movilId);
        if (v == null) return fail("Vehículo " + movilId + " no encontrado");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> reading : where("meters", "ID", movilId)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Placa", v.get("Pl"));
            for (Map.Entry<String, Object> e : reading.entrySet())
                if (!e.getKey().equals("ID")) m.put(e.getKey(), s(reading, e.getKey()));
            rows.add(m);
        }
        if (rows.isEmpty()) return fail("No hay medidores de " + vehicleName(v));
        return ok("Medidores de " + vehicleName(v), rows);
    }

    private Map<String, Object> alarms(String codUser, String clientId, String movilId) {
        Map<String, Object> user = find("users", "codUser", codUser);
        Map<String, Object> v = find("vehicles", "ID", movilId);
        if (user == null || v == null || !s(v, "client").equals(clientId) || !owns(s(user, "CodUserInc"), v))
            return fail("Vehículo " + movilId + " no encontrado");
        List<Map<String, Object>> list = where("alarms", "ID", movilId);
        list.sort(Comparator.comparing((Map<String, Object> a) -> time(s(a, "FHE"))).reversed());
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> a : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Info", a.get("Info"));
            m.put("Data", a.get("Data"));
            m.put("lat", s(a, "lat"));
            m.put("lon", s(a, "lon"));
            m.put("NE", a.get("NE"));
            m.put("FHS", iso(s(a, "FHS")));
            m.put("FHE", iso(s(a, "FHE")));
            rows.add(m);
        }
        if (rows.isEmpty()) return fail("No hay alarmas de " + vehicleName(v));
        return ok(rows.size() + " alarmas", rows);
    }

    /** A routine as the list shows it: the next service ("ley") is the last one plus the interval. */
    private Map<String, Object> routine(Map<String, Object> r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("RID", s(r, "RID"));
        m.put("desc", r.get("desc"));
        m.put("ley", String.valueOf(Long.parseLong(s(r, "odo")) + Long.parseLong(s(r, "cada"))));
        m.put("odo", s(r, "odo"));
        m.put("fec", r.get("fec"));
        return m;
    }

    private Map<String, Object> maintenance(String codUserInc, String movilId) {
        Map<String, Object> v = find("vehicles", "ID", movilId);
        if (v == null || !owns(codUserInc, v)) return fail("Vehículo " + movilId + " no encontrado");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> r : where("maintenance", "ID", movilId)) rows.add(routine(r));
        if (rows.isEmpty()) return fail("El vehículo " + vehicleName(v) + " no tiene rutinas de mantenimiento");
        return ok(rows.size() + " rutinas", rows);
    }

    /**
     * Registers a service of a routine: its odometer becomes the vehicle's current one (its last meter
     * reading), its date today's. The oil and extra values must be numbers (0 when left empty).
     * A rejection is read by the app from "Message" (capital M).
     */
    private Map<String, Object> registerMaintenance(String movilId, String rid, String extra, String oil, String codUserInc) {
        Map<String, Object> v = find("vehicles", "ID", movilId);
        Map<String, Object> r = find("maintenance", "RID", rid);
        String error = null;
        if (v == null || !owns(codUserInc, v)) error = "Vehículo " + movilId + " no encontrado";
        else if (r == null || !s(r, "ID").equals(movilId)) error = "Rutina " + rid + " no encontrada para " + vehicleName(v);
        else if (!number(oil) || !number(extra)) error = "Valor no válido: aceite \"" + oil + "\", adicional \"" + extra + "\"";
        if (error != null) {
            Map<String, Object> m = fail(error);
            m.put("Message", error);
            return m;
        }
        List<Map<String, Object>> readings = where("meters", "ID", movilId);
        if (!readings.isEmpty()) r.put("odo", s(readings.get(readings.size() - 1), "KilometrosTotal"));
        r.put("fec", LocalDate.now().format(DAY));
        record("maintenance", movilId, rid + "/" + extra + "/" + oil + "/" + codUserInc);
        Map<String, Object> shown = routine(r);
        return ok("", "Mantenimiento \"" + s(r, "desc") + "\" registrado para " + vehicleName(v) + " a los "
                + shown.get("odo") + " km (aceite: " + oil + ", adicional: " + extra + "). Próximo a los "
                + shown.get("ley") + " km.");
    }

    private static boolean number(String text) {
        try {
            return Double.parseDouble(text.replace(',', '.')) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Top bar: notifications, help

    private Map<String, Object> notifications(String codUser, String codUserInc) {
        Map<String, Object> user = find("users", "codUser", codUser);
        if (user == null || !(codUserInc.isEmpty() || s(user, "CodUserInc").equals(codUserInc)))
            return fail("Usuario " + codUser + " no encontrado");
        List<Map<String, Object>> list = where("notifications", "user", s(user, "CodUserInc"));
        list.sort(Comparator.comparing((Map<String, Object> n) -> time(s(n, "FHS"))).reversed());
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> n : list) {
            Map<String, Object> v = find("vehicles", "ID", s(n, "ID"));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Info", n.get("Info"));
            m.put("Data", n.get("Data"));
            m.put("lat", n.get("lat"));
            m.put("lon", n.get("lon"));
            m.put("NE", n.get("NE"));
            m.put("FHS", iso(s(n, "FHS")));
            m.put("FHE", iso(s(n, "FHE")));
            m.put("Clnt", clientOf(v).get("NombreCliente"));
            m.put("PL", v.get("Pl"));
            rows.add(m);
        }
        if (rows.isEmpty()) return fail("No hay notificaciones");
        return ok(rows.size() + " notificaciones", rows);
    }

    private Map<String, Object> help(String codUser) {
        Map<String, Object> user = find("users", "codUser", codUser);
        if (user == null) return fail("Usuario " + codUser + " no encontrado");
        return ok("", user.get("help"));
    }

    // ------------------------------------------------------------------------------------------------
    // Files: vehicle-type icons and client geofence KML

    private void icon(HttpExchange ex, String name) throws IOException {
        Object png = Json.object(data.get("icons")).get(name.endsWith(".png") ? name.substring(0, name.length() - 4) : name);
        if (png == null) send(ex, 404, "text/plain; charset=UTF-8", ("No icon " + name).getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/png", Base64.getDecoder().decode((String) png));
    }

    /** Document > Folder > Placemark > Polygon: the first container holds a nested one whose first placemark is a polygon. */
    private void kml(HttpExchange ex, String file) throws IOException {
        Map<String, Object> client = find("clients", "kml", file.endsWith(".kml") ? file.substring(0, file.length() - 4) : file);
        if (client == null) {
            send(ex, 404, "text/plain; charset=UTF-8", ("No KML " + file).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder coords = new StringBuilder();
        List<?> poly = (List<?>) client.get("polygon");
        for (int i = 0; i <= poly.size(); i++) {
            List<?> pt = (List<?>) poly.get(i % poly.size());   // the ring closes on its first point
            coords.append(pt.get(1)).append(',').append(pt.get(0)).append(",0 ");
        }
        String name = xml(s(client, "zona"));
        String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n"
                + "<Document>\n<name>" + xml(s(client, "NombreCliente")) + "</name>\n"
                + "<Style id=\"zona\"><LineStyle><color>ff1565c0</color><width>2</width></LineStyle>"
                + "<PolyStyle><color>401565c0</color></PolyStyle></Style>\n"
                + "<Folder>\n<name>Geozonas</name>\n"
                + "<Placemark>\n<name>" + name + "</name>\n<styleUrl>#zona</styleUrl>\n"
                + "<Polygon><outerBoundaryIs><LinearRing><coordinates>" + coords.toString().trim()
                + "</coordinates></LinearRing></outerBoundaryIs></Polygon>\n"
                + "</Placemark>\n</Folder>\n</Document>\n</kml>\n";
        send(ex, 200, "application/vnd.google-earth.kml+xml; charset=UTF-8", kml.getBytes(StandardCharsets.UTF_8));
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------------------------------------

    /** A small JSON reader (for the data file) and writer (for the answers). */
    static class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.at != text.length()) throw j.error("end of input");
            return v;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(Object o) {
            return (Map<String, Object>) o;
        }

        private IllegalArgumentException error(String expected) {
            return new IllegalArgumentException("JSON: " + expected + " expected at " + at);
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private Object value() {
            space();
            if (at >= text.length()) throw error("value");
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                at++;
                space();
                if (text.charAt(at) == '}') { at++; return m; }
                do {
                    space();
                    String k = string();
                    space();
                    expect(':');
                    m.put(k, value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') throw error("'}'");
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                at++;
                space();
                if (text.charAt(at) == ']') { at++; return l; }
                do {
                    l.add(value());
                    space();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != ']') throw error("']'");
                return l;
            }
            if (c == '"') return string();
            if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
            if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
            if (text.startsWith("null", at)) { at += 4; return null; }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String n = text.substring(start, at);
            if (n.isEmpty()) throw error("value");
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private void expect(char c) {
            if (at >= text.length() || text.charAt(at) != c) throw error("'" + c + "'");
            at++;
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = text.charAt(at++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: b.append(e);   // \" \\ \/
                }
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                for (int i = 0; i < ((List<?>) o).size(); i++) {
                    if (i > 0) b.append(',');
                    write(((List<?>) o).get(i), b);
                }
                b.append(']');
            } else if (o instanceof String) {
                quote((String) o, b);
            } else {
                b.append(o);   // numbers, booleans, null
            }
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
