package terminal.devices;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import terminal.service.Service;
import terminal.tools.HexTools;

/**
 * Base for serial devices. connect() reads its settings from Service.prop keys prefixed with
 * deviceName, and subclasses override proceedPortBuffer to handle incoming bytes. status holds one
 * of the DEVICE_* constants.
 */
public class Device implements SerialPortEventListener, Runnable {
  volatile boolean flag = false;

  /**
   * Reads one reply for readToPort on a separate thread. It sets flag only when both hex strings
   * match the expected values; readToPort clears it before each read.
   */
  class ReplyReader implements Runnable {
    public void run() {
      byte[] b = new byte[1024];
      byte[] b1 = new byte[1024];
      log("zdes");
      try {
        log("pered chteniem");
        log(String.valueOf(portInputStream.available()));
        // Reads up to 30 bytes, then up to 10 more. If either read hits end of stream, flag keeps
        // its previous value.
        if (portInputStream.read(b, 0, 30) == -1 || portInputStream.read(b1, 0, 10) == -1 || (b == null | b1 == null)) {
        } else {
          String perv_otv=HexTools.getHexString(b, 1);
          String vtor_otv=HexTools.getHexString(b1, 5);
          log("Strochechka1^"+perv_otv+"^");
          log("Strochechka2^"+vtor_otv+"^");
          if (perv_otv.equals("10")) {
            log("зашел в первый иф");
            if (vtor_otv.equals("07002049e0")) {
              log("зашел во второй иф");
              flag = true;
            }
          }
        }
      } catch (IOException e) {
        log(e.getMessage());
      }
    }
  }

  ;

  // параметры устройства
  // порт
  protected String port = "";
  // паритет
  private int parity = 0;
  // скорость порта
  private int portRate = 9600;
  // сигнал RTS
  private boolean rts = true;

  private String os = "Linux";

  // константы состояния: устройство не подключено
  public static final int DEVICE_NOT_INIT = 0;
  // устройство готово для работы
  public static final int DEVICE_READY = 1;
  // порт занят
  public static final int DEVICE_PORT_BUSY = 2;
  // порт не найден
  public static final int DEVICE_PORT_NOT_FOUND = 3;
  // устройство работает
  public static final int DEVICE_WORKING = 10;

  // имеет значение код константы: 1 - готово для работы; 10 - работает; 0,2,3 - ошибка. Изначальное значение === 0
  public int status = DEVICE_NOT_INIT;
  // признак ОС Windows
  protected Boolean WinOS = null;
  // размер буфера полученных данных
  protected int bufferByte = 0;
  // источник события поключения к конкретному устройству
  protected String deviceName = "";
  // входящий поток данных от порта
  private InputStream portInputStream = null;
  // исходящий поток данных от порта
  private OutputStream portOutputStream = null;
  // сервис подключения устройства
  protected Service service = null;
  // добавление к формируемому выводу ошибки, если они есть
  protected String error = "";
  // добавление к формируемому выводу, при необходмости
  protected String debug = "";
  // тип события (метод, который вызвал устройство для отправки результата)
  protected String method = "";
  // свойство порта
  protected CommPort commPort = null;
  // милисекунды апаузы чтения порта
  protected int timeout = 0;

  public Device(Service service) {
    this.service = service;
    WinOS = System.getProperty("os.name").toLowerCase().indexOf("windows") > -1;
    // Sizes the buffer that serialEvent allocates on each DATA_AVAILABLE event.
    bufferByte = WinOS ? 1024 : 4096;
  }

