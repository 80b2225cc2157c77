/*
 * Runs the terminal's device service. The constructor loads properties, sends stderr to
 * logs/error.log, and opens the device error report, the dated log file and a second cash machine
 * log under /opt/t. runService then starts ServiceMonitor, opens a socket server on port 9998, and
 * starts one thread per device named in the "devices" property. proceedCommand takes a JSON
 * request, picks a log file from its id, and calls by reflection a method of the named device or
 * of Command. Replies go through out, which logs them and broadcasts them. All of these paths
 * share the static fields.
 */
package terminal.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import terminal.devices.Device;
import terminal.devices.barcodereader.BarCodeReader;
import terminal.devices.cardreader.CardReader;
import terminal.devices.cardreader_ict3k5.CardReader_ict3k5;
import terminal.devices.casher.CashMachine;
import terminal.devices.dispenser.CDM6240S;
import terminal.devices.dispenser.Dispenser_LCDM2000;
import terminal.devices.dispenser.Dispenser_LCDM4000;
import terminal.devices.dispenser.Dispenser_VCDM400;
import terminal.devices.keyboard.KeyboardReader;
import terminal.socket.SocketServ;
import terminal.tools.PropTools;

public class Service  {

    /**
     * Only STATUS_NOT_RUNNING and STATUS_SOCKET_OK are assigned in this class. runSocket needs the
     * first and runThreads the second, so devices start only after the socket server has started.
     */
    public final static int STATUS_NOT_RUNNING = 0;
    public final static int STATUS_SOCKET_OK = 1;
    public final static int STATUS_RUN_DEVICE = 2;
    public final static int STATUS_SERVICE_OK = 3;
    public final static int STATUS_ERROR = 4;
    public final static int STATUS_CALL_DEVICE = 6;

    /**
     * Replaced in the constructor by the terminalDir property. It is the root for the logs and
     * temp paths used across the package.
     */
    static  public   String terminalDir  = "..";
    static  public   String rate         = "32";
    public int status = STATUS_NOT_RUNNING;


    /**
     * runThreads fills these. Each one stays null when its device is not listed, and Command and
     * ServiceMonitor read them directly.
     */
    static  public   SocketServ    ss = null;
    static  public   CashMachine   cashMachine = null;
    static  public   Device        keyboard = null;
    static  public   Device        cardReader = null;
    static  public   Device        dispenser = null;
    static  public   Device        barcode = null;
    /**
     * Keys are the routing names proceedCommand accepts ("keyboard", "cashmachine", "cardreader",
     * "dispenser", "barcode"). A device name absent here gets an onInit reply of None.
     */
    static  public   HashMap<String,Boolean>        runDevices = new HashMap<String,Boolean>();

    /**
     * Name of the current log file without extension. It starts empty, so the constructor's first
     * setLogFile("sysout") does not return early.
     */
    static  public String logID = "";
    static  public String logDefaultID = "sysout";
    static  public PrintStream   logStream = null;
    /**
     * Append stream on temp/errdev.log. out writes a line here only for messages that carry an
     * error.
     */
    static  public PrintStream   report = null;

    /**
     * billLogStream is reopened in the day folder whenever logging switches to a non-default id.
     * billLogSecurityStream is opened once, at startup.
     */
    static   public PrintStream      billLogStream = null;
    static   public PrintStream      billLogSecurityStream = null;




    static public String outString = "";

    static public Properties prop = null;

    /**
     * Properties must load first because every path below starts from terminalDir. error.log is
     * opened without append, so each start truncates it.
     */
    public Service(){

        prop = PropTools.load(PropTools.getPropFile());
        terminalDir  = prop.getProperty("terminalDir");

        File file = null;

        try {
            file = new File (terminalDir+"/logs/error.log");
            PrintStream errPrintStream = new PrintStream(new FileOutputStream(file));
            System.setErr(errPrintStream);

            File repFile = new File (terminalDir+"/temp/errdev.log");
            if(!repFile.exists()){
                repFile.createNewFile();
                Runtime.getRuntime().exec("chmod 777 " + terminalDir+"/temp/errdev.log");
            }
            report  = new PrintStream(new FileOutputStream(repFile,true));

        } catch (IOException e) {
            // the log is not open yet
            System.err.println("Error: "+e.getMessage());
        }

        // logStream is null until this call, so it has to come before any logStream use.
        Service.setLogFile(logDefaultID);

        logStream.println("\r\n= = = = = = = = = = = = = = START SERVICE "+new Date().toString()+ " = = = = = = = = = = = = = = \r\n");

        try {
            // One subfolder per day, named yyyy-MM-dd, under /opt/t. mkdir creates a single level,
            // so the root is made first. Any failure is logged and leaves billLogSecurityStream
            // null.
            String securityRoot = "/opt/t";
            File logSecRoot = new File(securityRoot);
            if((!logSecRoot.isDirectory()) && (!logSecRoot.mkdir())){
                throw new Exception("Error make t");
            };

            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
            String securityPath = securityRoot+"/"+ft.format(new Date());
            File logSecDir = new File(securityPath);
            if((!logSecDir.isDirectory()) && (!logSecDir.mkdir())){
                throw new Exception("Error make sdir");
            };

            File billLogSecurity = new File (securityPath+"/cashmachine.log");
            Service.billLogSecurityStream = new PrintStream (new FileOutputStream(billLogSecurity,true));
        } catch (Exception e) {
            Service.logStream.println("Error init slogs: "+e.getMessage());
        }
    };

