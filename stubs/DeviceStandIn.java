// Stand-in for the kiosk's serial devices, for machines that have none: not the real devices.
// It sits on the far end of a socat pty pair and answers the service as the device would, each
// reply computed from the request it read (layouts in DESIGN.md, "Serial ports here").
// Run: java stubs/DeviceStandIn.java MODE PTY [ARGS]
//   card TRACK        F2 card reader (CardReader, CardReader_ict3k5) holding a card with TRACK
//   lcdm2000          LCDM2000 dispenser
//   lcdm4000          four-cassette dispenser (Dispenser_LCDM4000, Dispenser_VCDM400, CDM6240S)
//   ccnet TYPE...     CCNET bill validator, inserting bills of these types once enabled
//   line              barcode reader or keyboard: sends what it reads on standard input
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

public class DeviceStandIn {
    static DataInputStream in;
    static OutputStream out;

    public static void main(String[] args) throws IOException {
        in = new DataInputStream(new FileInputStream(args[1]));
        out = new FileOutputStream(args[1]);
        System.out.println("ready");
        switch (args[0]) {
            case "card": card(args[2]); break;
            case "lcdm2000": dispenser(0x50); break;
            case "lcdm4000": dispenser(0x30); break;
            case "ccnet": ccnet(args); break;
            case "line":
                byte[] b = new byte[256];
                for (int n; (n = System.in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                    out.flush();
                }
                break;
            default: throw new IllegalArgumentException("unknown mode " + args[0]);
        }
    }

    // request F2 LLLL body CRC; reply 06 F2 LLLL 'P' s1 s2 s3 s4 data CRC, a card held
    static void card(String track) throws IOException {
        for (int b; (b = in.read()) >= 0; ) {
            if (b != 0xF2) continue; // the reader's ACKs
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            in.readUnsignedShort();
            String command = new String(body, 0, 3, "ISO-8859-1");
            boolean readTrack1 = command.equals("C21") || command.equals("C69");
            byte[] data = ("P0011" + (readTrack1 ? track : "")).getBytes("ISO-8859-1");
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0xF2);
            frame.write(data.length >> 8);
            frame.write(data.length);
            frame.write(data);
            int crc = crc1021(frame.toByteArray());
            frame.write(crc >> 8);
            frame.write(crc);
            send(0x06, frame.toByteArray());
        }
    }

    static int crc1021(byte[] b) {
        int crc = 0;
        for (byte c : b) {
            crc ^= (c & 0xff) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xffff;
    }

    // request 04 ID 02 cmd args 03 bcc; reply 06, then 01 ID 02 cmd fields 03 bcc
    static void dispenser(int id) throws IOException {
        for (int b; (b = in.read()) >= 0; ) {
            if (b != 0x04) continue;
            in.read();
            in.read();
            int cmd = in.read();
            ByteArrayOutputStream args = new ByteArrayOutputStream();
            for (int a; (a = in.read()) != 0x03; ) args.write(a);
            in.read();
            byte[] a = args.toByteArray();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(new byte[]{0x01, (byte) id, 0x02, (byte) cmd});
            if (cmd == 0x45 || cmd == 0x55) { // one cassette: asked, dispensed, error, status, rejected
                reply.write(new byte[]{a[0], a[1], a[0], a[1], '0', '0', '0', '0'});
            } else if (cmd == 0x56) { // two cassettes
                reply.write(new byte[]{a[0], a[1], a[0], a[1], a[2], a[3], a[2], a[3], '0', '0', '0', '0', '0', '0', '0'});
            } else if (cmd == 0x52) { // four cassettes: error, then asked, dispensed, rejected of each
                reply.write(0x20);
                for (int i = 0; i < 4; i++) reply.write(new byte[]{a[i], a[i], 0x20});
            } else { // init
                reply.write(id == 0x50 ? '0' : 0x20);
            }
            reply.write(0x03);
            int bcc = 0;
            for (byte r : reply.toByteArray()) bcc ^= r;
            reply.write(bcc);
            send(0x06, reply.toByteArray());
        }
    }

    // frames 02 03 LNG CMD data CRC; POLL is answered from the bills still to insert
    static void ccnet(String[] args) throws IOException {
        Deque<byte[]> states = new ArrayDeque<>();
        for (int i = 2; i < args.length; i++) {
            states.add(new byte[]{0x15});
            states.add(new byte[]{0x17});
            states.add(new byte[]{(byte) 0x81, (byte) Integer.parseInt(args[i])});
        }
        boolean enabled = false;
        for (int b; (b = in.read()) >= 0; ) {
            if (b != 0x02) continue;
            in.read();
            byte[] rest = new byte[in.read() - 3];
            in.readFully(rest);
            int cmd = rest[0] & 0xff;
            if (cmd == 0x00) continue; // ACK
            byte[] data = {0x00};
            if (cmd == 0x34) enabled = rest[1] != 0 || rest[2] != 0 || rest[3] != 0;
            if (cmd == 0x33) data = !enabled ? new byte[]{0x19} : states.isEmpty() ? new byte[]{0x14} : states.poll();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(new byte[]{0x02, 0x03, (byte) (data.length + 5)});
            frame.write(data);
            int crc = 0;
            for (byte f : frame.toByteArray()) {
                crc ^= f & 0xff;
                for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
            frame.write(crc);
            frame.write(crc >> 8);
            send(-1, frame.toByteArray());
        }
    }

    // the ACK, when there is one, goes in the same write as the frame
    static void send(int ack, byte[] frame) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        if (ack >= 0) all.write(ack);
        all.write(frame);
        out.write(all.toByteArray());
        out.flush();
    }
}
