package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the quickshifter module, a device that can't be had here: a UDP peer on port 10006
 * of a loopback address that does the module's part of the app's exchange. It holds a settings
 * image, answers the app's requests from it, stores what the app writes and keeps the PIN
 * access state. The engine's and the sensor's live values are fields that a caller sets.
 * After 0x19 0x57 it runs its boot loader, which stores a new firmware block by block.
 * Start it only after the app has bound its own socket on port 10006.
 */
public class ModuleStandIn implements Runnable {
    public static final int PORT = 10006;

    /** The settings image as the app's V.dataArray lays it out: bytes 1..97, 97 the checksum. */
    public final byte[] image = new byte[98];
    /** Three-digit firmware version reported by 0x12. */
    public volatile int version = 119;
    /** The 14 address characters reported after "92:" by 0x12. */
    public volatile String address = "20:4A:7C:11:09";
    /** Engine speed in RPM; 0 while the engine stands. */
    public volatile int engineRpm;
    /** Sensor zero level and sensor value, as the 0x22 frame carries them. */
    public volatile int sensorZero = 150;
    public volatile int sensorValue;
    /** Shifting bits of the 0x22 frame. */
    public volatile int shifting;
    public volatile boolean customFirmware;
    /** Test cut-offs done (0x44) and the WiFi name suffix last set (0x58). */
    public volatile int testCutOffs;
    public volatile String suffix = "";
    /** The version reported after a firmware upgrade. */
    public volatile int upgradeVersion = 119;
    /** A type 2 module's boot loader asks with ")" 216 and ")" 219 instead of ")X" and ")[". */
    public volatile boolean type2;
    /** The firmware the boot loader stored: 64 bytes for each block address from 0x20 to 0xFC. */
    public final byte[] firmware = new byte[221 * 64];
    /** Set, the module stops answering, as one that loses power. */
    public volatile boolean silent;

    private final String host;
    private volatile boolean unlocked;
    /** The block address the boot loader asks for; 0 while the firmware runs. */
    private volatile int asked;
    private volatile boolean blockCame;
    private DatagramSocket socket;
    private Thread thread;

