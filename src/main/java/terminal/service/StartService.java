/*
 * Prepares the temp marker files and then launches start.sh. It loads properties, sends stderr to
 * error.log, waits, creates japp.pid, removes initdev.pid, socket.pid and runner.txt, and creates
 * start.txt. Removing socket.pid matters because ServiceMonitor refuses to start while that file
 * exists. After further pauses it kills browser processes when a helper script prints anything
 * other than "0", starts start.sh without waiting for it, and exits.
 */
package terminal.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Properties;

import terminal.tools.PropTools;

public class StartService {

    public static void main(String[] args) {

        Properties props = PropTools.load(PropTools.getPropFile());
        String terminalDir = props.getProperty("terminalDir");
        // adv_monitor defaults to empty, which skips the chromium check.
        String adv = props.getProperty("adv_monitor","");

        File file     = null;

        try {
            file = new File (terminalDir+"/logs/error.log");
            PrintStream errPrintStream = new PrintStream(new FileOutputStream(file));
            System.setErr(errPrintStream);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // Three pauses of 3, 3 and 2 seconds give about 8 seconds before start.sh runs.
            Thread.sleep(3000L);

            File japp = new File(terminalDir+"/temp/japp.pid");
            if(!japp.exists()){
                japp.createNewFile();
                Runtime.getRuntime().exec("chmod 777 " + terminalDir+"/temp/japp.pid");
            }

            File initdev = new File (terminalDir+"/temp/initdev.pid");
            if(initdev.exists()){
                initdev.delete();
            }

            File socketPID = new File (terminalDir+"/temp/socket.pid");
            if(socketPID.exists()){
                socketPID.delete();
            }

            File runner = new File (terminalDir+"/temp/runner.txt");
            if(runner.exists()){
                runner.delete();
            }

            File start = new File (terminalDir+"/temp/start.txt");
            if(!start.exists()){
                start.createNewFile();
            }


            Thread.sleep(3000L);

            if(new File("/usr/local/bin/chrome_ps.sh").exists()) {
                // If the script cannot run, getRuntime returns an empty string, which is not "0",
                // so killall still runs.
                if (!getRuntime("/usr/local/bin/chrome_ps.sh").equals("0")){
                    doRuntime("/usr/bin/killall -e /opt/google/chrome/chrome");
                }
            }

            if(adv.equals("1")){
                if(new File("/usr/local/bin/chromium_ps.sh").exists()) {
                    // Same check as for chrome, run only when adv_monitor is exactly "1".
                    if (!getRuntime("/usr/local/bin/chromium_ps.sh").equals("0")){
                        doRuntime("/usr/bin/killall -e /usr/lib/chromium/chrome");
                    }
                }
            }

            Thread.sleep(2000L);

            // exec does not wait, and System.exit follows right away.
            Runtime.getRuntime().exec("sh "+terminalDir+"/start.sh");

        }  catch(Exception e){
            e.printStackTrace();
        }
        System.exit(0);
    }

    public static String getRuntime(String command){
        // Joins stdout lines with no separator, so output "0\n" becomes "0". stderr is never read.
        // An IOException returns whatever was collected so far.
        String result = "";
        BufferedReader stdInput;
        String s = null;
        try {
            Process process = Runtime.getRuntime().exec(command);
            stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while ((s = stdInput.readLine()) != null) {
                result += s;
            }
            stdInput.close();
            process.getErrorStream().close();
            process.getOutputStream().close();
        } catch (IOException e1) {
        }
        return result;

    }

    public static void doRuntime(String command){
        try {
            // Starts the command without waiting for it and ignores launch failures.
            Runtime.getRuntime().exec(command);
        } catch (IOException e1) {
        }
    }

}
