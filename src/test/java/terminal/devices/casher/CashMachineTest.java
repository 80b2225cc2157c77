package terminal.devices.casher;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import terminal.ServiceProcess;
import terminal.tools.HexTools;

/** The bill validator through the running service, the CCNET stand-in fed the bills. */
public class CashMachineTest {
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    static ServiceProcess cashMachine(String... bills) throws Exception {
        ServiceProcess s = new ServiceProcess("KeyboardReader,CashMachine");
        // The keyboard is in the device list too, so it also needs a pty and its port settings.
        s.port("keyboard");
        // The arguments are ccnet, the far end of the pty, then the bill types in order. Calling
        // start is left to the caller.
        String[] args = new String[bills.length + 2];
        args[0] = "ccnet";
        args[1] = s.port("cashmachine");
        System.arraycopy(bills, 0, args, 2, bills.length);
        s.standIn(args);
        return s;
    }

    static String lineOf(File log, String part) throws Exception {
        // Keeps the last matching line, or an empty string when no line matches.
        return Files.readAllLines(log.toPath()).stream().filter(l -> l.contains(part)).reduce((a, b) -> b).orElse("");
    }

    @Test
    public void acceptsBillsLogsThemAndStopsWithTheTotal() throws Exception {
        try (ServiceProcess s = cashMachine("3", "6").start()) {
            s.send("{device:\"cashmachine\", method:\"enableBillTypes\", data:{}, id:\"cash1\"}");
            // Types 3 and 6 are worth 50 and 1000, so the total goes to 50 and then to 1050.
            s.await("method:\"onBill\",data:\"{bill:50, total:50}\"");
            s.await("method:\"onBill\",data:\"{bill:1000, total:1050}\"");
            s.send("{device:\"cashmachine\", method:\"disableBillTypes\", data:{}}");
            s.await("method:\"onStop\",data:\"{total:1050}\"");

            String line = lineOf(new File(s.dir, "logs/" + TODAY + "/cashmachine.log"), "|1000|1050");
            assertTrue(line.startsWith(TODAY));
            // The security log holds the same line plus the MD5 hex of that line with a fixed
            // suffix appended.
            String signed = lineOf(new File("/opt/t/" + TODAY + "/cashmachine.log"), line);
            assertTrue(signed.equals(line + "|" + HexTools.md5Hex(line + "32Linux")));

            // After resetLog, a new enable and disable with no bills fed reports a total of 0, and
            // the ping then shows the validator's status as 1.
            s.send("{device:\"\", method:\"resetLog\", data:{}}");
            s.send("{device:\"cashmachine\", method:\"enableBillTypes\", data:{}}");
            Thread.sleep(500);
            s.send("{device:\"cashmachine\", method:\"disableBillTypes\", data:{}}");
            s.await("method:\"onStop\",data:\"{total:0}\"");
            s.send("{device:\"\", method:\"ping\", data:{}}");
            s.await("method:\"ping\"", "cashmachine:\\\"1\\\"");
        }
    }

    @Test
    public void billTypesTwoToSevenAreTheRoubleNotes() throws Exception {
        try (ServiceProcess s = cashMachine("2", "4", "5", "7").start()) {
            s.send("{device:\"cashmachine\", method:\"enableBillTypes\", data:{}}");
            s.await("{bill:10, total:10}");
            s.await("{bill:100, total:110}");
            s.await("{bill:500, total:610}");
            s.await("{bill:5000, total:5610}");
        }
    }

    @Test
    public void aValidatorThatStopsAnsweringEndsTheMonitorWithAnError() throws Exception {
        try (ServiceProcess s = new ServiceProcess("KeyboardReader,CashMachine")) {
            s.port("keyboard");
            Process validator = s.standIn("ccnet", s.port("cashmachine"));
            s.start();
            s.send("{device:\"cashmachine\", method:\"enableBillTypes\", data:{}}");
            Thread.sleep(500);
            s.start("kill", "-STOP", String.valueOf(validator.pid())).waitFor();
            s.await("device:\"cashmachine\", method:\"enableBillTypes\"", "error:\"NO_ANSWER\"");
            s.start("kill", "-CONT", String.valueOf(validator.pid())).waitFor();
        }
    }
}
