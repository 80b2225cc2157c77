/*
 * Drives a serial cash dispenser with the same frame (04 30 02, body, 03, XOR check byte), the
 * same poll-until-0x03 handshake and the same reply layout as its sibling class. It differs in the
 * raw mode, which sends cassete_2 and cassete_3 as they stand, in a random last byte in each
 * dispense frame, and in naming several error codes.
 */
package terminal.devices.dispenser;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import terminal.devices.Device;
import terminal.service.Service;
import terminal.tools.HexTools;

public class Dispenser_VCDM400 extends Device implements Runnable {

    private volatile boolean FLAG_TRANSACTION = false;
    public String answer = "";
    /**
     * Reply as hex text, two characters per byte; grown by proceedPortBuffer and emptied by
     * dispense once decoded.
     */
    private String deviceAnswer = "";
    private int cassete_1 = 0;
    private int cassete_2 = 0;
    private int cassete_3 = 0;
    private int cassete_4 = 0;

    public Dispenser_VCDM400(Service myService) {
        super(myService);
        service = myService;
        deviceName = "dispenser";
        timeout = 1000;
    }

    public void run() {
    }

    public String initDetails(JSONObject params) {
        try {
            if(executeCommand(new JSONObject("{initDispenser:1}"))) {
                return "Init: ok";
            }
        } catch (JSONException e) {
            error = "Exception:" + e.getMessage();
        }
        error = "Init error";
        return "";
    }

    /**
     * On success the hex reply becomes bytes and is cleared so the next command starts empty; on
     * timeout error is set to NO_ANSWER and an empty output is sent.
     */
    public void dispense(JSONObject params) {
        if(executeCommand(params)) {
            byte[] answ = HexTools.fromHexString(deviceAnswer);
            deviceAnswer = "";
            method = "dispense";
            sendAnswer(getDispenseAnswer(answ));
        } else {
            method = "dispense";
            error = "NO_ANSWER";
            out("");
        }
    }

    public boolean executeCommand(JSONObject cmd) {
        log(cmd.toString());
        cassete_1 = 0;
        cassete_2 = 0;
        cassete_3 = 0;
        cassete_4 = 0;
        String command;
        try {
            cassete_1 = cmd.getInt("cassete_1");
        } catch (JSONException e) {
            cassete_1 = 0;
        }
        try {
            cassete_2 = cmd.getInt("cassete_2");
        } catch (JSONException e) {
            cassete_2 = 0;
        }
        try {
            cassete_3 = cmd.getInt("cassete_3");
        } catch (JSONException e) {
            cassete_3 = 0;
        }
        try {
            cassete_4 = cmd.getInt("cassete_4");
        } catch (JSONException e) {
            cassete_4 = 0;
        }
        command = "04 30 02";

        // With cassete_1 at 100 the decimal digits of cassete_2, and of cassete_3 when positive,
        // are appended as they stand and later read as hex, so cassete_2 = 51 sends byte 0x51.
        if(cassete_1 == 100) {
            command = command + " " + cassete_2;
            if(cassete_3 > 0) {
                command = command + " " + cassete_3;
            }
        } else if(cassete_1 > 0 || cassete_2 > 0 || cassete_3 > 0 || cassete_4 > 0){
            command = command + " 52";
            command = command + " " + getNumBillCode(cassete_1);
            command = command + " " + getNumBillCode(cassete_2);
            command = command + " " + getNumBillCode(cassete_3);
            command = command + " " + getNumBillCode(cassete_4);
            command = command + " 20";
            command = command + " 20";
            // The last of the three trailing bytes is random: 33 plus 0 to 89 gives 33 to 122,
            // always two hex digits (21 to 7a).
            Random rand = new Random();
            int r = 33 + rand.nextInt(90);
            command = command + " " + Integer.toHexString(r);
        } else {
            command = command + " 51";
        }
        command = command + " 03";
        // BCC: XOR of all command bytes
        String[] stringArray = command.split(" ", 0);
        String binary1 = "00000000";
        String binary2 = "00000000";
        String xorValue="00000000";
        for(int i=0;i<stringArray.length;i++){
            binary2 = Integer.toBinaryString(Integer.parseInt(stringArray[i].trim(),16));
            xorValue = xor(binary1,binary2);
            binary1 = xorValue;
        }
        int i=Integer.parseInt(xorValue, 2);
        String bcc = Integer.toHexString(i);
        // toHexString drops a leading zero, so check values under 0x10 are padded to two digits.
        if(bcc.length()==1){
            bcc = "0"+bcc;
        }
        command = command + " " + bcc;

        log("command=" + command);
        command = command.replace(" ","");
        FLAG_TRANSACTION = true;
        writeToPort(command);

        for (int k = 0; k < 200; k++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!FLAG_TRANSACTION) {
                break;
            }
        }
        // Still set means no 0x03 arrived in time; the flag is reset and false reports no answer
        // to the caller.
        if (FLAG_TRANSACTION) {
            FLAG_TRANSACTION = false;
            return false;
        }

