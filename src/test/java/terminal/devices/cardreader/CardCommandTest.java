/*
 * Checks the card reader's command framing and its reply handling without a port. reply builds
 * each reply frame. next runs the handler method that a command names on that reply and returns
 * the command to send next, where an empty string ends the sequence. The last test drives a
 * CardReader whose writeToPort and out are overridden to record what it would send and report.
 */
package terminal.devices.cardreader;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import terminal.devices.Device;
import terminal.devices.cardreader_ict3k5.CardHandler_ict3k5;
import terminal.service.Service;
import terminal.tools.HexTools;

/** The command sequences of the F2 card reader: the next command that each reply leads to. */
public class CardCommandTest {

    @BeforeClass
    public static void log() {
        Service.logStream = System.out;
    }

    // 06 F2 LLLL 'P'|'N' s1 s2 s3 s4 data CRC, as hex
    static String reply(char head, String status, String data) {
        // The length field counts the head, status and data bytes. For example, reply('P', "0000",
        // "") has a 5-byte body and gives 06f20005, then 5030303030, then a zero CRC field.
        byte[] body = (head + status + data).getBytes();
        return "06f2" + String.format("%04x", body.length) + HexTools.getHexString(body, body.length) + "0000";
    }

    static String next(String command, String readBy, String reply) throws Exception {
        CardCommand c = new CardCommand(command);
        // status tells the handlers whether the sequence is an intake or a withdraw, which changes
        // the command that follows some replies.
        c.status = readBy;
        // processor holds the name of a public method that takes the reply string. Reflection
        // calls it, so each command is tested through its own handler.
        return (String) CardCommand.class.getMethod(c.processor, String.class).invoke(c, reply);
    }

    @Test
    public void commandIsFramedWithLengthAndCrc() {
        assertEquals("F200034332318058", new CardCommand("readTrake1").getCommand().toUpperCase());
        assertEquals("0150", new CardCommand("init").getCrc("F20003433239"));
        assertEquals("F2000343353009EE", new CardHandler_ict3k5("led_off").getRequest().toUpperCase());
    }

    @Test
    public void intakeSequenceReadsTrack1AndEnds() throws Exception {
        assertEquals("cardIntake", next("init", "intake", reply('P', "0000", "")));
        assertEquals("ledGreenOn", next("cardIntake", "intake", reply('P', "0000", "")));
        assertEquals("readTrake1", next("ledGreenOn", "intake", reply('P', "0000", "")));
        CardCommand track1 = new CardCommand("readTrake1");
        // The track data after the status bytes is kept in cardData.
        assertEquals("readTrake2", track1.procReadTrake1(reply('P', "0000", ";123=45?")));
        assertEquals(";123=45?", track1.cardData);
        assertEquals("readTrake3", next("readTrake2", "intake", reply('P', "0000", "")));
        assertEquals("", next("readTrake3", "intake", reply('P', "0000", "")));
    }

    @Test
    public void withdrawSequenceReadsOnlyWhenACardIsInAndClearsTheBuffer() throws Exception {
        assertEquals("cardWithdraw", next("initWithdraw", "withdraw", reply('P', "0000", "")));
        // In a withdraw the status decides the step: 0001 goes on to reading the tracks, and 0006
        // goes to clearing the buffer.
        assertEquals("readTrake1", next("cardWithdraw", "withdraw", reply('P', "0001", "")));
        assertEquals("clearBuffer", next("cardWithdraw", "withdraw", reply('P', "0006", "")));
        assertEquals("clearBuffer", next("readTrake3", "withdraw", reply('P', "0000", "")));
        // After clearBuffer, 0030 ends the withdraw, while 0020 turns the led off and then opens
        // the shutter.
        assertEquals("", next("clearBuffer", "withdraw", reply('P', "0030", "")));
        assertEquals("ledOff", next("clearBuffer", "withdraw", reply('P', "0020", "")));
        assertEquals("openShutter", next("ledOff", "withdraw", reply('P', "0000", "")));
        assertEquals("", next("openShutter", "withdraw", reply('P', "0000", "")));
    }

    @Test
    public void negativeRepliesRetryTheInitOrEndTheSequence() throws Exception {
        // A negative reply to either init repeats that init. In an intake a negative reply ends
        // the sequence, while in a withdraw the next command depends on the step and the status.
        assertEquals("init", next("init", "intake", reply('N', "0000", "")));
        assertEquals("initWithdraw", next("initWithdraw", "withdraw", reply('N', "0000", "")));
        assertEquals("", next("cardIntake", "intake", reply('N', "0000", "")));
        assertEquals("", next("readTrake1", "intake", reply('N', "0000", "")));
        assertEquals("clearBuffer", next("readTrake1", "withdraw", reply('N', "0000", "")));
        assertEquals("", next("cardWithdraw", "withdraw", reply('N', "0001", "")));
        assertEquals("ledOff", next("clearBuffer", "withdraw", reply('N', "00E0", "")));
    }

    @Test
    public void readerWaitsForAWholeFrameAndEndsOnAnUnreadableOne() throws Exception {
        List<String> written = new ArrayList<>();
        List<String> answers = new ArrayList<>();
        CardReader r = new CardReader(null) {
            public boolean writeToPort(String command) {
                written.add(command);
                return true;
            }

            public void out(String answer) {
                answers.add(error + "|" + answer);
            }
        };
        r.status = Device.DEVICE_READY;
        r.readCardIntake();
        byte[] frame = HexTools.fromHexString(reply('P', "0000", ""));
        // The frame arrives in two chunks, and the reader must wait for the second before writing.
        // Only two writes are seen: the first command and the one sent after the whole reply.
        r.proceedPortBuffer(frame, 1);
        r.proceedPortBuffer(java.util.Arrays.copyOfRange(frame, 1, frame.length), frame.length - 1);
        assertEquals(2, written.size());
        byte[] shortFrame = HexTools.fromHexString("06f2000150" + "0000");
        // This frame's length field covers only the head byte and leaves out the status bytes, so
        // the reader reports BAD_ANSWER and returns to ready.
        r.proceedPortBuffer(shortFrame, shortFrame.length);
        assertEquals("[BAD_ANSWER|]", answers.toString());
        assertEquals(Device.DEVICE_READY, r.status);
    }
}
