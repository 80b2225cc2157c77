/*
 * Builds framed card reader commands and decides from each reply which command comes next. The
 * constructor invokes the no-argument method named by its argument, which sets code, name and
 * processor. getCommand frames the hex text for code with F2, a four-digit length and a CRC. The
 * caller then passes the reply to the method named by processor, which splits it with takeAnswer
 * and returns the next command's name, or an empty string to end the sequence. status carries the
 * caller's mode, and cardData the track 1 text.
 */
package terminal.devices.cardreader;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

import terminal.tools.HexTools;

public class CardCommand {
  /**
   * Static and shared by all instances; every constructor call refills it, and only indexes 101 to
   * 115 are set, so the rest stay null.
   */
  private static String codes[] = new String[150];
  public String name;
  public String processor;
  /**
   * Set by the caller to the mode, such as "withdraw", that the track-reading handlers check.
   */
  public String status = "";
  public int code;
  /**
   * Filled only by procReadTrake1, with the decoded track 1 text.
   */
  public String cardData = "";
  private int commCount = 0;

  public CardCommand(String name) {
    // установка текста команды
    codes[101] = "433040303030";
    codes[102] = "4357303030";
    codes[103] = "4357313939";
    codes[104] = "4331313030303030303030";
    codes[105] = "433231";
    codes[106] = "433232";
    codes[107] = "433233";
    codes[108] = "4331323030303030303030";
    codes[109] = "433336";
    codes[110] = "434030";
    codes[111] = "433040323030";
    codes[112] = "43333233";
    codes[113] = "433332";
    codes[114] = "433330";
    codes[115] = "437A30";
    // An unknown or null name throws and is ignored, leaving code 0 and processor null, so getText
    // then returns null.
    try {
      Method commandMethod = this.getClass().getMethod(name);
      commandMethod.invoke(this);
    } catch (Exception e) {
    }
  }

  public String getText() {
    return codes[code];
  }

  // инициализация - IntakeCommand
  public void init() {
    // Each command method sets code, the index into codes, and processor, the name of the reply
    // handler the caller invokes.
    code = 101;
    name = "init";
    processor = "procInit";
  }

  // инициализация - WithdrawCommand
  public void initWithdraw() {
    code = 111;
    name = "initWithdraw";
    processor = "procInitWithdraw";
  }

  // установка таймера на карту - IntakeCommand
  public void setTimerIntake() {
    processor = "procSetTimerIntake";
    name = "setTimerIntake";
    code = 102;
  }

  // установка таймера на карту - WithdrawCommand
  public void setTimerWithdraw() {
    processor = "procSetTimerWithdraw";
    name = "setTimerWithdraw";
    code = 103;
  }

  // захват карты - IntakeCommand
  public void cardIntake() {
    processor = "procCardIntake";
    name = "cardIntake";
    code = 104;
  }

  // Чтение 1 дорожки
  public void readTrake1() {
    processor = "procReadTrake1";
    name = "readTrake1";
    code = 105;
  }

  // Чтение 2 дорожки
  public void readTrake2() {
    processor = "procReadTrake2";
    name = "readTrake2";
    code = 106;
  }

  // Чтение 3 дорожки
  public void readTrake3() {
    processor = "procReadTrake3";
    name = "readTrake3";
    code = 107;
  }

  // Возвращение карты
  public void cardWithdraw() {
    processor = "procCardWithdraw";
    name = "cardWithdraw";
    code = 108;
  }

  // очистить буфер карт
  public void clearBuffer() {
    processor = "procClearBuffer";
    name = "clearBuffer";
    code = 109;
  }

  // открыть шторку
  public void openShutter() {
    processor = "procOpenShutter";
    name = "openShutter";
    code = 110;
  }

  // задать режим индикации зеленого цвета - быстрое мигание
  public void ledGreenFlashing() {
    processor = "procLedGreenFlashing";
    name = "ledGreenFlashing";
    code = 112;
  }

  // включить зеленый цвет
  public void ledGreenOn() {
    processor = "procLedGreenOn";
    name = "ledGreenOn";
    code = 113;
  }

  // выключить все цвета
  public void ledOff() {
    processor = "procLedOff";
    name = "ledOff";
    code = 114;
  }

  // сброс устройства
  public void reset() {
    processor = "procReset";
    name = "reset";
    code = 115;
  }