    static public void main(String args[]){
        Service s = new Service();
        s.runService();
    }

    public void runService(){

        // The monitor is constructed before the socket opens. Its constructor ends the JVM when
        // socket.pid already exists, so a second instance stops before binding port 9998.
        ServiceMonitor sm = new ServiceMonitor();
        sm.start();
        this.runSocket();
        this.runThreads();
    };

    public void runSocket(){
        // Only acts from STATUS_NOT_RUNNING. After an UnknownHostException the status stays there,
        // and runThreads starts no device.
        if(status == STATUS_NOT_RUNNING){
            try {
                ss = new SocketServ(9998);
                ss.start();
                status = STATUS_SOCKET_OK;
            } catch (UnknownHostException e) {
                logStream.println("SocketServ error: "+e.getMessage());
            }
        }
    };

    private void runThreads(){

        if(status == STATUS_SOCKET_OK){
            // Tokens are compared exactly, with no trimming, so "CashMachine, KeyboardReader"
            // starts only the cash machine because " KeyboardReader" keeps its space. Several
            // models share the cardReader and dispenser fields, and the last one listed is the one
            // commands reach.
            StringTokenizer st = new StringTokenizer(prop.getProperty("devices"),",");
            while (st.hasMoreTokens()) {
                String dev = st.nextToken();

                if(dev.equals("KeyboardReader")){
                    // Each device gets this Service, runs on its own thread, and is then
                    // registered in runDevices under its routing name.
                    keyboard = new KeyboardReader(this);
                    new Thread(keyboard).start();
                    Service.runDevices.put("keyboard",true);
                    logStream.println("Run thread: KeyboardReader");
                }

                if(dev.equals("CashMachine")){
                    cashMachine = new CashMachine(this);
                    new Thread(cashMachine).start();
                    Service.runDevices.put("cashmachine",true);
                    logStream.println("Run thread: CashMachine");
                }
                if(dev.equals("CardReader")){
                    cardReader = new CardReader(this);
                    new Thread(cardReader).start();
                    Service.runDevices.put("cardreader",true);
                    logStream.println("Run thread: CardReader");
                }
                if(dev.equals("CardReader_ict3k5")){
                    cardReader = new CardReader_ict3k5(this);
                    new Thread(cardReader).start();
                    Service.runDevices.put("cardreader",true);
                    logStream.println("Run thread: CardReader_ict3k5");
                }
                if(dev.equals("Dispenser_LCDM2000")){
                    dispenser = new Dispenser_LCDM2000(this);
                    new Thread(dispenser).start();
                    Service.runDevices.put("dispenser",true);
                    logStream.println("Run thread: Dispenser_LCDM2000");
                }
                if(dev.equals("Dispenser_LCDM4000")){
                    dispenser = new Dispenser_LCDM4000(this);
                    new Thread(dispenser).start();
                    Service.runDevices.put("dispenser",true);
                    logStream.println("Run thread: Dispenser_LCDM4000");
                }
                if(dev.equals("Dispenser_VCDM400")){
                    dispenser = new Dispenser_VCDM400(this);
                    new Thread(dispenser).start();
                    Service.runDevices.put("dispenser",true);
                    logStream.println("Run thread: Dispenser_VCDM400");
                }
				if(dev.equals("CDM6240S")){
					dispenser = new CDM6240S(this);
                    new Thread(dispenser).start();
                    Service.runDevices.put("dispenser",true);
                    logStream.println("Run thread: CDM6240S");
				
				}
                if(dev.equals("BarCodeReader")){
                    barcode = new BarCodeReader(this);
                    new Thread(barcode).start();
                    Service.runDevices.put("barcode",true);
                    logStream.println("Run thread: BarCodeReader");
                }
            }
        }
    };

