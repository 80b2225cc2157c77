/*
 * Drives the card reader through named scenarios, each a fixed list of command names sent one at a
 * time over the port. readCardIntake starts the ReadCard scenario when the device is ready, and
 * pushScenario builds a CardHandler_ict3k5 for the current step and writes its request. The next
 * step is sent only after proceedPortBuffer has assembled a complete acknowledged reply and
 * proceedCommandResponse has handled it. After a reply, a public method named ___ plus the command
 * name runs as a hook if present, as ___read_track1 does to fill Result. When the list runs out,
 * the device is set ready again and Result is output.
 */
package terminal.devices.cardreader_ict3k5;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import terminal.devices.Device;
import terminal.service.Service;
import terminal.tools.HexTools;

public class CardReader_ict3k5 extends Device implements Runnable {

    /**
     * Replaced for every command sent, so reply handling only ever sees the handler of the latest
     * request.
     */
    public CardHandler_ict3k5 cardHandler;
    /**
     * Hex text of the reply gathered across port reads; cleared before each request and after each
     * complete or unacknowledged reply.
     */
    private String deviceAnswerBuffer;
    private String executingCommand = "";
    protected HashMap<String, String[]> Scenario;
    protected String ScenarioName = null;
    protected String ScenarioCommand = null;
    /**
     * Index of the next step to send, because pushScenario increments it right after writing the
     * current command.
     */
    protected int ScenarioStep = 0;
    /**
     * Text reported when a scenario ends; set by the ___ hooks and reset to empty after output.
     */
    protected String Result = null;

    public CardReader_ict3k5(Service service) {
        super(service);
        this.service = service;
        deviceName = "cardreader";
        method = "getAnswer";

        Scenario = new HashMap<String, String[]>();
        // Order matters: entry_valid marks the device working, and read_track1 is the step whose
        // hook fills Result.
        Scenario.put("ReadCard",
                new String[]{"initialize", "led_green", "entry_valid", "read_track1", "led_orange", "eject"});
        Scenario.put("InvalidClose",
                new String[]{"led_red", "eject"});
    }

    @Override
    public void run() {
    }

    @Override
    public void proceedPortBuffer(byte[] buffer, int len) throws UnsupportedEncodingException {
        deviceAnswerBuffer += HexTools.getHexString(buffer, len);
        String answer = deviceAnswerBuffer;
        byte[] baAnswer = HexTools.fromHexString(answer);
        // a buffer too short for the length field waits for more
        int cnt = answer.length() < 8 ? -1 : Integer.decode("0x" + answer.subSequence(4, 8)) + 6;
        // cnt is the length field from hex characters 4 to 7 plus six more bytes; a field of
        // "000B" needs 17 bytes before the reply is handled.
        log("answer: " + deviceAnswerBuffer + " length: " + baAnswer.length + " val: " + cnt);

        // A first byte other than 06 discards everything gathered and sends an ack; an
        // acknowledged but incomplete buffer is kept for later reads.
        if (!answer.subSequence(0, 2).toString().equals("06")) {
            deviceAnswerBuffer = "";
            log("no ack: " + answer);
            ack();
        }
        // The reply is acknowledged before handling, so any next step written from
        // proceedCommandResponse follows the ack on the port.
        if (answer.subSequence(0, 2).toString().equals("06") && baAnswer.length == cnt) {
            deviceAnswerBuffer = "";
            log("out: " + answer);
            ack();
            try {
                proceedCommandResponse(answer);
            } catch (Exception e) {
                log("err: " + e.getMessage());
            }
        }
    }

    public void ack() {
        writeToPort("06");
        log("in: ACK");
    }


    public void readCardIntake() {
        log("cardreader_ict3k5 status = " + status);
        // Only a ready device starts a read; once entry_valid has marked it working, the call does
        // nothing until the scenario ends.
        if (status == DEVICE_READY) beginScenario("ReadCard");
        else if (status == DEVICE_WORKING) {}
    }

    public void readCardWithdraw() {
        readCardIntake();
    }


