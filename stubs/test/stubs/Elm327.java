/*
 * Stand-in for an ELM327-style OBD-II adapter, a device no machine here has. It serves any pair of
 * byte streams (a TCP socket, Robolectric's Bluetooth socket, GATT characteristics, a USB
 * connection): commands end with '\r', spaces and case are ignored, and each reply is followed by
 * "\r\r>". Mode 01 data come from a simulated engine that warms up and revs as it is asked.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Elm327 {
    public static final String IDENTITY = "ELM327 v1.5";
    /** Time the adapter takes to switch to a new baud rate before it names itself again. */
    static final long BAUD_SWITCH_MILLIS = 50;

    private int requests;

    /** Answers the commands read from in on out, until in ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder command = new StringBuilder();
        for (int b = in.read(); b >= 0; b = in.read()) {
            if (b != '\r') {
                command.append((char) b);
                continue;
            }
            String normalized = command.toString().replace(" ", "").toUpperCase(Locale.ROOT);
            command.setLength(0);
            if (normalized.equals("ATBRD45")) {
                send(out, "OK\r");
                // A real ELM327 then waits for a carriage return at the new rate and reverts
                // without one; here nothing is awaited.
                try {
                    Thread.sleep(BAUD_SWITCH_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                send(out, IDENTITY + "\r\r>");
            } else {
                // Commands are never echoed, unlike a real ELM327, which echoes each command until
                // ATE0.
                send(out, reply(normalized) + "\r\r>");
            }
        }
    }

    public Thread serveInBackground(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                serve(in, out);
            } catch (IOException ignored) {
                // the link was closed
            }
        }, "elm327");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** The reply to one command, spaces removed and in upper case, without the prompt. */
    public synchronized String reply(String command) {
        switch (command) {
            case "ATZ":
            case "ATI":
                return IDENTITY;
            case "ATDP":
                return "AUTO, ISO 15765-4 (CAN 11/500)";
            case "ATDPN":
                return "A6";
            case "ATPPS":
                return "00:FF F  01:FF F  02:FF F  03:32 F  0C:68 F  0D:0D F";
            default:
                if (command.startsWith("ATBRD")) {
                    return "?";
                }
                if (command.startsWith("AT")) {
                    return "OK";
                }
                if (command.matches("01[0-9A-F]{2}")) {
                    return modeOne(command.substring(2));
                }
                return "?";
        }
    }

    private String modeOne(String pid) {
        requests++;
        int coolant = Math.min(90, 20 + 5 * requests);      // warms up to 90 C
        int rpm = 800 + 150 * (requests % 8);                // idles and revs
        int speed = (rpm - 800) / 30;
        int[] data;
        switch (pid) {
            case "00":
                data = new int[]{0x08, 0x18, 0x00, 0x00}; // PIDs 05, 0C and 0D
                break;
            case "05":
                data = new int[]{coolant + 40};
                break;
            case "0C":
                data = new int[]{(rpm * 4) >> 8, (rpm * 4) & 0xFF};
                break;
            case "0D":
                data = new int[]{speed};
                break;
            default:
                return "NO DATA";
        }
        StringBuilder reply = new StringBuilder("41 ").append(pid);
        for (int b : data) {
            reply.append(String.format(Locale.ROOT, " %02X", b));
        }
        return reply.toString();
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
