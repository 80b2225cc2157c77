package terminal.devices.cardreader;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

import terminal.devices.Device;
import terminal.service.Service;
import terminal.tools.HexTools;

/**
 * Runs a CardCommand sequence over the port, one command at a time. status stays DEVICE_WORKING
 * until the sequence ends.
 */
public class CardReader extends Device implements Runnable {
  public CardCommand curCommand;
  private String deviceAnswer = "";
  private String executingCommand = "";
  private String commandAnswer = "";
  private String readBy = "";

  public CardReader(Service service) {
    super(service);
    this.service = service;
    deviceName = "cardreader";
  }

  public void run() {
  }

  public void proceedPortBuffer(byte[] buffer, int len) throws UnsupportedEncodingException {
    // Reply bytes build up across serial events until a whole frame has arrived. sendCommand
    // clears them.
    deviceAnswer += HexTools.getHexString(buffer, len);
    String answer = deviceAnswer;
    byte[] baAnswer = HexTools.fromHexString(answer);
    // A frame is complete when its first byte is "06" and its byte count equals the length field
    // plus 6. For example, a field of "0005" means 11 bytes. A shorter buffer waits for more.
    if (answer.subSequence(0, 2).toString().equals("06") && answer.length() >= 8 && baAnswer.length == Integer.decode("0x" + answer.subSequence(4, 8)) + 6) {
      if (!curCommand.processor.equals("")) {
        try {
          Method processorMethod = curCommand.getClass().getMethod(curCommand.processor, String.class);
          Object result = processorMethod.invoke(curCommand, answer);
          // только данные по дорожке 1
          if (!curCommand.cardData.equals("")) {
            commandAnswer += curCommand.cardData;
          }

          // An empty next command ends the sequence and emits readBy^commandAnswer, for example
          // "intake^" followed by the track data.
          if (!result.toString().equals("")) {
            sendCommand(result.toString());
          } else {
            status = DEVICE_READY;
            out(readBy + "^" + commandAnswer);
          }
        } catch (Exception e) {
          // a reply that the processor can't read ends the sequence with an error
          status = DEVICE_READY;
          error = "BAD_ANSWER";
          debug = curCommand.name;
          out("");
        }
      }
    } else if (answer.subSequence(0, 2).toString().equals("15")) {
      // A "15" reply resends the current command.
      sendCommand(curCommand.name);
    }
  }

  // исполняемые команды
  public void executeCommand(JSONObject cmd) {
    method = "getAnswer";
    try {
      executingCommand = cmd.getString("command");
      try {
        // getDeclaredMethod finds only methods declared in CardReader itself. An unknown name is
        // answered with the exception's name as error.
        Method commandMethod = CardReader.class.getDeclaredMethod(cmd.getString("command"));
        int modifiers = commandMethod.getModifiers();
        if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
          commandMethod.invoke(this);
        }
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

  // приём карты
  public void readCardIntake() {
    // A busy reader keeps its running sequence and sends nothing.
    if (status == DEVICE_READY) {
      commandAnswer = "";
      readBy = "intake";
      status = DEVICE_WORKING;
      sendCommand("init");
    }

  }

  // выдача карты
  public void readCardWithdraw() {
    if (status == DEVICE_READY) {
      commandAnswer = "";
      readBy = "withdraw";
      status = DEVICE_WORKING;
      sendCommand("initWithdraw");
    }
  }

  // отправка команд
  public void sendCommand(String com) {
    curCommand = new CardCommand(com);
    // The procReadTrake* methods check this value for "withdraw".
    curCommand.status = readBy;
    String command = curCommand.getCommand();
    deviceAnswer = "";

    try {
      Thread.sleep(50);
    } catch (Exception e) {
    }

    writeToPort(command);
  }

  public static void main(String[] args) {
    try {
      CardReader crt = new CardReader(new Service());
      crt.connect();
      crt.readCardIntake();
      crt.readCardWithdraw();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}