  // обработка ответа - IntakeCommand
  public String procInit(String answer) {
    String[] aAnswer = takeAnswer(answer);
    String nextCommand = "";
    // "50" moves on to cardIntake and "4e" repeats init; any other code returns "" and ends the
    // sequence.
    if (aAnswer[0].equals("50")) {
      nextCommand = "cardIntake";
    } else if (aAnswer[0].equals("4e")) {
      nextCommand = "init";
    }
    return nextCommand;
  }

  // обработка ответа - WithdrawCommand
  public String procInitWithdraw(String answer) {
    String[] aAnswer = takeAnswer(answer);
    String nextCommand = "";
    if (aAnswer[0].equals("50")) {
      getStParams(aAnswer[3]);
      nextCommand = "cardWithdraw";
    } else if (aAnswer[0].equals("4e")) {
      nextCommand = "initWithdraw";
    }

    return nextCommand;
  }

  // обработка ответа - IntakeCommand
  public String procSetTimerIntake(String answer) {
    String[] aAnswer = takeAnswer(answer);
    String nextCommand = "";
    if (aAnswer[0].equals("50")) {
      nextCommand = "setTimerWithdraw";
    } else if (aAnswer[0].equals("4e")) {
      nextCommand = "init";
    }

    return nextCommand;
  }

  // обработка ответа - WithdrawCommand
  public String procSetTimerWithdraw(String answer) {
    String[] aAnswer = takeAnswer(answer);
    String nextCommand = "";
    if (aAnswer[0].equals("50")) {
      nextCommand = "cardWithdraw";
    } else if (aAnswer[0].equals("4e")) {
      nextCommand = "init";
    }

    return nextCommand;
  }

  // обработка ответа
  public String procCardIntake(String answer) {
    String[] aAnswer = takeAnswer(answer);
    String nextCommand = "";
    if (aAnswer[0].equals("50")) {
      // A captured card turns the green LED on next; "4e" and any other code end the sequence.
      nextCommand = "ledGreenOn";
    } else if (aAnswer[0].equals("4e")) {
      nextCommand = "";
    }
    return nextCommand;
  }

  // обработка ответа
  public String procReadTrake1(String answer) {
    String[] aAnswer = takeAnswer(answer);
    String nextCommand = "";
    if (aAnswer[0].equals("50")) {
      // aAnswer[5] is the data field in hex; it is turned into bytes and then into text with the
      // platform charset.
      String result = new String(HexTools.fromHexString(aAnswer[5]));
      cardData = result;
      nextCommand = "readTrake2";
    } else if (aAnswer[0].equals("4e")) {
      // A failed read ends an intake sequence but still goes on to clearBuffer during a withdraw.
      nextCommand = status.equals("withdraw") ? "clearBuffer" : "";
    }
    return nextCommand;
  }

  // обработка ответа
  public String procReadTrake2(String answer) {
    String[] aAnswer = takeAnswer(answer);
    String nextCommand = "";
    if (aAnswer[0].equals("50")) {
      String result = new String(HexTools.fromHexString(aAnswer[5]));
      nextCommand = "readTrake3";
    } else if (aAnswer[0].equals("4e")) {
      nextCommand = status.equals("withdraw") ? "clearBuffer" : "";
    }
    return nextCommand;
  }

  // обработка ответа
  public String procReadTrake3(String answer) {
    String[] aAnswer = takeAnswer(answer);
    String nextCommand = "";
    if (aAnswer[0].equals("50")) {
      String result = new String(HexTools.fromHexString(aAnswer[5]));
    }
    // Runs for any reply, so after track 3 only the mode decides: withdraw goes on to clearBuffer,
    // intake ends.
    nextCommand = status.equals("withdraw") ? "clearBuffer" : "";
    return nextCommand;
  }

  // обработка ответа
  public String procCardWithdraw(String answer) {
    String[] aAnswer = takeAnswer(answer);
    String nextCommand = "";
    // aAnswer[4] "30" to "37" gives the status bits; any other value reads as all clear.
    Boolean[] st0 = getStParams(aAnswer[4]);
    if (aAnswer[0].equals("50")) {
      // st0[2] is the lowest status bit, true for "31", "33", "35" and "37"; when set the tracks
      // are read, otherwise the buffer is cleared.
      nextCommand = st0[2] ? "readTrake1" : "clearBuffer";
    } else if (aAnswer[0].equals("4e")) {
      nextCommand = "";
    }
    return nextCommand;
  }

