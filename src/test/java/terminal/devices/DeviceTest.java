package terminal.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.InOrder;

import terminal.service.Service;

/** Device's reading of the port: the bytes of a serial event and readToPort's reply. */
public class DeviceTest {
    String received;
    final Deque<byte[]> left = new ArrayDeque<>();

    @BeforeClass
    public static void log() {
        Service.logStream = System.out;
    }

    // the port input gives these chunks, one a read
    void feed(String... chunks) throws Exception {
        for (String c : chunks) left.add(c.getBytes("ISO-8859-1"));
    }

    Device device() throws Exception {
        Device d = new Device(null) {
            public void proceedPortBuffer(byte[] buffer, int len) {
                received = new String(buffer, 0, len);
            }
        };
        java.lang.reflect.Field in = Device.class.getDeclaredField("portInputStream");
        in.setAccessible(true);
        in.set(d, new InputStream() {
            public int available() {
                return left.isEmpty() ? 0 : left.peek().length;
            }

            public int read() {
                return -1;
            }

            public int read(byte[] b, int off, int len) {
                byte[] c = left.poll();
                System.arraycopy(c, 0, b, off, c.length);
                return c.length;
            }
        });
        d.commPort = mock(SerialPort.class);
        return d;
    }

    @Test
    public void dataEventKeepsEveryReadOfTheEvent() throws Exception {
        Device d = device();
        feed("4600", "0001\r");
        d.serialEvent(new SerialPortEvent((SerialPort) d.commPort, SerialPortEvent.DATA_AVAILABLE, false, true));
        assertEquals("46000001\r", received);
    }

    @Test
    public void readToPortAnswersEachReplyAloneWithoutTheListener() throws Exception {
        Device d = device();
        feed("\u0010", "\u0007\u0000\u0020\u0049\u00e0");
        assertTrue(d.readToPort());
        InOrder events = inOrder(d.commPort);
        events.verify((SerialPort) d.commPort).notifyOnDataAvailable(false);
        events.verify((SerialPort) d.commPort).notifyOnDataAvailable(true);
        feed("\u0010", "\u0000\u0000\u0000\u0000\u0000");
        assertFalse(d.readToPort());
    }
}
