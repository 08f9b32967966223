/*
 * Stand-in for the app's web service (PubVar.AppSettings.Domain_Ws_url) and its sync host, over
 * https on port 443. It answers the pages the app posts to from its data files in stubs/data:
 * supervisors.json (the registered numbers) and master.json (the master tables, each with the
 * page that serves it and the key its rows are counted by), keeps each complaint posted to it,
 * and serves the files under stubs/data/files.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebService {
    private static final String KeyChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final SecureRandom random = new SecureRandom();
    private final File dir;
    private final int imagePort;
    private HttpsServer server;
    /** The registered supervisors, and the master tables, as the data files give them. */
    public JSONArray supervisors;
    public JSONObject master;
    /** Each complaint posted to WS_Bjp1_PostComplaints, as its form fields. */
    public final List<Map<String, String>> complaints = new ArrayList<>();

    public WebService(File dir, int imagePort) throws Exception {
        this.dir = dir;
        this.imagePort = imagePort;
        supervisors = new JSONArray(read("supervisors.json"));
        master = new JSONObject(read("master.json"));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    public void start() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir.getParentFile(), "stubs.jks"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(factory.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes
        // fail to initialise through it: initialise them once without it.
        Provider first = Security.getProviders()[0];
        if (!first.getName().equals("SUN")) {
            Security.removeProvider(first.getName());
            try {
                ssl.createSSLEngine();
            } finally {
                Security.insertProviderAt(first, 1);
            }
        }
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                File file = new File(dir, "files/" + new File(path).getName());
                Http.reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            Map<String, String> form = Http.form(exchange);
            String page = path.endsWith("/pagelist.asp") ? "pagelist.asp" : Http.query(exchange).getOrDefault("page", "");
            Http.reply(exchange, 200, answer(page, form).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            Http.reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    synchronized JSONObject answer(String page, Map<String, String> form) throws Exception {
        JSONObject answer = new JSONObject().put("result", "success");
        if (page.equalsIgnoreCase("ws_supervisor_login")) {
            for (int i = 0; i < supervisors.length(); i++) {
                JSONObject supervisor = supervisors.getJSONObject(i);
                if (supervisor.getString("USERNAME").equals(form.get("mobileno"))) {
                    for (Iterator<String> keys = supervisor.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        answer.put(key, supervisor.get(key));
                    }
                    StringBuilder key = new StringBuilder();
                    while (key.length() < 23) key.append(KeyChars.charAt(random.nextInt(KeyChars.length())));
                    return answer.put("AUTHKEY", key.toString()).put("LASTSYNCTIME", System.currentTimeMillis())
                            .put("SERVERADDRESS", "127.0.0.1").put("PORT", imagePort);
                }
            }
            return answer.put("result", "notregistered");
        }
        if (page.equalsIgnoreCase("WS_MasterTimeValues")) {
            for (Iterator<String> tables = master.keys(); tables.hasNext(); ) {
                String table = tables.next();
                answer.put(table, String.valueOf(lastValue(master.getJSONObject(table))));
            }
            return answer;
        }
        if (page.equalsIgnoreCase("WS_Bjp1_PostComplaints")) {
            complaints.add(form);
            return answer.put("ID", form.get("ID"));
        }
        for (Iterator<String> tables = master.keys(); tables.hasNext(); ) {
            JSONObject table = master.getJSONObject(tables.next());
            if (!table.getString("page").equalsIgnoreCase(page)) continue;
            long after = Long.parseLong(form.getOrDefault("id", "0"));
            JSONArray rows = new JSONArray();
            for (int i = 0; i < table.getJSONArray("rows").length(); i++) {
                JSONObject row = table.getJSONArray("rows").getJSONObject(i);
                if (row.getLong(table.getString("key")) > after) rows.put(row);
            }
            return answer.put("data", rows);
        }
        return answer.put("result", "failure").put("message", "unknown page " + page);
    }

    private static long lastValue(JSONObject table) throws Exception {
        long last = 0;
        for (int i = 0; i < table.getJSONArray("rows").length(); i++)
            last = Math.max(last, table.getJSONArray("rows").getJSONObject(i).getLong(table.getString("key")));
        return last;
    }
}
