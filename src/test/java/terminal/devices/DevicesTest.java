package terminal.devices;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import terminal.ServiceProcess;

/** The serial devices through the running service, the stand-in on the far end of each pty. */
public class DevicesTest {
    static final String TRACK = "%B4000001234567899^TEST/CARD^2512?";

    static ServiceProcess withStandIn(String devices, String name, String... standIn) throws Exception {
        ServiceProcess s = new ServiceProcess(devices);
        String[] args = new String[standIn.length + 1];
        args[0] = standIn[0];
        args[1] = s.port(name);
        System.arraycopy(standIn, 1, args, 2, standIn.length - 1);
        s.standIn(args);
        return s.start();
    }

    /**
     * The device must answer init with onInit carrying Connected, the given details and an empty
     * error. The ping that follows must then report status 1.
     */
    static void init(ServiceProcess s, String device, String details) throws Exception {
        s.send("{device:\"" + device + "\", method:\"init\", data:{}}");
        s.await("device:\"" + device + "\", method:\"onInit\",data:\"Connected", details, "error:\"\"");
        s.send("{device:\"" + device + "\", method:\"ping\", data:{}}");
        s.await("device:\"" + device + "\", method:\"ping\",data:\"{status:1}\"");
    }

    @Test
    public void cardReaderReadsTheTrackOnIntakeAndWithdraw() throws Exception {
        try (ServiceProcess s = withStandIn("CardReader", "cardreader", "card", TRACK)) {
            init(s, "cardreader", "");
            s.send("{device:\"cardreader\", method:\"executeCommand\", data:{command:\"readCardIntake\"}}");
            // a withdraw asked while the intake runs leaves the intake as it is
            s.send("{device:\"cardreader\", method:\"executeCommand\", data:{command:\"readCardWithdraw\"}}");
            s.await("method:\"getAnswer\",data:\"intake^" + TRACK + "\"");
            // Sent again after the intake has answered, the withdraw now runs and reads the same
            // track.
            s.send("{device:\"cardreader\", method:\"executeCommand\", data:{command:\"readCardWithdraw\"}}");
            s.await("method:\"getAnswer\",data:\"withdraw^" + TRACK + "\"");
        }
    }

    @Test
    public void cardReaderIct3k5ReadsTheTrackOnIntake() throws Exception {
        try (ServiceProcess s = withStandIn("CardReader_ict3k5", "cardreader", "card", TRACK)) {
            init(s, "cardreader", "");
            s.send("{device:\"cardreader\", method:\"executeCommand\", data:{command:\"readCardIntake\"}}");
            s.await("method:\"getAnswer\",data:\"intake^" + TRACK + "\"");
        }
    }

    @Test
    public void lcdm2000DispensesFromOneAndTwoCassettes() throws Exception {
        try (ServiceProcess s = withStandIn("Dispenser_LCDM2000", "dispenser", "lcdm2000")) {
            init(s, "dispenser", "Init: ok");
            s.send("{device:\"dispenser\", method:\"dispense\", data:{cassete_2:7}}");
            // The answer data is itself a JSON string, so its inner quotes arrive escaped.
            s.await("data:{cassete_2:{dispense:\\\"7\\\", reject:\\\"0\\\", error:\\\"\\\"}}");
            s.send("{device:\"dispenser\", method:\"dispense\", data:{cassete_1:3, cassete_2:12}}");
            s.await("cassete_1:{dispense:\\\"3\\\", reject:\\\"0\\\", error:\\\"\\\"},cassete_2:{dispense:\\\"12\\\"");
        }
    }

    @Test
    public void fourCassetteDispensersDispenseFromOneAndSeveralCassettes() throws Exception {
        for (String model : new String[]{"Dispenser_LCDM4000", "Dispenser_VCDM400", "CDM6240S"}) {
            try (ServiceProcess s = withStandIn(model, "dispenser", "lcdm4000")) {
                init(s, "dispenser", "Init: ok");
                s.send("{device:\"dispenser\", method:\"dispense\", data:{cassete_3:5}}");
                // Cassettes not named in the request still appear in the answer, with a dispense
                // of 0.
                s.await("cassete_1:{dispense:\\\"0\\\"", "cassete_3:{dispense:\\\"5\\\", reject:\\\"0\\\", error:\\\"\\\"}");
                s.send("{device:\"dispenser\", method:\"dispense\", data:{cassete_1:1, cassete_2:2, cassete_4:4}}");
                s.await("cassete_1:{dispense:\\\"1\\\"", "cassete_2:{dispense:\\\"2\\\"", "cassete_3:{dispense:\\\"0\\\"",
                        "cassete_4:{dispense:\\\"4\\\", reject:\\\"0\\\", error:\\\"\\\"}");
            }
        }
    }

    @Test
    public void barcodeReaderSendsEachScanAfterInit() throws Exception {
        try (ServiceProcess s = new ServiceProcess("BarCodeReader")) {
            Process scanner = s.standIn("line", s.port("barcode"));
            s.start();
            init(s, "barcode", "");
            OutputStream scan = scanner.getOutputStream();
            scan.write("4600000000012\r".getBytes());
            scan.flush();
            // The carriage return that ends the scan is kept inside the reported barcode.
            s.await("method:\"setBarcode\",data:\"{barcode:\\\"4600000000012\r\\\"}\"");
        }
    }

    @Test
    public void keyboardSendsItsInput() throws Exception {
        try (ServiceProcess s = new ServiceProcess("KeyboardReader")) {
            Process keys = s.standIn("line", s.port("keyboard"));
            s.start();
            // start returns once the WebSocket is up, not once the keyboard port is being read, so
            // the test waits before typing.
            Thread.sleep(1000);
            keys.getOutputStream().write("15".getBytes());
            keys.getOutputStream().flush();
            s.await("device:\"keyboard\"", "data:\"{keyboard:\\\"15\\\"}\"");
        }
    }

    @Test
    public void barCodeReaderTestEchoesInputAndPrintsTheLineAtCr() throws Exception {
        // No devices are listed, because the test runs the reader's main directly.
        try (ServiceProcess s = new ServiceProcess("")) {
            Process p = s.java("terminal.devices.barcodereader.BarCodeReaderTest");
            p.getOutputStream().write("ab\r".getBytes());
            // Closing stdin ends the input after the carriage return.
            p.getOutputStream().close();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String all = out.readLine() + "|" + out.readLine() + "|" + out.readLine();
            // Each typed character is echoed on its own line, then the whole line is printed once
            // the carriage return arrives.
            assertTrue(all, all.equals("a|b|ab"));
        }
    }

    @Test
    public void cardReaderMainsReadACard() throws Exception {
        for (String main : new String[]{"terminal.devices.cardreader.CardReader", "terminal.devices.cardreader_ict3k5.CardReader_ict3k5"}) {
            try (ServiceProcess s = new ServiceProcess("")) {
                s.standIn("card", s.port("cardreader"), TRACK);
                s.java(main);
                // The mains write to the dated sysout.log in the working folder. The test polls
                // that file for up to ten seconds for the track followed by a closing quote.
                File log = new File(s.dir, "logs/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/sysout.log");
                boolean read = false;
                for (int i = 0; i < 100 && !read; i++) {
                    Thread.sleep(100);
                    read = log.exists() && Files.readString(log.toPath()).contains("^" + TRACK + "\"");
                }
                assertTrue(main, read);
            }
        }
    }
}
