/*
 * Stand-in for the control server, which commands the devices: not the real server, only enough
 * of it for the app to log in, bind and take commands. Run it with
 *
 *   java stubs/servers/ControlServer.java --port 8080 --password-hash HASH
 *        [--role admin] [--media-server host:port] [--events '["Fire","Theft"]']
 *
 * HASH is the hash the app's login dialog sends: SHA-256 hex of "SALT_PLACEHOLDER" and the password.
 * It answers the app's WebSocket handshake and pings, sends token, checks the auth sign against
 * HASH (login with role, or without it when the sign is wrong) and answers get_bind with set_bind.
 * Lines typed at its console go to the last connected app:
 *   binded NUMBER | scan TEXT | message TEXT | get_params | set_params KEY VALUE |
 *   gcore true|false | disconnect
 * It prints every command it receives.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ControlServer {

    static final Map<String, String> options = new HashMap<>();
    static volatile Client current;
    static int requestId = 1;

    public static void main(String[] args) throws Exception {
        options.put("--port", "8080");
        options.put("--role", "user");
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i], args[i + 1]);
        if (!options.containsKey("--password-hash"))
            throw new IllegalArgumentException("--password-hash is required");
        ServerSocket server = new ServerSocket(Integer.parseInt(options.get("--port")));
        System.out.println("listening on " + server.getLocalPort());
        Thread console = new Thread(ControlServer::console);
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            Client client = new Client(socket);
            current = client;
            new Thread(client).start();
        }
    }

    static void console() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split(" ", 3);
                String rest = line.trim().contains(" ") ? line.trim().substring(words[0].length() + 1) : "";
                String json;
                switch (words[0]) {
                    case "binded": json = "{\"command\":\"binded\",\"number\":" + quote(rest) + "}"; break;
                    case "scan": json = "{\"command\":\"scan\",\"request\":" + (requestId++) + ",\"text\":" + quote(rest) + "}"; break;
                    case "message": json = "{\"command\":\"message\",\"request\":" + (requestId++) + ",\"text\":" + quote(rest) + "}"; break;
                    case "get_params": json = "{\"command\":\"get_params\",\"request\":" + (requestId++) + "}"; break;
                    case "set_params": json = "{\"command\":\"set_params\",\"request\":" + (requestId++) + ",\"settings\":{" + quote(words[1]) + ":" + value(words[2]) + "}}"; break;
                    case "gcore": json = "{\"command\":\"gcore\",\"state\":" + Boolean.parseBoolean(rest) + "}"; break;
                    case "disconnect": json = "{\"command\":\"disconnect\"}"; break;
                    default: System.out.println("unknown console command: " + line); continue;
                }
                Client client = current;
                if (client != null)
                    client.send(json);
                else
                    System.out.println("no app connected");
            }
        } catch (IOException e) {
            System.out.println("console: " + e);
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String value(String text) {
        return text.matches("-?\\d+|true|false") ? text : quote(text);
    }

    /**
     * The text value of a key in a flat JSON object, or null.
     */
    static String field(String json, String key) {
        int at = json.indexOf("\"" + key + "\"");
        if (at < 0)
            return null;
        int colon = json.indexOf(':', at) + 1;
        while (json.charAt(colon) == ' ')
            colon++;
        if (json.charAt(colon) != '"')
            return json.substring(colon).split("[,}]")[0].trim();
        StringBuilder value = new StringBuilder();
        for (int i = colon + 1; json.charAt(i) != '"'; i++)
            value.append(json.charAt(i) == '\\' ? json.charAt(++i) : json.charAt(i));
        return value.toString();
    }

    static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    static class Client implements Runnable {
        final Socket socket;
        OutputStream out;
        String random;

        Client(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                String line;
                while (!(line = readLine(in)).isEmpty())
                    if (line.startsWith("GET"))
                        System.out.println("connection: " + line);
                out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                byte[] bytes = new byte[8];
                new SecureRandom().nextBytes(bytes);
                random = new java.math.BigInteger(1, bytes).toString(16);
                send("{\"command\":\"token\",\"random\":\"" + random + "\"}");
                while (true) {
                    int head = in.readUnsignedShort();
                    int opcode = (head >> 8) & 0x0f;
                    long length = head & 0x7f;
                    if (length == 126)
                        length = in.readUnsignedShort();
                    else if (length == 127)
                        length = in.readLong();
                    byte[] mask = new byte[4];
                    if ((head & 0x80) != 0)
                        in.readFully(mask);
                    byte[] payload = new byte[(int) length];
                    in.readFully(payload);
                    for (int i = 0; i < payload.length; i++)
                        payload[i] ^= mask[i % 4];
                    if (opcode == 8)
                        break;
                    if (opcode == 9)
                        frame(0xA, payload);
                    else if (opcode == 1)
                        handle(new String(payload, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                System.out.println("connection closed: " + e.getMessage());
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        void handle(String json) throws Exception {
            String command = field(json, "command");
            System.out.println("received " + command + ": " + json);
            switch (command) {
                case "auth":
                    if (sha256(random + "SIGN_SALT_PLACEHOLDER" + options.get("--password-hash")).equals(field(json, "sign"))) {
                        StringBuilder login = new StringBuilder("{\"command\":\"login\",\"role\":" + quote(options.get("--role")) + ",\"binded\":false,\"settings\":{},\"buttons\":{}");
                        if (options.containsKey("--media-server"))
                            login.append(",\"media_server\":").append(quote(options.get("--media-server")));
                        if (options.containsKey("--events"))
                            login.append(",\"events\":").append(quote(options.get("--events")));
                        send(login.append('}').toString());
                    } else
                        send("{\"command\":\"login\",\"error\":\"Wrong user name or password\"}");
                    break;
                case "get_bind":
                    send("{\"command\":\"set_bind\",\"code\":\"" + (100000 + new SecureRandom().nextInt(900000)) + "\"}");
                    break;
            }
        }

        void send(String json) throws IOException {
            System.out.println("sent: " + json);
            frame(1, json.getBytes(StandardCharsets.UTF_8));
        }

        synchronized void frame(int opcode, byte[] payload) throws IOException {
            byte[] head = payload.length < 126 ? new byte[]{(byte) (0x80 | opcode), (byte) payload.length}
                    : new byte[]{(byte) (0x80 | opcode), 126, (byte) (payload.length >> 8), (byte) payload.length};
            out.write(head);
            out.write(payload);
            out.flush();
        }

        static String readLine(DataInputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\n')
                if (c != '\r')
                    line.append((char) c);
            if (c == -1)
                throw new IOException("closed during handshake");
            return line.toString();
        }
    }
}
