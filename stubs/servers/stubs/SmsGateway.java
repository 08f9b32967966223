/*
 * Stand-in for the SMS gateway that the app posts "SendSmsBulk@#" to (http://www.smszone.in,
 * port 80). It keeps each message it is asked to send, number and text, in order.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmsGateway {
    private HttpServer server;
    /** Each message sent: its "number" and "message". */
    public final List<Map<String, String>> messages = new ArrayList<>();

    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/vmsalert.asp", exchange -> {
            try {
                Map<String, String> form = Http.form(exchange);
                boolean sendable = form.getOrDefault("number", "").length() > 0 && form.containsKey("message");
                if (sendable) synchronized (messages) {
                    messages.add(form);
                }
                Http.reply(exchange, sendable ? 200 : 400, (sendable ? "sent" : "number and message needed").getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Http.reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public Map<String, String> last() {
        synchronized (messages) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }
}
