package terminal;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of the project as a user does: its own process and working folder with a
 * terminal.properties, socat pty pairs with the device stand-in on their far ends, and for the
 * service a WebSocket client on port 9998.
 */
public class ServiceProcess implements AutoCloseable {
    static final String ROOT = System.getProperty("user.dir");
    static final String CLASSPATH = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

    public final File dir;
    public final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private final Properties props = new Properties();
    private final List<String> ports = new ArrayList<>();
    private final List<Process> processes = new ArrayList<>();
    private WebSocket socket;

    public ServiceProcess(String devices) throws IOException {
        dir = java.nio.file.Files.createTempDirectory("terminal").toFile();
        new File(dir, "logs").mkdir();
        new File(dir, "temp").mkdir();
        props.setProperty("terminalDir", dir.getPath());
        props.setProperty("devices", devices);
    }

    /** Makes the pty pair of a device; returns the far end, for the stand-in. */
    public String port(String device) throws Exception {
        String pty = "/tmp/t-test-" + device;
        start("socat", "pty,raw,echo=0,link=" + pty, "pty,raw,echo=0,link=" + pty + "-dev");
        for (int i = 0; i < 50 && !new File(pty + "-dev").exists(); i++) Thread.sleep(100);
        props.setProperty(device + "_port", pty);
        props.setProperty(device + "_portRate", "9600");
        props.setProperty(device + "_parity", "0");
        props.setProperty(device + "_rts", "1");
        ports.add(pty);
        return pty + "-dev";
    }

    /** Starts the device stand-in and waits until it has opened its pty. */
    public Process standIn(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("java", ROOT + "/stubs/DeviceStandIn.java"));
        command.addAll(Arrays.asList(args));
        Process p = start(command.toArray(new String[0]));
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return p;
    }

    /** Starts a main class of the project in the working folder. */
    public Process java(String mainClass) throws Exception {
        try (OutputStream out = new FileOutputStream(new File(dir, "terminal.properties"))) {
            props.store(out, null);
        }
        return start("java", "-Dgnu.io.rxtx.SerialPorts=" + String.join(":", ports), "-cp", CLASSPATH, mainClass);
    }

    /** Starts the service and connects to it. */
    public ServiceProcess start() throws Exception {
        java("terminal.service.Service");
        connect();
        return this;
    }

    public void connect() throws Exception {
        for (int i = 0; socket == null; i++) {
            try {
                socket = HttpClient.newHttpClient().newWebSocketBuilder()
                        .buildAsync(URI.create("ws://localhost:9998"), new WebSocket.Listener() {
                            StringBuilder text = new StringBuilder();

                            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                                text.append(data);
                                if (last) {
                                    messages.add(text.toString());
                                    text = new StringBuilder();
                                }
                                ws.request(1);
                                return null;
                            }
                        }).join();
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    public void send(String json) {
        socket.sendText(json, true).join();
    }

    /** The next message that holds all the parts, within 10 seconds. */
    public String await(String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (String m; (m = messages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (Arrays.stream(parts).allMatch(m::contains)) return m;
        }
        fail("no message with " + Arrays.toString(parts));
        return null;
    }

    public Process start(String... command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT);
        pb.environment().put("CLASSPATH", CLASSPATH);
        Process p = pb.start();
        processes.add(p);
        return p;
    }

    @Override
    public void close() throws Exception {
        if (socket != null) socket.abort();
        java.util.Collections.reverse(processes);
        for (Process p : processes) {
            p.destroy();
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        }
        // a service that this one started (StartService) stops on its own: wait for its port
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket s = new java.net.Socket("localhost", 9998)) {
                Thread.sleep(100);
            } catch (IOException e) {
                break;
            }
        }
    }
}
