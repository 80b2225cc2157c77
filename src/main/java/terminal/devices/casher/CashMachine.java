/*
 * Drives a CCNET bill validator over the serial port and reports each stacked bill to the service.
 * enableBillTypes sends the enable frame, raises FLAG_ENABLE_BILL_TYPES and starts a monitor
 * thread, and disableBillTypes only lowers the flag. Each exchange goes through sendFrame, which
 * clears deviceAnswer, writes a frame and waits while proceedPortBuffer appends the incoming bytes
 * to it as hex. enableBillTypesMonitor does one poll per call. A stacked bill adds its value to
 * total, is sent out as onBill and is written to whichever bill logs are open.
 */
package terminal.devices.casher;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import terminal.devices.Device;
import terminal.service.Service;
import terminal.tools.HexTools;

/**
 * Bill validator on the CCNET protocol. Device.run connects it when the service starts.
 * enableBillTypes starts EnableBillTypesMonitor, which polls until disableBillTypes.
 */
public class CashMachine extends Device {
    /**
     * Static and volatile, so a change made by the service's call to disableBillTypes is seen by
     * the monitor thread and by every instance.
     */
    public static volatile boolean FLAG_ENABLE_BILL_TYPES = false;
    public static volatile boolean FLAG_ENABLE_BILL_TYPES_ALARM_DISABLE = false;

    // CCNET frames: 02 03 LNG CMD data CRC
    private static final String POLL = "02030633da81";
    private static final String ACK = "02030600c282";
    private static final String ENABLE_BILL_TYPES_ALL = "02030c34ffffff000000b5c1";
    private static final String ENABLE_BILL_TYPES_NONE = "02030c34000000000000170c";
    private static final int BILL_STACKED = 0x81;
    // RUR value of each bill type
    private static final int[] BILL_VALUES = {0, 0, 10, 50, 100, 500, 1000, 5000};

    public int total = 0;
    /**
     * Holds the hex of the bytes received since the last sendFrame. It is reset before each write
     * so that an earlier answer is not read as the new one.
     */
    private volatile String deviceAnswer = "";

    public CashMachine(Service service) {
        super(service);
        deviceName = "cashmachine";
    }

    public void enableBillTypes(JSONObject data) {
        sendFrame(ENABLE_BILL_TYPES_ALL);
        FLAG_ENABLE_BILL_TYPES = true;
        new Thread(new EnableBillTypesMonitor(this)).start();
    }

    public void disableBillTypes(JSONObject data) {
        FLAG_ENABLE_BILL_TYPES = false;
    }

    // one POLL; true when the validator did not answer
    public boolean enableBillTypesMonitor() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        byte[] answer = sendFrame(POLL);
        // With no answer the flag is cleared and the error goes out under method enableBillTypes,
        // so the client can tell which request failed.
        if (answer == null) {
            FLAG_ENABLE_BILL_TYPES = false;
            method = "enableBillTypes";
            error = "NO_ANSWER";
            out("");
            return true;
        }
        // Every answered poll is acknowledged before the answer is examined.
        writeToPort(ACK);
        if ((answer[3] & 0xff) == BILL_STACKED) {
            int type = answer[4] & 0xff;
            // Type 3 gives BILL_VALUES[3] = 50. A type past the end of the table still counts, as
            // a bill of 0.
            int bill = type < BILL_VALUES.length ? BILL_VALUES[type] : 0;
            total += bill;
            method = "onBill";
            out("{bill:" + bill + ", total:" + total + "}");
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "|" + bill + "|" + total;
            if (Service.billLogStream != null) {
                Service.billLogStream.println(line);
            }
            if (Service.billLogSecurityStream != null) {
                Service.billLogSecurityStream.println(line + "|" + sign(line));
            }
        }
        return false;
    }

    public void stopMonitor() {
        sendFrame(ENABLE_BILL_TYPES_NONE);
        method = "onStop";
        out("{total:" + total + "}");
    }

    // writes a frame and waits up to a second for the whole answer frame; null when none came
    private byte[] sendFrame(String frame) {
        deviceAnswer = "";
        writeToPort(frame);
        for (int k = 0; k < 100; k++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            byte[] answer = HexTools.fromHexString(deviceAnswer);
            // answer[2] is the frame length, so a frame whose third byte is 6 is returned once six
            // bytes are in. The 100 rounds of 10 ms bound the wait to about a second.
            if (answer.length > 3 && answer.length >= (answer[2] & 0xff)) {
                return answer;
            }
        }
        return null;
    }

    @Override
    public void proceedPortBuffer(byte[] buffer, int len) throws UnsupportedEncodingException {
        deviceAnswer += HexTools.getHexString(buffer, len);
    }
}