        return true;
    }



    /**
     * Takes each chunk read from the port, appends it as hex, and treats any 0x03 in the chunk as
     * the end of the reply.
     */
    public void proceedPortBuffer(byte[] buffer, int len) throws UnsupportedEncodingException {
        log("answer=" + HexTools.getHexString(buffer,len));
        deviceAnswer += HexTools.getHexString(buffer,len);

        boolean flag_stop = false;

        for (int i = 0; i < len; i++) {
            if (buffer[i] == 0x03) {
                flag_stop = true;
            }
            if (buffer[i] == 0x06) {
                log("ACK");
                deviceAnswer = HexTools.getHexString(buffer,len);
                deviceAnswer = deviceAnswer.substring(2);
            }
        }

        // The end of a reply is acknowledged with 06 and the waiting executeCommand is released.
        if (flag_stop) {
            ack();
            log("answer_total = " + deviceAnswer);
            FLAG_TRANSACTION = false;
        }
    }

    public void ack() {
        writeToPort("06");
    }

    /**
     * Each count is the reply byte minus 0x20; byte 4 carries one error code that is repeated for
     * all four cassettes.
     */
    public String getDispenseAnswer(byte[] answ) {
        String result="";
        result += "cassete_1:{dispense:\"" + getNumBill(answ[6]) +"\", reject:\"" + getNumBill(answ[7]) +"\", error:\"" + getError(answ[4]) + "\"}";
        result += ",cassete_2:{dispense:\"" + getNumBill(answ[9]) +"\", reject:\"" + getNumBill(answ[10]) +"\", error:\"" + getError(answ[4]) + "\"}";
        result += ",cassete_3:{dispense:\"" + getNumBill(answ[12]) +"\", reject:\"" + getNumBill(answ[13]) +"\", error:\"" + getError(answ[4]) + "\"}";
        result += ",cassete_4:{dispense:\"" + getNumBill(answ[15]) +"\", reject:\"" + getNumBill(answ[16]) +"\", error:\"" + getError(answ[4]) + "\"}";
        return result;
    }

    /**
     * Codes come offset by 0x20; after subtracting, 0 means no error and some values get names,
     * e.g. byte 0x70 gives 80 and "DISPENSE_1_BILL_END", while an unnamed byte 0x41 gives
     * "DISPENSE_ERROR_21".
     */
    private String getError(int code) {
        String result = "";
        code -= 32;
        switch(code) {
            case 0: result = ""; break;
            case 23: result = "DISPENSE_MORE_THEN_LIMIT_20"; break;
            case 29: result = "PRIOR_SERIAL_ID"; break;
            case 80: result = "DISPENSE_1_BILL_END"; break;
            case 81: result = "DISPENSE_2_BILL_END"; break;
            case 82: result = "DISPENSE_3_BILL_END"; break;
            case 83: result = "DISPENSE_4_BILL_END"; break;
            default: result = "DISPENSE_ERROR_" + Integer.toHexString(code); break;
        }
        return result;
    }

    public void sendAnswer(String answ) {
        if(answ.length() > 0) {
            out("{command:\"dispense\", data:{" + answ + "}}");
        } else {
            Service.outNull();
        }
    }

    /**
     * Left-pads both binary strings with zeros to 8 characters and XORs them digit by digit, so
     * "110000" and "100" become 00110000 ^ 00000100 = "00110100".
     */
    private static String xor(String binary1, String binary2) {
        if(binary1.length() < 8) {
            for (int n = binary1.length(); n < 8; n++) {
                binary1 = "0" + binary1;
            }
        }
        if(binary2.length() < 8) {
            for (int n = binary2.length(); n < 8; n++) {
                binary2 = "0" + binary2;
            }
        }
        char[] binary1Array = binary1.toCharArray();
        char[] binary2Array = binary2.toCharArray();
        String result = "";
        for(int i = 0; i<8; i++){
            int xorResult=Character.getNumericValue(binary1Array[i]) ^ Character.getNumericValue(binary2Array[i]);
            result = result.concat(Integer.toString(xorResult));
        }
        return result;
    }

    public String getNumBillCode(int num) {
        return Integer.toHexString(num + 0x20);
    }

    /**
     * Undoes the 0x20 offset of getNumBillCode, e.g. 0x25 (37) gives 5.
     */
    public int getNumBill(int byteNum) {
        return byteNum - 32;
    }

}