    public ModuleStandIn(String host) {
        this.host = host;
        // A factory-new module: the app's default image, date code unset (0xFE), no PIN (0xFF).
        byte[] defaults = {0x40, (byte) 0x82, 0x03, 0x0F, 0x00, (byte) 0x91, 0x27, 0x10, 0x07, (byte) 0xD0,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        System.arraycopy(defaults, 0, image, 1, defaults.length);
        byte[] kills = {0x55, 0x55, 0x55, 0x50, 0x50, 0x50, 0x4B, 0x4B, 0x4B, 0x41};
        for (int i = 25; i < 35; i++) image[i] = 0x55;
        for (int row = 0; row < 4; row++) System.arraycopy(kills, 0, image, 35 + row * 10, 10);
        for (int i = 75; i <= 80; i++) image[i] = (byte) 0xFE;
    }

    public void start() throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, PORT));
        socket.setSoTimeout(100);
        thread = new Thread(this, "module stand-in");
        thread.start();
    }

    public void stop() throws InterruptedException {
        thread.interrupt();
        thread.join();
        socket.close();
    }

    public boolean hasPin() {
        for (int i = 11; i <= 14; i++) if ((image[i] & 0xFF) != 0xFF) return true;
        return false;
    }

    /** 1 with no PIN, 0 locked, 2 unlocked. */
    public int access() {
        return !hasPin() ? 1 : unlocked ? 2 : 0;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        SocketAddress peer = null;
        while (!Thread.currentThread().isInterrupted()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                byte[] reply;
                try {
                    socket.receive(packet);
                    peer = packet.getSocketAddress();
                    reply = answer(buffer, packet.getLength());
                } catch (SocketTimeoutException e) {
                    // The boot loader asks again every 100 ms while no block comes: the app sends a
                    // block only after a datagram has come, so a lost one would stop the upgrade.
                    reply = asked != 0 ? loader(blockCame, asked) : null;
                }
                if (reply != null && !silent) send(reply, peer);
            } catch (IOException e) {
                return;
            }
        }
    }

    private void send(byte[] reply, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(reply, reply.length, to));
    }

    private byte[] answer(byte[] in, int length) {
        if (asked != 0) return load(in, length);
        if (length == 2 && in[0] == 0x19 && in[1] == 0x57) {
            asked = 0x20;
            blockCame = false;
            return loader(false, asked);
        }
        if (length < 2 || in[0] != 0x23) return null;
        switch (in[1] & 0xFF) {
            case 0x11: {
                byte[] frame = frame(0x11, 105);
                System.arraycopy(image, 1, frame, 7, 96);
                frame[103] = (byte) access();
                return sealed(frame);
            }
            case 0x22: {
                byte[] frame = frame(0x22, 12);
                int period = engineRpm == 0 ? 0xFFFF : 30000000 / engineRpm;
                frame[2] = (byte) (period >> 8);
                frame[3] = (byte) period;
                frame[4] = (byte) sensorZero;
                frame[5] = (byte) sensorValue;
                frame[6] = (byte) shifting;
                frame[7] = (byte) access();
                frame[9] = 1;
                frame[10] = (byte) (customFirmware ? 138 : 0);
                return sealed(frame);
            }
            case 0x12: {
                byte[] frame = frame(0x12, 24);
                String v = String.valueOf(version);
                byte[] text = ("V" + v.charAt(0) + "." + v.substring(1)).getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(text, 0, frame, 2, 5);
                System.arraycopy(address.getBytes(StandardCharsets.US_ASCII), 0, frame, 9, 14);
                return sealed(frame);
            }
            case 0x33:
                if (length != 99 || (in[98] & 0xFF) != sum(in, length) || access() == 0) return reply('4');
                System.arraycopy(in, 2, image, 1, 97);
                unlocked = true;
                return reply('3');
            case 0x32:
                if (length >= 6 && hasPin()) {
                    boolean same = true;
                    for (int i = 0; i < 4; i++) same &= in[2 + i] == image[11 + i];
                    if (same) unlocked = true;
                }
                return reply('2');
            case 0x88:
                unlocked = false;
                return null;
            case 0x44:
                testCutOffs++;
                return reply('D');
            case 0x58:
                suffix = new String(in, 3, Math.min(in[2] & 0xFF, length - 3), StandardCharsets.US_ASCII);
                return reply('X');
            default:
                return null;
        }
    }

    /** The boot loader: stores a 66-byte block (address, 64 bytes, low 8 bits of the sum of the
     * first 65) and asks for the next address, or for the same one again when the sum is wrong.
     * An address above 0xFC ends the upgrade, and the new firmware runs. */
    private byte[] load(byte[] in, int length) {
        if (length != 66) return null;
        blockCame = true;
        int sum = 0;
        for (int i = 0; i < 65; i++) sum += in[i];
        if ((sum & 0xFF) == (in[65] & 0xFF)) {
            System.arraycopy(in, 1, firmware, ((in[0] & 0xFF) - 0x20) * 64, 64);
            asked = (in[0] & 0xFF) + 1;
        }
        byte[] reply = loader(true, asked);
        if (asked > 0xFC) {
            version = upgradeVersion;
            asked = 0;
        }
        return reply;
    }

    /** A boot loader request for a block: ")X" for the first, ")[" after a block (type 1). */
    private byte[] loader(boolean afterBlock, int address) {
        int kind = type2 ? (afterBlock ? 219 : 216) : (afterBlock ? '[' : 'X');
        return new byte[]{')', (byte) kind, (byte) address};
    }

    private static byte[] frame(int kind, int length) {
        byte[] frame = new byte[length];
        frame[0] = '#';
        frame[1] = (byte) kind;
        return frame;
    }

    private static byte[] reply(char kind) {
        return new byte[]{'#', (byte) kind};
    }

    /** The app's frame check: low 8 bits of the sum of bytes 2 to length-2. */
    private static int sum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 2; i < length - 1; i++) sum += frame[i];
        return sum & 0xFF;
    }

    private static byte[] sealed(byte[] frame) {
        frame[frame.length - 1] = (byte) sum(frame, frame.length);
        return frame;
    }
}
