package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web backend (the PHP pages under /academic/app/), for running and testing
 * the app here. It listens on 127.0.0.1, keeps everything posted to it in memory and answers from
 * that. Centres come from a CSV file (idCentre,nom,lat,lng,idMuni,inciActiu with a header line).
 * RedireccioUrl sends the app's https://*.example URLs here.
 */
public class ServidorProva {

    private static final String DUPLICAT = "Error: Duplicate entry for key 'PRIMARY' (1062)";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final Map<String, String[]> centres = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> trajectes = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> familia = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> implicats = new LinkedHashMap<>();
    private final List<Map<String, String>> puntsNegres = new ArrayList<>();
    private final Map<String, byte[]> fotos = new LinkedHashMap<>();
    private final List<String> peticions = new ArrayList<>();
    private final Object cicle = new Object(); // not the data lock: stop() waits for the request thread
    private HttpServer server;

    /** Reads the centres from stubs/centres.csv, relative to the working directory. */
    public ServidorProva() throws IOException {
        this("stubs/centres.csv");
    }

    public ServidorProva(String fitxerCentres) throws IOException {
        List<String> linies = Files.readAllLines(Paths.get(fitxerCentres), StandardCharsets.UTF_8);
        for (String l : linies.subList(1, linies.size())) {
            String[] c = l.split(",");
            if (c.length == 6) centres.put(c[0].trim(), c);
        }
    }

