/*
 * Turns a named card-reader command into a framed hex request at construction, and later splits
 * one hex reply into status fields and payload. The constructor looks the name up in a fixed
 * table. It wraps the code with PrepareCommand, except for the single-byte ack and cancel codes,
 * and getRequest hands the result to the caller for writing. proceedResponse fills Response and
 * marks the handler as answered. flushResponse takes the filled array out and leaves a fresh one
 * behind.
 */
package terminal.devices.cardreader_ict3k5;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import terminal.tools.HexTools;

public class CardHandler_ict3k5 {
    private HashMap<String, String> commandMap;
    private String Command;
    private String Request;
    /**
     * Six hex fields of the last reply: indexes 0 to 4 hold one byte each, and index 5 holds the
     * payload.
     */
    public String[] Response = new String[6];
    /**
     * Null until proceedResponse runs, which is how isResponse tells an answered handler from a
     * fresh one.
     */
    private Boolean ResponseStatus;

    public CardHandler_ict3k5(String CommandName) {

        commandMap = new HashMap<String, String>();

        commandMap.put("initialize", "43303033323431303031303030");
        commandMap.put("ack", "06");
        commandMap.put("cancel", "04");
        commandMap.put("status_request", "433130");
        commandMap.put("entry", "43323030");
        commandMap.put("entry_valid", "43323031");
        commandMap.put("eject", "433330");
        commandMap.put("capture", "433331");
        commandMap.put("retrieve", "433430");
        commandMap.put("led_off", "433530");
        commandMap.put("led_green", "433531");
        commandMap.put("led_red", "433532");
        commandMap.put("led_orange", "433533");
        commandMap.put("indicate_tracks", "433637");
        commandMap.put("read_track1", "433639");
        commandMap.put("read_track2", "433632");
        commandMap.put("read track3", "433633");
        commandMap.put("read_jis", "433634");
        commandMap.put("read_all_tracks", "433635");

        Command = CommandName;
        // Cancel and ack go out as bare codes, and every other name is framed; callers must pass a
        // name present in the map.
        Request = !Command.equals("cancel") && !Command.equals("ack") ?PrepareCommand(commandMap.get(CommandName)):commandMap.get(CommandName);

    }

    public String getCommand() {
        return Command;
    }

    public String getRequest() {
        return Request;
    }

    public String[] flushResponse() {
        String[] buf = Response;
        Response = new String[6];
        return buf;
    }

    private String PrepareCommand(String command) {
        // frame: F2 + 4-digit hex length + command + crc
        byte[] baCommand = HexTools.fromHexString(command);
        // The length counts bytes, not hex characters: "433130" is 3 bytes, padded below to
        // "0003", giving "F20003433130" before the check value.
        String comLenght = Integer.toHexString(baCommand.length);
        while (comLenght.length() < 4) comLenght = "0" + comLenght;


        String comm = "F2" + comLenght + command;
        String crc="";
        try {
            // The check value covers the start byte, length and command together and is written as
            // exactly four lowercase hex digits; if the call throws, crc stays empty.
            crc = String.format("%04x", HexTools.crc16(HexTools.fromHexString(comm)));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return comm + crc;
    }

    public Boolean proceedResponse(String raw) {
        // split the reply into status fields and payload, dropping the trailing crc
        Response[0] = raw.subSequence(8, 10).toString();
        Response[1] = raw.subSequence(10, 12).toString();
        Response[2] = raw.subSequence(12, 14).toString();
        Response[3] = raw.subSequence(14, 16).toString();
        Response[4] = raw.subSequence(16, 18).toString();
        // A reply shorter than 22 hex characters makes subSequence throw, which the reader catches
        // and logs.
        Response[5] = raw.subSequence(18, raw.length() - 4).toString();
        ResponseStatus = true;

        return true;
    }

    public Boolean isResponse() {

        return ResponseStatus != null;
    }

    public Boolean isResponseError() {
        return false;
    }

}
