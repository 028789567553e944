/*
 * Stand-in for the media server that takes the app's stream: not the real server, only enough of
 * it to take the packets and acknowledge them. Run it with
 *
 *   java stubs/servers/MediaServer.java --port 5555 --token HASH
 *
 * HASH is the token the app logs in with, the same password hash the control stand-in is started
 * with; give the control stand-in --media-server 127.0.0.1:5555 so that its login names this one.
 * It does the app's challenge handshake, reads the packets, acknowledges their sequence numbers
 * and prints each packet's format, flags, size and timestamp, with the JSON of records (formats 4
 * to 7). Lines typed at its console: hold (stop acknowledging), drop (close the connection; the
 * next one is acknowledged again).
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaServer {

    static final Map<String, String> options = new HashMap<>();
    static volatile Socket current;
    static volatile boolean hold;

    public static void main(String[] args) throws Exception {
        options.put("--port", "5555");
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i], args[i + 1]);
        if (!options.containsKey("--token"))
            throw new IllegalArgumentException("--token is required");
        ServerSocket server = new ServerSocket(Integer.parseInt(options.get("--port")));
        System.out.println("listening on " + server.getLocalPort());
        Thread console = new Thread(MediaServer::console);
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            current = socket;
            hold = false;
            new Thread(() -> serve(socket)).start();
        }
    }

    static void console() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().equals("hold")) {
                    hold = true;
                    System.out.println("holding acknowledgements");
                } else if (line.trim().equals("drop") && current != null) {
                    current.close();
                    System.out.println("dropped the connection");
                } else
                    System.out.println("unknown console command: " + line);
            }
        } catch (IOException e) {
            System.out.println("console: " + e);
        }
    }

    static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] bytes = new byte[8];
            new SecureRandom().nextBytes(bytes);
            String challenge = new java.math.BigInteger(1, bytes).toString(16);
            out.writeByte(challenge.length());
            out.write(challenge.getBytes(StandardCharsets.UTF_8));
            out.flush();
            byte[] user = new byte[in.readUnsignedByte()];
            in.readFully(user);
            byte[] deviceKey = new byte[32];
            in.readFully(deviceKey);
            byte[] hash = new byte[32];
            in.readFully(hash);
            String token = options.get("--token");
            if (!Arrays.equals(hash, sha256(challenge + "<auth-salt>" + token))) {
                System.out.println("authorization failed for " + new String(user, StandardCharsets.UTF_8));
                out.write(new byte[32]);
                return;
            }
            out.write(sha256(token + "<auth-salt>" + challenge));
            out.flush();
            System.out.println("authorized " + new String(user, StandardCharsets.UTF_8));
            while (true) {
                int length = in.readInt();
                int seq = in.readInt();
                long timestamp = in.readLong();
                int kind = in.readUnsignedByte();
                byte[] payload = new byte[length - 17];
                in.readFully(payload);
                StringBuilder line = new StringBuilder("packet seq " + seq + " format " + (kind & 0x0f)
                        + " flags 0x" + Integer.toHexString(kind & 0xf0) + " size " + length + " timestamp " + timestamp);
                int format = kind & 0x0f;
                if (format >= 4 && format <= 7) {
                    if ((kind & 0x10) != 0) {
                        DataInputStream record = new DataInputStream(new java.io.ByteArrayInputStream(payload));
                        byte[] params = new byte[record.readInt()];
                        record.readFully(params);
                        line.append(" ").append(new String(params, StandardCharsets.UTF_8)).append(" data ").append(record.readInt());
                    } else
                        line.append(" ").append(new String(payload, StandardCharsets.UTF_8));
                }
                System.out.println(line);
                if (!hold) {
                    out.writeInt(seq);
                    out.flush();
                    System.out.println("acknowledged " + seq);
                }
            }
        } catch (Exception e) {
            System.out.println("connection closed: " + e.getMessage());
        }
    }
}
