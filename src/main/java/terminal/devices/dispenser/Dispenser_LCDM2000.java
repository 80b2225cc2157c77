/*
 * Sends dispense requests to a two-cassette bill dispenser and turns its replies into a JSON-like
 * summary. executeCommand builds a hex frame from the cassete_1 and cassete_2 counts, appends an
 * XOR check byte, writes it and waits. Meanwhile proceedPortBuffer, called as port data arrives,
 * gathers the reply and clears FLAG_TRANSACTION when the end byte 0x03 appears. dispense then
 * decodes the gathered hex and picks the one- or two-cassette layout for the answer. initDetails
 * reuses the same path with no bills requested.
 */
package terminal.devices.dispenser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import terminal.devices.Device;
import terminal.service.Service;
import terminal.tools.HexTools;

public class Dispenser_LCDM2000 extends Device implements Runnable {
    /**
     * Volatile because executeCommand polls it while proceedPortBuffer clears it on the port side;
     * true means a reply is still awaited.
     */
    private volatile boolean FLAG_TRANSACTION = false;
    public String answer = "";
    /**
     * Hex text of the reply; reset when a chunk holds an ack byte, and read by dispense once a
     * transaction completes.
     */
    private String deviceAnswer = "";
    private int cassete_1 = 0;
    private int cassete_2 = 0;

    public Dispenser_LCDM2000(Service service) {
        super(service);
        this.service = service;
        deviceName = "dispenser";
        timeout = 1000;
    }

    @Override
    public void run() {
    }

    @Override
    public String initDetails(JSONObject data) {
        try {
            // The JSON has no cassette keys, so both counts are zero and the frame uses command
            // byte 44; any reply within the wait counts as success.
            if (this.executeCommand(new JSONObject("{initDispenser:1}"))) {
                return "Init: ok";
            }
        } catch (JSONException e) {
            error = "Exception:" + e.getMessage();
        }
        error = "Init error";
        return "";
    }

    public void dispense(JSONObject cmd) {
        if (executeCommand(cmd)) {
            // proceedPortBuffer has already dropped the ack byte; clearing here keeps the next
            // request from seeing this reply.
            byte[] answ = HexTools.fromHexString(deviceAnswer);
            deviceAnswer = "";
            method = "dispense";
            this.sendAnswer(getDispenseAnswer(answ));

        } else {
            method = "dispense";
            error = "NO_ANSWER";
            out("");
        }
    }

