package terminal.devices.dispenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import terminal.service.Service;

/** The dispensers' request frames and the error codes of their replies. */
public class DispenserTest {
    static String written;

    @BeforeClass
    public static void log() {
        Service.logStream = System.out;
    }

    // a reply that only ends the transaction
    static void answer(terminal.devices.Device d, String command) {
        if (command.equals("06")) return;
        written = command;
        new Thread(() -> {
            try {
                Thread.sleep(100);
                d.proceedPortBuffer(new byte[]{0x06, 0x03}, 2);
            } catch (Exception e) {
            }
        }).start();
    }

    @Test
    public void lcdm2000FramesCountsAsAsciiDigitsWithBcc() throws Exception {
        Dispenser_LCDM2000 d = new Dispenser_LCDM2000(null) {
            public boolean writeToPort(String command) {
                answer(this, command);
                return true;
            }
        };
        assertTrue(d.executeCommand(new JSONObject("{cassete_1:12}")));
        assertEquals("0450024531320313", written);
        d.executeCommand(new JSONObject("{cassete_1:3, cassete_2:40}"));
        assertEquals("04500256303334300304", written);
        d.executeCommand(new JSONObject("{initDispenser:1}"));
        assertEquals("0450024403", written.substring(0, 10));
    }

    @Test
    public void lcdm2000ReportsRejectsAndErrorCodes() {
        Dispenser_LCDM2000 d = new Dispenser_LCDM2000(null);
        assertEquals("cassete_2:{dispense:\"5\", reject:\"2\", error:\"DISPENSE_UPPER_BILL_END\"}",
                d.getDispenseAnswer("\u0001P\u0002U05058002\u0003".getBytes()));
        assertEquals("cassete_2:{dispense:\"3\", reject:\"0\", error:\"\"}",
                d.getDispenseAnswer("\u0001P\u0002U05030000\u0003".getBytes()));
        assertEquals("cassete_1:{dispense:\"1\", reject:\"0\", error:\"DISPENSE_ERROR_3a\"}",
                d.getDispenseAnswer("\u0001P\u0002E0101:000\u0003".getBytes()));
        assertEquals("cassete_1:{dispense:\"3\", reject:\"1\", error:\"DISPENSE_LOWER_BILL_END\"},cassete_2:{dispense:\"4\", reject:\"2\", error:\"DISPENSE_LOWER_BILL_END\"}",
                d.getDispenseAnswer("\u0001P\u0002V03030404@000102\u0003".getBytes()));
    }

    @Test
    public void fourCassetteFramesCountsPlus0x20WithBcc() throws Exception {
        Dispenser_LCDM4000 d = new Dispenser_LCDM4000(null) {
            public boolean writeToPort(String command) {
                answer(this, command);
                return true;
            }
        };
        assertTrue(d.executeCommand(new JSONObject("{cassete_1:1, cassete_4:3}")));
        assertEquals("04300252212020232020200345", written);
        d.executeCommand(new JSONObject("{}"));
        assertEquals("0430025103", written.substring(0, 10));
    }

    @Test
    public void dispenseWithoutAReplyAnswersNoAnswer() throws Exception {
        String[] sent = new String[1];
        Dispenser_LCDM4000 d = new Dispenser_LCDM4000(null) {
            public boolean writeToPort(String command) {
                return true;
            }

            public void out(String answer) {
                sent[0] = method + "|" + error;
            }
        };
        d.dispense(new JSONObject().put("cassete_1", 1));
        assertEquals("dispense|NO_ANSWER", sent[0]);
    }

    @Test
    public void fourCassetteErrorCodes() {
        byte[] reply = {0x01, 0x30, 0x02, 0x52, 0x20 + 80, 0x22, 0x21, 0x21, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x20, 0x03};
        assertTrue(new Dispenser_VCDM400(null).getDispenseAnswer(reply)
                .startsWith("cassete_1:{dispense:\"1\", reject:\"1\", error:\"DISPENSE_1_BILL_END\"},cassete_2:{dispense:\"0\""));
        assertTrue(new Dispenser_LCDM4000(null).getDispenseAnswer(reply).contains("error:\"DISPENSE_ERROR_50\""));
        reply[4] = 0x20;
        assertTrue(new CDM6240S(null).getDispenseAnswer(reply).endsWith("cassete_4:{dispense:\"0\", reject:\"0\", error:\"\"}"));
    }
}