  // обработка ответа
  public String procClearBuffer(String answer) {
    String[] aAnswer = takeAnswer(answer);
    Boolean[] st1 = getStParams(aAnswer[3]);
    // Only aAnswer[3] decides here: a set lowest bit ends the sequence, otherwise the LED is
    // switched off and the shutter opened after it.
    return st1[2] ? "" : "ledOff";
  }

  // обработка ответа
  public String procOpenShutter(String answer) {
    takeAnswer(answer);
    return "";
  }

  // обработка ответа
  public String procLedGreenFlashing(String answer) {
    // The reply is not read; this step always leads to cardIntake.
    return "cardIntake";
  }

  // обработка ответа
  public String procLedGreenOn(String answer) {
    takeAnswer(answer);
    return "readTrake1";
  }

  // обработка ответа
  public String procLedOff(String answer) {
    return "openShutter";
  }

  // обработка ответа
  public String procReset(String answer) {
    return "init";
  }

  // вычленение отдельных частей ответа
  public String[] takeAnswer(String answer) {
    // Offsets count hex characters, two per byte: aAnswer[0] to [4] are bytes 4 to 8, and
    // aAnswer[5] runs from byte 9 up to the last two bytes, which are dropped. A reply shorter
    // than 22 characters makes subSequence throw, which CardReader reports as BAD_ANSWER.
    String[] aAnswer = new String[6];
    aAnswer[0] = answer.subSequence(8, 10).toString();
    aAnswer[1] = answer.subSequence(10, 12).toString();
    aAnswer[2] = answer.subSequence(12, 14).toString();
    aAnswer[3] = answer.subSequence(14, 16).toString();
    aAnswer[4] = answer.subSequence(16, 18).toString();
    aAnswer[5] = answer.subSequence(18, answer.length() - 4).toString();

    return aAnswer;
  }

  // процедура составления команды
  public String getCommand() {
    String cleanComm = getText();

    // For example codes[105] "433231" is 3 bytes, so the frame is "F20003433231" followed by the
    // CRC of that whole string.
    String comm = "F2" + getCommandLenght(cleanComm) + cleanComm;
    return comm + getCrc(comm);
  }

  // функция получения контрольной суммы
  protected String getCrc(String command) {
    String crc = "";
    try {
      // four lowercase hex digits, so 0x0a1b becomes "0a1b"
      crc = String.format("%04x", HexTools.crc16(HexTools.fromHexString(command)));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return crc;
  }

  //Получение ассива bool , в зависимости от параметра St(состояния) кард ридера. Представления St в виде ascii строки
  public Boolean[] getStParams(String st) {
    // Each status value is an ASCII digit from "30" to "37" whose number gives three bits,
    // aAnswer[0] the highest; "35" (5, binary 101) gives true, false, true. Any other input leaves
    // all three false.
    Boolean[] aAnswer = {false, false, false};
    if (st.equals("30")) {
      aAnswer[0] = false;
      aAnswer[1] = false;
      aAnswer[2] = false;
    }
    if (st.equals("31")) {
      aAnswer[0] = false;
      aAnswer[1] = false;
      aAnswer[2] = true;
    }
    if (st.equals("32")) {
      aAnswer[0] = false;
      aAnswer[1] = true;
      aAnswer[2] = false;
    }
    if (st.equals("33")) {
      aAnswer[0] = false;
      aAnswer[1] = true;
      aAnswer[2] = true;
    }
    if (st.equals("34")) {
      aAnswer[0] = true;
      aAnswer[1] = false;
      aAnswer[2] = false;
    }
    if (st.equals("35")) {
      aAnswer[0] = true;
      aAnswer[1] = false;
      aAnswer[2] = true;
    }
    if (st.equals("36")) {
      aAnswer[0] = true;
      aAnswer[1] = true;
      aAnswer[2] = false;
    }
    if (st.equals("37")) {
      aAnswer[0] = true;
      aAnswer[1] = true;
      aAnswer[2] = true;
    }

    return aAnswer;
  }

  // вычесление и дополнение до 4 нулями значения длинны команды
  protected String getCommandLenght(String command) {
    byte[] baCommand = HexTools.fromHexString(command);
    // The byte count becomes lowercase hex padded with zeros to four digits, so 11 bytes give
    // "000b"; a count above ffff would give more than four digits.
    String comLenght = Integer.toHexString(baCommand.length);
    while (comLenght.length() < 4) {
      comLenght = "0" + comLenght;
    }
    return comLenght;
  }


}
