/*
 * Runs the service as a separate Java process through ServiceProcess, with KeyboardReader and
 * CashMachine on ports named keyboard and cashmachine. The tests talk to it over its socket with
 * JSON commands and check both the replies and the files it leaves in its directory:
 * temp/socket.pid, temp/start.txt and the per-day logs. Some tests call start(); others launch the
 * class with java(...) to hold the Process, then connect().
 */
package terminal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import terminal.ServiceProcess;

public class ServiceTest {
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    static ServiceProcess service() throws Exception {
        // Built but not started, so each test chooses between start() and launching the process
        // itself.
        ServiceProcess s = new ServiceProcess("KeyboardReader,CashMachine");
        s.port("keyboard");
        s.port("cashmachine");
        return s;
    }

    static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    public void startsWithLogsPidFileAndDevices() throws Exception {
        try (ServiceProcess s = service().start()) {
            assertTrue(new File(s.dir, "temp/socket.pid").exists());
            s.send("{device:\"\", method:\"ping\", data:{}}");
            // The statuses arrive as a string inside data, so the expected quotes are escaped;
            // each listed device must report 1.
            s.await("method:\"ping\"", "{keyboard:\\\"1\\\", cashmachine:\\\"1\\\"}");
            String log = read(new File(s.dir, "logs/" + TODAY + "/sysout.log"));
            assertTrue(log.contains("START SERVICE"));
            assertTrue(log.contains("Run thread: CashMachine"));
        }
    }

    @Test
    public void restartServerCreatesStartFile() throws Exception {
        try (ServiceProcess s = service().start()) {
            s.send("{device:\"\", method:\"restartServer\", data:{}}");
            s.await("method:\"start\"", "ok");
            File start = new File(s.dir, "temp/start.txt");
            // start.txt may appear only after the reply, so the test polls up to 50 times at 100
            // ms, five seconds in all.
            for (int i = 0; i < 50 && !start.exists(); i++) Thread.sleep(100);
            assertTrue(start.exists());
        }
    }

    @Test
    public void sessionIdMovesTheLogAndResetLogMovesItBack() throws Exception {
        try (ServiceProcess s = service()) {
            Process p = s.java("terminal.service.Service");
            s.connect();
            // A request carrying an id sends that session's traffic to a log named after the id.
            s.send("{device:\"\", method:\"ping\", data:{}, id:\"session7\"}");
            s.await("method:\"ping\"");
            File day = new File(s.dir, "logs/" + TODAY);
            assertTrue(read(new File(day, "session7.log")).contains("SERVICE[OUT]> {device:\"\", method:\"ping\""));
            // The canonical form resolves any links, so it can be compared with the service's open
            // file descriptors below.
            File bills = new File(day, "cashmachine.log").getCanonicalFile();
            assertTrue(bills.exists());
            // the next session's bill log replaces the one before
            s.send("{device:\"\", method:\"ping\", data:{}, id:\"session8\"}");
            s.await("method:\"ping\"");
            int open = 0;
            // /proc/pid/fd lists the process's open descriptors; exactly one must resolve to the
            // bill log after the second session.
            for (File fd : new File("/proc/" + p.pid() + "/fd").listFiles()) {
                if (fd.getCanonicalFile().equals(bills)) open++;
            }
            assertEquals(1, open);

            // After resetLog, traffic goes back to sysout.log, and neither session log receives
            // it.
            s.send("{device:\"\", method:\"resetLog\", data:{}}");
            s.send("{device:\"\", method:\"ping\", data:{tag:\"after\"}}");
            s.await("method:\"ping\"");
            assertTrue(read(new File(day, "sysout.log")).contains("tag:\"after\""));
            assertFalse(read(new File(day, "session7.log")).contains("tag:\"after\""));
            assertFalse(read(new File(day, "session8.log")).contains("tag:\"after\""));
        }
    }

    @Test
    public void rebootServerRunsAutoexec() throws Exception {
        // An absolute path outside the test directory; its length is 0 while the file is missing,
        // so any growth shows that autoexec ran.
        File ran = new File("/terminal/autoexec.log");
        long before = ran.length();
        try (ServiceProcess s = service().start()) {
            s.send("{device:\"\", method:\"rebootServer\", data:{}}");
            s.await("method:\"reboot\"", "ok");
            for (int i = 0; i < 50 && ran.length() == before; i++) Thread.sleep(100);
            assertTrue(ran.length() > before);
        }
    }

    @Test
    public void errorsAnswerUnknownMethodBadJsonAndDeviceNotRunning() throws Exception {
        try (ServiceProcess s = service().start()) {
            s.send("{device:\"\", method:\"format\", data:{}}");
            // An unknown method on the service names only the method; on a device, the reply names
            // the device as well.
            s.await("error:\"NoSuchMethodException\"", "method=format");
            s.send("{device:\"keyboard\", method:\"format\", data:{}}");
            s.await("error:\"NoSuchMethodException\"", "device=keyboard method=format");
            s.send("{device:\"\", method:");
            // The error name is matched as the service spells it.
            s.await("error:\"JSONExceprion\"");
            s.send("{device:\"dispenser\", method:\"init\", data:{}}");
            // dispenser is not among the started devices, so init is answered with onInit and data
            // None.
            s.await("device:\"dispenser\", method:\"onInit\",data:\"None\"");
        }
    }

    @Test
    public void exitStopsTheService() throws Exception {
        try (ServiceProcess s = service()) {
            Process p = s.java("terminal.service.Service");
            s.connect();
            s.send("{device:\"\", method:\"exit\", data:{}}");
            s.await("method:\"exit\"", "data:\"1\"");
            // exit must end the process within five seconds and remove the pid file.
            assertTrue(p.waitFor(5, TimeUnit.SECONDS));
            assertFalse(new File(s.dir, "temp/socket.pid").exists());
        }
    }

    @Test
    public void removingThePidFileStopsTheService() throws Exception {
        try (ServiceProcess s = service()) {
            Process p = s.java("terminal.service.Service");
            s.connect();
            // Deleting the pid file alone must end the process within five seconds.
            assertTrue(new File(s.dir, "temp/socket.pid").delete());
            assertTrue(p.waitFor(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void startServiceClearsPidFilesAndRunsStartSh() throws Exception {
        try (ServiceProcess s = service()) {
            // start.sh is taken from two levels above the root of the test classes, and a pid file
            // is created beforehand so the starter finds one.
            Files.copy(Path.of(ServiceProcess.class.getResource("/").toURI()).resolve("../../start.sh"), s.dir.toPath().resolve("start.sh"));
            Files.createFile(s.dir.toPath().resolve("temp/socket.pid"));
            Process starter = s.java("terminal.service.StartService");
            // The starter must finish within 30 seconds and leave start.txt; after that, a service
            // answers on the socket and is stopped with exit.
            assertTrue(starter.waitFor(30, TimeUnit.SECONDS));
            assertTrue(new File(s.dir, "temp/start.txt").exists());
            s.connect();
            s.send("{device:\"\", method:\"ping\", data:{}}");
            s.await("method:\"ping\"");
            s.send("{device:\"\", method:\"exit\", data:{}}");
            s.await("method:\"exit\"");
        }
    }
}