    public boolean executeCommand(JSONObject cmd) {

        log(cmd.toString());

        // Missing keys leave a count at zero; the counts choose the command byte: 56 for both, 55
        // for cassete_2 only, 45 for cassete_1 only, 44 for none.
        cassete_1 = 0;
        cassete_2 = 0;
        try {
            this.cassete_1 = cmd.getInt("cassete_1");
        } catch (JSONException e) {
            cassete_1 = 0;
        }
        try {
            this.cassete_2 = cmd.getInt("cassete_2");
        } catch (JSONException e) {
            cassete_2 = 0;
        }

        String command = "04 50 02";

        if (cassete_2 > 0 && cassete_1 > 0) {
            command += " 56";
            command += getNumBillCode(cassete_1);
            command += getNumBillCode(cassete_2);
        } else if (cassete_2 > 0) {
            command += " 55";
            command += getNumBillCode(cassete_2);
        } else if (cassete_1 > 0) {
            command += " 45";
            command += getNumBillCode(cassete_1);
        } else {
            command += " 44";
        }

        command += " 03";

        // BCC
        String[] stringArray = command.split(" ", 0);


        String binary1 = "00000000";
        String binary2 = "00000000";
        String xorValue = "00000000";

        // XOR over every byte of the frame, including the first: for "04 50 02 44 03" the running
        // value goes 04, 54, 56, 12, 11, so the check byte is "11".
        for (int i = 0; i < stringArray.length; i++) {
            binary2 = Integer.toBinaryString(Integer.parseInt(stringArray[i].trim(), 16));
            xorValue = xor(binary1, binary2);
            binary1 = xorValue;
        }

        int i = Integer.parseInt(xorValue, 2);
        String bcc = Integer.toHexString(i);
        // toHexString drops a leading zero, so single digits are padded to keep the check byte two
        // characters wide.
        if (bcc.length() == 1) {
            bcc = "0" + bcc;
        }

        command += " " + bcc;
        log("command=" + command);
        command = command.replace(" ", "");

        FLAG_TRANSACTION = true;
        writeToPort(command);
        // Polls 200 times at 100 ms, about 20 s, returning true as soon as proceedPortBuffer
        // clears the flag; on timeout the flag is reset and false returned.
        for (int k = 0; k < 200; k++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!FLAG_TRANSACTION) {
                return true;
            }
        }
        FLAG_TRANSACTION = false;
        return false;
    }

    @Override
    public void proceedPortBuffer(byte[] buffer, int len) throws UnsupportedEncodingException {

        log("answer=" + HexTools.getHexString(buffer, len));
        // Chunks are appended until one holds the end byte; the byte checks below look only at
        // this chunk.
        deviceAnswer += HexTools.getHexString(buffer, len);

        boolean flag_stop = false;
        for (int i = 0; i < len; i++) {
            if (buffer[i] == 0x03) flag_stop = true;
            // A chunk with 0x06 replaces everything gathered with this chunk minus its first byte,
            // which drops a leading ack.
            if (buffer[i] == 0x06) {
                log("ACK");
                deviceAnswer = HexTools.getHexString(buffer, len);
                deviceAnswer = deviceAnswer.substring(2);
            }
        }

        // The reply is acknowledged before the waiting executeCommand is released.
        if (flag_stop) {
            ack();
            log("answer_total = " + deviceAnswer);
            FLAG_TRANSACTION = false;
        }
    }

    public void ack() {
        writeToPort("06");
    }

    public String getDispenseAnswer(byte[] answ) {
        // Byte 3 of the reply chooses the layout: 'E' and 'U' mean one cassette, reported as
        // cassete_1 and cassete_2; any other value is parsed as two cassettes.
        if (answ[3] == 'E' || answ[3] == 'U') {
            return getAnswerOneCassete(answ);
        } else return getAnswerTwoCassete(answ);
    }


    public String getAnswerOneCassete(byte[] answ) {
        String cassete = "";
        byte[] out_bill = new byte[2];
        out_bill[0] = answ[4];
        out_bill[1] = answ[5];
        byte[] dispensed_bill = new byte[2];
        dispensed_bill[0] = answ[6];
        dispensed_bill[1] = answ[7];
        byte[] reject_bill = new byte[2];
        reject_bill[0] = answ[10];
        reject_bill[1] = answ[11];
        // Each count is two ASCII digits read as decimal, so the bytes '0','7' give 7; non-digit
        // bytes make parseInt throw.
        int out = Integer.parseInt(new String(out_bill));
        int dispensed = Integer.parseInt(new String(dispensed_bill));
        int rejected = Integer.parseInt(new String(reject_bill));
        cassete = "cassete_";

        if (answ[3] == 'E') {
            cassete += "1";
        }
        if (answ[3] == 'U') {
            cassete += "2";
        }
        return cassete + ":{dispense:\"" + dispensed + "\", reject:\"" + rejected + "\", error:\"" + getError(answ[8]) + "\"}";
    }

    /**
     * 48 and 49 give an empty error, and 56, 59 and 64 give named errors; any other code also sets
     * the device's error and debug fields, so 58 yields DISPENSE_ERROR_3a.
     */
    private String getError(int code) {
        switch (code) {
            case 48:
                return "";
            case 49:
                return "";
            case 56:
                return "DISPENSE_UPPER_BILL_END";
            case 59:
                return "DISPENSE_MORE_THEN_LIMIT";
            case 64:
                return "DISPENSE_LOWER_BILL_END";
            default:
                error = "DISPENSE_ERROR";
                debug = Integer.toHexString(code);
                return "DISPENSE_ERROR_" + Integer.toHexString(code);

        }
    }

    public String getAnswerTwoCassete(byte[] answ) {
        byte[] out_bill = new byte[2];
        byte[] reject_bill = new byte[2];
        int out = 0;
        int rejected = 0;
        String result = "";
        // cassete_1 takes its count from bytes 6-7 and its rejects from 15-16, cassete_2 from
        // 10-11 and 17-18, and both entries read their error from byte 12.
        out_bill[0] = answ[6];
        out_bill[1] = answ[7];
        reject_bill[0] = answ[15];
        reject_bill[1] = answ[16];
        out = Integer.parseInt(new String(out_bill));
        rejected = Integer.parseInt(new String(reject_bill));
        result += "cassete_1:{dispense:\"" + out + "\", reject:\"" + rejected + "\", error:\"" + getError(answ[12]) + "\"}";

        out_bill[0] = answ[10];
        out_bill[1] = answ[11];
        reject_bill[0] = answ[17];
        reject_bill[1] = answ[18];
        out = Integer.parseInt(new String(out_bill));
        rejected = Integer.parseInt(new String(reject_bill));
        result += ",cassete_2:{dispense:\"" + out + "\", reject:\"" + rejected + "\", error:\"" + getError(answ[12]) + "\"}";
        return result;
    }

    public void sendAnswer(String answ) {
        // An empty summary sends the service's null output in place of a dispense object.
        if (answ.length() > 0)
            out("{command:\"dispense\", data:{" + answ + "}}");
        else
            Service.outNull();
    }


    /**
     * Pads both operands to 8 binary digits and XORs them character by character; equal characters
     * give 0 and differing ones 1, so 00000100 with 01010000 gives 01010100.
     */
    public static String xor(String binary1, String binary2) {
        if (binary1.length() < 8) {
            for (int n = binary1.length(); n < 8; n++) {
                binary1 = "0" + binary1;
            }
        }

        if (binary2.length() < 8) {
            for (int n = binary2.length(); n < 8; n++) {
                binary2 = "0" + binary2;
            }
        }

        char[] binary1Array = binary1.toCharArray();
        char[] binary2Array = binary2.toCharArray();

        String result = "";

        for (int i = 0; i < 8; i++) {
            int xorResult = binary1Array[i] ^ binary2Array[i];
            result = result.concat(Integer.toString(xorResult));
        }
        return result;
    }

    /**
     * @param num number of bills
     * @return hex codes of the tens and units digits, e.g. " 35 30"
     */
    public String getNumBillCode(int num) {
        // Integer division already floors, so ceil changes nothing: 25 gives tens 2 and unit 5,
        // and the characters '2' and '5' become " 32 35".
        int tens = (int) Math.ceil(num / 10);
        int unit = num - tens * 10;
        String t = tens + "";
        String u = unit + "";

        char c1 = t.charAt(0);
        char c2 = u.charAt(0);

        return " " + Integer.toHexString(c1) + " " + Integer.toHexString(c2);
    }

}