  public void run() {
    try {
      connect();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // инициализация устройства
  public void init(JSONObject data) {
    String msg = "";
    try {
      if (connect()) {
        msg += "Connected (port=" + port + "; rate=" + portRate + "; parity=" + parity + "; rts=" + rts + "). ";
        msg += initDetails(data);
      } else {
        error = "Not connected (port=" + port + "; rate=" + portRate + "; parity=" + parity + "; rts=" + rts + ")";
      }
    } catch (Exception e) {
      error = "Not connected (port=" + port + "; rate=" + portRate + "; parity=" + parity + "; rts=" + rts + ")";
    }
    method = "onInit";
    out(msg);
  }

  // переопределяемая функция
  public String initDetails(JSONObject data) {
    return "";
  }

  public void setPort(String port) {
    this.port = port;
  }

  public void setPortRate(int portRate) {
    this.portRate = portRate;
  }

  // подключение к устройству
  public boolean connect() throws Exception {
    port = Service.prop.getProperty(deviceName + "_port", "");
    portRate = Integer.parseInt(Service.prop.getProperty(deviceName + "_portRate", ""));
    parity = Integer.parseInt(Service.prop.getProperty(deviceName + "_parity", ""));
    rts = Service.prop.getProperty(deviceName + "_rts", "1").equals("1");
    // An empty port returns false and leaves status unchanged.
    if (port.length() < 1) {
      return false;
    } else if (status == DEVICE_READY || status == DEVICE_WORKING) {
      return true;
    } else {
      CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(port);
      if (portIdentifier.isCurrentlyOwned()) {
        // Порт занят
        status = DEVICE_PORT_BUSY;
      } else {
        // Waits up to 2000 ms for the port, registering this class name as its owner.
        commPort = portIdentifier.open(this.getClass().getName(), 2000);
        if (commPort instanceof SerialPort) {
          SerialPort serialPort = (SerialPort) commPort;
          try {
            serialPort.setSerialPortParams(portRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, parity);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            serialPort.setDTR(true);
            serialPort.setRTS(rts);
            // порт подготовлен
            serialPort.notifyOnDataAvailable(true);
            // A timeout of 0 leaves the driver's receive timeout unchanged.
            if (timeout > 0) {
              serialPort.enableReceiveTimeout(timeout);
            }
            portInputStream = serialPort.getInputStream();
            portOutputStream = serialPort.getOutputStream();
            // The listener is registered after both streams are assigned, because serialEvent reads
            // portInputStream.
            serialPort.addEventListener(this);
          } catch (Exception e) {
            // a port that could not be set up is released, so a later init can open it again
            commPort.close();
            throw e;
          }
          // готов к работе
          status = DEVICE_READY;
          log("connected (port=" + port + "; rate=" + portRate + "; parity=" + parity + "; rts=" + rts + ")");
          return true;
        } else {
          commPort.close();
          status = DEVICE_PORT_NOT_FOUND;
        }
      }
      // Reached when the port is busy or is not a serial port. status tells which.
      return false;
    }

  }

  // входящий поток порта
  public void serialEvent(SerialPortEvent event) {
    switch (event.getEventType()) {
      case SerialPortEvent.DATA_AVAILABLE:
        byte[] readBuffer = new byte[bufferByte];
        int numBytes = 0;
        try {
          // On Windows bytes are read one at a time up to '\n', and the newline is not stored.
          if (WinOS) {
            int data;
            while ((data = portInputStream.read()) > -1) {
              if (data == '\n') {
                break;
              }
              readBuffer[numBytes++] = (byte) data;
            }
          } else {
            while (portInputStream.available() > 0 && numBytes < readBuffer.length) {
              numBytes += portInputStream.read(readBuffer, numBytes, readBuffer.length - numBytes);
            }
          }
          proceedPortBuffer(readBuffer, numBytes);
        } catch (IOException e) {
          log(e.getMessage());
        }
        break;
    }
  }

  // обработка и вывод полученных данных от порта
  public void proceedPortBuffer(byte[] buffer, int len) throws UnsupportedEncodingException {
    // For example, deviceName "barcode" and bytes "123\r" give {barcode:"123"}.
    String answer = "{" + deviceName + ":\"" + new String(buffer, 0, len, "UTF8").trim() + "\"}";
    out(answer);
  }

  // отправка данных в порт
  public boolean writeToPort(String command) {
    // command is hex text. System.exit does not return, so callers only ever see true.
    byte[] b = HexTools.fromHexString(command);
    try {
      portOutputStream.write(b);
      return true;
    } catch (IOException e) {
      log(e.getMessage());
      System.exit(-1);
      return false;
    }
  }


  /**
   * Waits a fixed 2000 ms, then returns flag. If flag is not set, the reader thread is stopped.
   * Meanwhile serialEvent gets no data events, so the reply goes to the reader thread alone.
   */
  public boolean readToPort() {
    flag = false;
    ((SerialPort) commPort).notifyOnDataAvailable(false);
    ReplyReader r = new ReplyReader();
    Thread t = new Thread(r);
    t.start();
    try {
      TimeUnit.MILLISECONDS.sleep(2000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    if (flag) {
      log("v pluse");
    }
    if (flag) {
      ((SerialPort) commPort).notifyOnDataAvailable(true);
      return true;
    } else {
      t.stop();
      ((SerialPort) commPort).notifyOnDataAvailable(true);
      return false;
    }
  }

  public void out(String answer) {
    Service.out(deviceName, method, answer, error, debug);
    // Cleared after every output, so each error or debug text goes with exactly one message.
    error = "";
    debug = "";
  }

  public void stopDevice(){ }

  /**
   * Requires a successful connect() first, since commPort is null until then.
   */
  public void closePort() {
    commPort.close();
  }

  // проверка связи с устройством
  public void ping(JSONObject data) {
    // Sends error and debug as empty strings, and leaves the fields themselves untouched.
    Service.out(deviceName, "ping", "{status:" + status + "}", "", "");
  }

  // вывод сообщений в лог
  public void log(String log) {
    Service.logStream.println(deviceName.toUpperCase() + "> " + log);
  }

  // хэш подписи
  public String sign(String str) {
    return HexTools.md5Hex(str + Service.rate + os);
  }

}
