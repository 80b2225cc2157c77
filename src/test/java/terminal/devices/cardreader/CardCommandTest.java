package terminal.devices.cardreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import terminal.tools.HexTools;

/** The command sequences of the F2 card reader: the next command that each reply leads to. */
public class CardCommandTest {

    // 06 F2 LLLL 'P'|'N' s1 s2 s3 s4 data CRC, as hex
    static String reply(char head, String status, String data) {
        byte[] body = (head + status + data).getBytes();
        return "06f2" + String.format("%04x", body.length) + HexTools.getHexString(body, body.length) + "0000";
    }

    static String next(String command, String readBy, String reply) throws Exception {
        CardCommand c = new CardCommand(command);
        c.status = readBy;
        return (String) CardCommand.class.getMethod(c.processor, String.class).invoke(c, reply);
    }

    @Test
    public void commandIsFramedWithLengthAndCrc() {
        assertEquals("F200034332318058", new CardCommand("readTrake1").getCommand().toUpperCase());
    }

    @Test
    public void intakeSequenceReadsTrack1AndEnds() throws Exception {
        assertEquals("cardIntake", next("init", "intake", reply('P', "0000", "")));
        assertEquals("ledGreenOn", next("cardIntake", "intake", reply('P', "0000", "")));
        assertEquals("readTrake1", next("ledGreenOn", "intake", reply('P', "0000", "")));
        CardCommand track1 = new CardCommand("readTrake1");
        assertEquals("readTrake2", track1.procReadTrake1(reply('P', "0000", ";123=45?")));
        assertEquals(";123=45?", track1.cardData);
        assertEquals("readTrake3", next("readTrake2", "intake", reply('P', "0000", "")));
        assertEquals("", next("readTrake3", "intake", reply('P', "0000", "")));
    }

    @Test
    public void withdrawSequenceReadsOnlyWhenACardIsInAndClearsTheBuffer() throws Exception {
        assertEquals("cardWithdraw", next("initWithdraw", "withdraw", reply('P', "0000", "")));
        assertEquals("readTrake1", next("cardWithdraw", "withdraw", reply('P', "0001", "")));
        assertEquals("clearBuffer", next("cardWithdraw", "withdraw", reply('P', "0006", "")));
        assertEquals("clearBuffer", next("readTrake3", "withdraw", reply('P', "0000", "")));
        assertEquals("", next("clearBuffer", "withdraw", reply('P', "0030", "")));
        assertEquals("ledOff", next("clearBuffer", "withdraw", reply('P', "0020", "")));
        assertEquals("openShutter", next("ledOff", "withdraw", reply('P', "0000", "")));
        assertEquals("", next("openShutter", "withdraw", reply('P', "0000", "")));
    }

    @Test
    public void negativeRepliesRetryTheInitOrEndTheSequence() throws Exception {
        assertEquals("init", next("init", "intake", reply('N', "0000", "")));
        assertEquals("initWithdraw", next("initWithdraw", "withdraw", reply('N', "0000", "")));
        assertEquals("", next("cardIntake", "intake", reply('N', "0000", "")));
        assertEquals("", next("readTrake1", "intake", reply('N', "0000", "")));
        assertEquals("clearBuffer", next("readTrake1", "withdraw", reply('N', "0000", "")));
        assertEquals("", next("cardWithdraw", "withdraw", reply('N', "0001", "")));
    }
}
