/*
 * Stand-in for the image upload server at the profile's SERVERADDRESS:PORT. Each connection sends
 * a 1000-byte header ("<vms>" then name=value pairs joined by "&", padded with spaces), the file,
 * and "</vms>"; the file is stored under the name the header's PATH gives and "ok" is answered.
 */
package stubs;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageServer {
    private static final byte[] End = "</vms>".getBytes(StandardCharsets.US_ASCII);
    private final File folder;
    private ServerSocket server;
    /** The header fields of each file stored, in order. */
    public final List<Map<String, String>> received = new ArrayList<>();

    public ImageServer(File folder) {
        this.folder = folder;
    }

    public int start() throws Exception {
        folder.mkdirs();
        server = new ServerSocket(0);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    receive(socket);
                } catch (Exception e) {
                    if (!server.isClosed()) e.printStackTrace();
                }
            }
        }, "ImageServer");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void stop() throws Exception {
        server.close();
    }

    public File folder() {
        return folder;
    }

    private void receive(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        String header = new String(in.readNBytes(1000), StandardCharsets.UTF_8).trim();
        if (!header.startsWith("<vms>")) return;
        Map<String, String> fields = new HashMap<>();
        for (String pair : header.substring(5).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) fields.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        byte[] file = new byte[8192];
        int size = 0, read;
        while (!endsWithEnd(file, size) && (read = in.read(file, size, file.length - size)) > 0) {
            size += read;
            if (size == file.length) file = Arrays.copyOf(file, size * 2);
        }
        if (!endsWithEnd(file, size) || !fields.containsKey("PATH")) return;
        Files.write(new File(folder, new File(fields.get("PATH")).getName()).toPath(), Arrays.copyOf(file, size - End.length));
        synchronized (received) {
            received.add(fields);
        }
        socket.getOutputStream().write("ok".getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();
    }

    private static boolean endsWithEnd(byte[] file, int size) {
        return size >= End.length && Arrays.equals(file, size - End.length, size, End, 0, End.length);
    }
}