    /**
     * Runs the public no-argument method named by the command field, e.g.
     * {"command":"readCardIntake"}; a missing or failing method sets error and debug and outputs
     * an empty answer.
     */
    public void executeCommand(JSONObject cmd) {
        method = "getAnswer";
        try {
            executingCommand = cmd.getString("command");
            try {
                Method commandMethod = this.getClass().getMethod(cmd.getString("command"));
                commandMethod.invoke(this);
            } catch (Exception e) {
                error = e.getClass().getSimpleName();
                debug = "command=" + executingCommand;
                out("");
            }
        } catch (JSONException e) {
            error = "JSONException";
            debug = e.getMessage();
            out("");
        }

    }

    protected void beginScenario(String name) {
        ScenarioName = name;
        ScenarioStep = 0;
        log("begin Scenario: " + name);
        pushScenario();
    }

    protected void repeatScenarioStep(){
        // Steps back one because pushScenario has already advanced past the command just sent, so
        // the same command goes out again.
        ScenarioStep--;
        log("repeat");
        pushScenario();
    }

    protected void pushScenario() {

        String curScenario[] = Scenario.get(ScenarioName);
        log("Scenario step: " + ScenarioStep);
        if (curScenario.length > ScenarioStep) {
            ScenarioCommand = curScenario[ScenarioStep];
            log("com: "+ScenarioCommand);
            if (ScenarioCommand.equals("entry_valid"))
                status = DEVICE_WORKING;

            // Writing returns at once; the counter advances now, and the next step waits for the
            // reply to come in through proceedPortBuffer.
            executeCommand(curScenario[ScenarioStep]);
            ScenarioStep++;

        } else {
            // Past the last step the scenario ends: the device is ready again and the gathered
            // Result is reported.
            status = DEVICE_READY;
            log("res: "+Result);
            out(Result);
            Result = "";
        }
    }

    protected void executeCommand(String command) {
        cardHandler = new CardHandler_ict3k5(command);

        sendCommand();
    }

    protected void sendCommand() {
        try {
            // A fixed 100 ms pause before every write; an interruption is ignored and the write
            // still happens.
            Thread.sleep(100);
        } catch (Exception e) {
        }
        log("in: " + cardHandler.getRequest());
        // Cleared before writing so leftover text is not joined to the reply of this request.
        deviceAnswerBuffer = "";
        writeToPort(cardHandler.getRequest());
    }


    protected void proceedCommandResponse(String answer) {
        cardHandler.proceedResponse(answer);
        if (cardHandler.isResponse()) {
            if (cardHandler.isResponseError()) {
                if (ScenarioName.equals("InvalidClose"))
                    System.exit(0);
                else {
                    if (ScenarioCommand.equals("entry_valid")){
                        repeatScenarioStep();
                    }else {
                        beginScenario("InvalidClose");
                    }
                }
            } else {
                log("get proceed: " + cardHandler.getCommand());
                try {
                    // getMethod finds only public methods; a command with no public ___ hook is
                    // skipped silently and the scenario moves on.
                    Method commandMethod = this.getClass().getMethod("___" + cardHandler.getCommand());
                    commandMethod.invoke(this);
                    log("out proceed");
                }catch (NoSuchMethodException e){}
                catch (SecurityException e){}
                catch (IllegalAccessException e){}
                catch (IllegalArgumentException e){}
                catch (InvocationTargetException e){
                    // the scenario goes on to eject the card, and its end reports the error
                    Result = "";
                    setError("EXCEPTION", cardHandler.getCommand() + ": " + e.getCause().getClass().getSimpleName());
                }

                // Runs after the hook, including after a hook exception, so a handled reply moves
                // the scenario forward.
                pushScenario();
            }
        } else {
            setError("EMPTY RESPONSE", "EMPTY RESPONSE:" + cardHandler.getCommand() + "|" + cardHandler.getRequest());
        }
    }

    protected void setError(String error, String debug){
        this.error = error;
        this.debug = debug;
        log("out proceed");
    }

    protected void ___status_request(){
    }

    public void ___read_track1(){
        String[] response = cardHandler.flushResponse();
        // Payload hex is turned back into bytes and read with the platform charset; an empty track
        // is reported as intake^_empty.
        String data = new String(HexTools.fromHexString(response[5]));
        if (data.isEmpty())
            data = "_empty";
        Result = "intake^"+data;
    }

/*TEST*/
    public static void main(String args[]) {

        try {
            CardReader_ict3k5 crt = new CardReader_ict3k5(new Service());
            if (crt.connect()) {
                crt.readCardIntake();
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
}