    /** Starts listening on 127.0.0.1 (port 0 picks a free one) and returns the port. Data is kept across restarts. */
    public int start(int port) throws IOException {
        synchronized (cicle) {
            stop();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::atendre);
            server.start();
            return getPort();
        }
    }

    public void stop() {
        synchronized (cicle) {
            if (server != null) server.stop(0);
            server = null;
        }
    }

    /** The port listened on, or -1 when stopped. */
    public int getPort() {
        synchronized (cicle) {
            return server == null ? -1 : server.getAddress().getPort();
        }
    }

    /** Fields posted to enviarTrajecte.php for this user, or null. */
    public synchronized Map<String, String> getTrajecte(String idUsuari) {
        Map<String, String> m = trajectes.get(idUsuari);
        return m == null ? null : new LinkedHashMap<>(m);
    }

    /** Fields posted to enviarTrajecteFamilia.php for this user, oldest first (never null). */
    public synchronized List<Map<String, String>> getTrajectesFamilia(String idUsuari) {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> m : familia.getOrDefault(idUsuari, new ArrayList<>())) l.add(new LinkedHashMap<>(m));
        return l;
    }

    /** Fields posted to enviarImplicat.php for this user, or null. */
    public synchronized Map<String, String> getImplicat(String idUsuari) {
        Map<String, String> m = implicats.get(idUsuari);
        return m == null ? null : new LinkedHashMap<>(m);
    }

    /** Fields of each post to enviarPuntNegre.php, oldest first. */
    public synchronized List<Map<String, String>> getPuntsNegres() {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> m : puntsNegres) l.add(new LinkedHashMap<>(m));
        return l;
    }

    /** Bytes of a file uploaded to subirFoto.php under that file name, or null. */
    public synchronized byte[] getFoto(String nom) {
        byte[] b = fotos.get(nom);
        return b == null ? null : b.clone();
    }

    public synchronized List<String> getNomsFotos() {
        return new ArrayList<>(fotos.keySet());
    }

    /** Every request received, as "METHOD /path?query" (raw). */
    public synchronized List<String> getPeticions() {
        return new ArrayList<>(peticions);
    }

    /** Forgets everything posted (the centres stay). */
    public synchronized void buidar() {
        trajectes.clear();
        familia.clear();
        implicats.clear();
        puntsNegres.clear();
        fotos.clear();
        peticions.clear();
    }

    private void atendre(HttpExchange ex) throws IOException {
        try {
            byte[] cos = ex.getRequestBody().readAllBytes();
            String q = ex.getRequestURI().getRawQuery();
            String pagina = ex.getRequestURI().getPath();
            synchronized (this) {
                peticions.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (q == null ? "" : "?" + q));
            }
            Map<String, String> p = formulari(q);
            if (!pagina.equals("/academic/app/subirFoto.php")) p.putAll(formulari(new String(cos, StandardCharsets.ISO_8859_1)));
            switch (pagina) {
                case "/academic/app/recuperarInsti.php": respon(ex, 200, JSON, centre(p.get("idCentre"), true)); break;
                case "/academic/app/obtenirMuni.php": respon(ex, 200, JSON, centre(p.get("idCentre"), false)); break;
                case "/academic/app/enviarTrajecte.php": respon(ex, 200, TEXT, desaUnic(trajectes, p)); break;
                case "/academic/app/recuperarTrajecte.php": respon(ex, 200, JSON, trajecte(p.get("idUsuari"))); break;
                case "/academic/app/enviarTrajecteFamilia.php": respon(ex, 200, TEXT, desaFamilia(p)); break;
                case "/academic/app/trajectesFamiliars.php": respon(ex, 200, JSON, familia(p.get("idUsuari"))); break;
                case "/academic/app/enviarImplicat.php": respon(ex, 200, TEXT, desaUnic(implicats, p)); break;
                case "/academic/app/enviarPuntNegre.php":
                    synchronized (this) { puntsNegres.add(p); }
                    respon(ex, 200, TEXT, "ok");
                    break;
                case "/academic/app/subirFoto.php":
                    boolean desat = desaFotos(ex.getRequestHeaders().getFirst("Content-Type"), cos);
                    respon(ex, desat ? 200 : 400, TEXT, desat ? "ok" : "Error: cap fitxer");
                    break;
                default: respon(ex, 404, TEXT, "Not Found");
            }
        } catch (RuntimeException e) {
            respon(ex, 500, TEXT, "Error: " + e);
        } finally {
            ex.close();
        }
    }

    private static void respon(HttpExchange ex, int codi, String tipus, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", tipus);
        ex.sendResponseHeaders(codi, b.length);
        ex.getResponseBody().write(b);
    }

    private synchronized String centre(String id, boolean sencer) {
        String[] c = centres.get(id);
        if (c == null) return "[]";
        if (!sencer) return "[" + obj("idMuni", js(c[4])) + "]";
        return "[" + obj("idCentre", js(c[0]), "nom", js(c[1]), "lat", js(c[2]), "lng", js(c[3]),
                "idMuni", js(c[4]), "inciActiu", js(c[5])) + "]";
    }

    /** One row per user: a second insert gets MySQL's duplicate key error unless actualitzar is 1. */
    private synchronized String desaUnic(Map<String, Map<String, String>> taula, Map<String, String> p) {
        String id = p.get("idUsuari");
        if (id == null || id.isEmpty()) return "Error: falta idUsuari";
        if ("1".equals(p.get("actualitzar"))) {
            taula.put(id, p);
            return "trajecte_actualitzat";
        }
        if (taula.containsKey(id)) return DUPLICAT;
        taula.put(id, p);
        return "ok";
    }

    private synchronized String desaFamilia(Map<String, String> p) {
        String id = p.get("idUsuari");
        if (id == null || id.isEmpty()) return "Error: falta idUsuari";
        familia.computeIfAbsent(id, k -> new ArrayList<>()).add(p);
        return "ok";
    }

    /** The pupil's trip as two legs, "a" (anada) and "t" (tornada), as a TIME/INT/DECIMAL table gives them back. */
    private synchronized String trajecte(String id) {
        Map<String, String> p = trajectes.get(id);
        if (p == null) return "[]";
        StringBuilder b = new StringBuilder("[");
        String[][] trams = {{"a", "Anada"}, {"t", "Tornada"}};
        for (String[] t : trams) {
            String s = t[1];
            if (b.length() > 1) b.append(',');
            b.append(obj("viatge", js(t[0]), "modeTransport", num(p.get("modeTransport" + s), true),
                    "hora", js(hora(p.get("hora" + s))), "km", num(p.get("km" + s), false),
                    "temps", num(p.get("temps" + s), true), "co", num(p.get("co" + s), false),
                    "cov", num(p.get("cov" + s), false), "nox", num(p.get("nox" + s), false),
                    "pm", num(p.get("pm" + s), false), "co2", num(p.get("co2" + s), false),
                    "co2eq", num(p.get("co2eq" + s), false)));
        }
        return b.append(']').toString();
    }

    /** Field names as in the app's Trajectes class; ai numbers the rows from 1. */
    private synchronized String familia(String id) {
        StringBuilder b = new StringBuilder("[");
        int ai = 0;
        for (Map<String, String> p : familia.getOrDefault(id, new ArrayList<>())) {
            if (ai++ > 0) b.append(',');
            b.append(obj("ai", String.valueOf(ai), "tipusTrajecte", num(p.get("tipusTrajecte"), true),
                    "frequencia", num(p.get("frequencia"), true), "sexe", num(p.get("sexe"), true),
                    "edat", num(p.get("edat"), true), "modeTransport", num(p.get("modeTransportAnada"), true),
                    "horaTrajecte", js(hora(p.get("horaTrajecte"))), "km", num(p.get("kmAnada"), false),
                    "temps", num(p.get("temps"), true), "co", num(p.get("coAnada"), false),
                    "cov", num(p.get("covAnada"), false), "nox", num(p.get("noxAnada"), false),
                    "pm", num(p.get("pmAnada"), false)));
        }
        return b.append(']').toString();
    }

    /** Keeps every part of a multipart/form-data body that has a filename, under that name. */
    private boolean desaFotos(String tipus, byte[] cos) {
        int i = tipus == null ? -1 : tipus.indexOf("boundary=");
        if (i < 0) return false;
        String limit = "--" + tipus.substring(i + 9).split(";")[0].trim().replace("\"", "");
        String s = new String(cos, StandardCharsets.ISO_8859_1);
        Pattern nom = Pattern.compile("filename=\"([^\"]*)\"");
        boolean desat = false;
        int pos = s.indexOf(limit);
        while (pos >= 0 && !s.startsWith("--", pos + limit.length())) {
            int inici = pos + limit.length();
            int seguent = s.indexOf("\r\n" + limit, inici);
            if (seguent < 0) break;
            int capcal = s.indexOf("\r\n\r\n", inici);
            if (capcal >= 0 && capcal < seguent) {
                Matcher m = nom.matcher(s.substring(inici, capcal));
                if (m.find()) {
                    String n = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    synchronized (this) { fotos.put(n, s.substring(capcal + 4, seguent).getBytes(StandardCharsets.ISO_8859_1)); }
                    desat = true;
                }
            }
            pos = seguent + 2;
        }
        return desat;
    }

    /** Splits a query or form body on '&' and the first '=', decoding as PHP does ('+' is a space, bad %-escapes stay). */
    private static Map<String, String> formulari(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null) return m;
        for (String parell : text.split("&")) {
            if (parell.isEmpty()) continue;
            int i = parell.indexOf('=');
            m.put(descodifica(i < 0 ? parell : parell.substring(0, i)), i < 0 ? "" : descodifica(parell.substring(i + 1)));
        }
        return m;
    }

    private static String descodifica(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') c = ' ';
            else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                i += 2;
            }
            b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A number as a numeric column returns it; text that is not a number reads as 0. */
    private static String num(String v, boolean enter) {
        BigDecimal d;
        try {
            d = new BigDecimal(v.trim());
        } catch (RuntimeException e) {
            d = BigDecimal.ZERO;
        }
        return (enter ? d.setScale(0, RoundingMode.HALF_UP) : d).toPlainString();
    }

    /** "8:05" comes back as a TIME column gives it: "08:05:00". */
    private static String hora(String v) {
        if (v == null || !v.trim().matches("\\d{1,2}:\\d{1,2}(:\\d{1,2})?")) return "00:00:00";
        String[] p = (v.trim() + ":0").split(":");
        return String.format("%02d:%02d:%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }

    /** A JSON string; anything outside printable ASCII is written as a \\u escape. */
    private static String js(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** A JSON object from key, value pairs whose values are already JSON. */
    private static String obj(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            b.append(i == 0 ? "" : ",").append(js(kv[i])).append(':').append(kv[i + 1]);
        }
        return b.append('}').toString();
    }

    /** Runs the server on its own: java stubs.ServidorProva [port [centres.csv]]. */
    public static void main(String[] args) throws IOException {
        ServidorProva s = args.length > 1 ? new ServidorProva(args[1]) : new ServidorProva();
        System.out.println("ServidorProva a http://127.0.0.1:" + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }
}