    static public void out(String device, String method, String answer,String error, String debug){

        try {
            // When answer, error and debug are all empty, nothing is logged or sent. This is why
            // outNull produces no output.
            if(answer.length() != 0  || error.length()  != 0 || debug.length()!=0){
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again; answer {data:"ok"} is embedded as {data:\"ok\"}.
                // Only answer is escaped, and the keys are unquoted, so the text is JSON-like
                // rather than strict JSON.
                answer = answer.replace("\\", "\\\\").replace("\"", "\\\"");
                String message = "{device:\"" + device + "\", method:\"" + method + "\",data:\""+answer+"\",debug:\""+debug+"\",error:\""+error+"\"}#!#";
                logStream.println("SERVICE[OUT]> " + message);
                ss.sendToAll(message);
                // Error lines also go to the report as time|device|method|error, with CRLF turned
                // into spaces. Debug is appended only here: error "Timeout" with debug "port" is
                // written as "Timeout [port]".
                if(error.length()>0){
                    if(debug.length()>0){
                        error += " ["+debug+"]";
                    }
                    report.println((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date())+"|"+device+"|"+method+"|"+error.replaceAll("\r\n"," "));
                }
            }
        }   catch (Exception e){
            // Any failure, such as ss still being null, is only logged, and the caller carries on.
            logStream.println(e.getMessage());
        }
    };

    static public void outNull(){
        Service.out("","","","","");
    };


    /**
     * Does nothing when id is already current. Otherwise it closes the open stream and opens
     * logs/<yyyy-MM-dd>/<id>.log in append mode, so the day folder only changes on a switch. A
     * non-default id such as "42" also reopens cashmachine.log in that folder. Going back to
     * "sysout" leaves that bill log as it was.
     */
    static public void setLogFile(String id){
        if(Service.logID.equals(id)){
            return;
        }    else {
            Service.logID = id;
        }

       String logPath = Service.terminalDir+"/logs";

        try {
            if(Service.logStream != null){
                // The switch note goes into the old file before it is closed.
                logStream.println("Log pointer moved to file -> "+id+".log");
                Service.logStream.close();
            }
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
            logPath = Service.terminalDir+"/logs/"+ft.format(new Date());
            File logDir = new File(logPath);
            if((!logDir.isDirectory()) && (!logDir.mkdir())){
                throw new Exception("Error create directory "+logDir.getPath());
            };

            File file = new File (logDir+"/"+Service.logID+".log");
            Service.logStream = new PrintStream( new FileOutputStream (file,true));

            if(!Service.logID.equals(Service.logDefaultID)){
                if(Service.billLogStream != null){
                    Service.billLogStream.close();
                }
                File billLog = new File (logDir+"/cashmachine.log");
                Service.billLogStream = new PrintStream (new FileOutputStream(billLog,true));
            }
        } catch (Exception e) {
            logStream.println("Error: "+e.getMessage());
        }
    };

    static public void proceedCommand(String json){
        // A request made only of '0' characters, or an empty one, is answered with outNull.
        // outNull sends nothing, and the request is not logged.
        if(json.replace("0","").length() == 0){
            Service.outNull();
            return;
        }
        Service.logStream.println("SERVICE [IN]> "+json);


        try {
            // method, device and data are required. A missing key is reported as JSONExceprion,
            // with double quotes turned into apostrophes because out does not escape the debug
            // text.
            JSONObject j = new JSONObject(json);
            String method = j.getString("method");
            String device = j.getString("device");
            JSONObject data = j.getJSONObject("data");
            try {
                // The optional id selects the log file. Without it, setLogFile(logID) is a no-op
                // and the current file is kept.
                String id = j.getString("id");
                Service.setLogFile(id);
            } catch (Exception e){
                Service.setLogFile(Service.logID);
            }
            try {
                // An empty device routes to Command. A non-empty device must be a key of
                // runDevices.
                if(device.length()>0){
                    if( !Service.runDevices.containsKey(device) ){
                        Service.out(device,"onInit","None","","");
                    }   else {
                        Method invokeCommand = null;
                        if(device .equals("keyboard")){
                            // getMethod finds only public methods with a single JSONObject
                            // parameter. Any lookup or invocation failure, whatever its cause, is
                            // reported as NoSuchMethodException, with device and method in debug.
                            invokeCommand = Service.keyboard.getClass().getMethod(method,JSONObject.class);
                            invokeCommand.invoke(Service.keyboard,data);
                        }
                        if(device .equals("cashmachine")){
                            invokeCommand = Service.cashMachine.getClass().getMethod(method,JSONObject.class);
                            invokeCommand.invoke(Service.cashMachine,data);
                        }
                        if(device .equals("cardreader")){
                            invokeCommand = Service.cardReader.getClass().getMethod(method,JSONObject.class);
                            invokeCommand.invoke(cardReader,data);
                        }
                        if(device .equals("dispenser")){
                            invokeCommand = dispenser.getClass().getMethod(method,JSONObject.class);
                            invokeCommand.invoke(dispenser,data);
                        }
                        if(device .equals("barcode")){
                            invokeCommand = barcode.getClass().getMethod(method,JSONObject.class);
                            invokeCommand.invoke(barcode,data);
                        }
                    }
                }  else {
                    // For example, {"device":"","method":"ping","data":{}} calls ping on a new
                    // Command. Only Command's static PageCopy carries over between calls.
                    Command cmdClass = new Command();
                    Method invokeCommand = cmdClass.getClass().getMethod(method,JSONObject.class);
                    invokeCommand.invoke(cmdClass,data);
                }
            }  catch (Exception e){
                Service.logStream.println("Error: "+e.getMessage());
                Service.out("","","","NoSuchMethodException","device="+device+" method="+method+" "+e.getMessage());
            }
        } catch (JSONException e){
            Service.logStream.println("Error: "+e.getMessage());
            Service.out("","","","JSONExceprion",e.getMessage().replace("\"","'"));
        }

    };

}
