package terminal.devices.barcodereader;

import java.io.UnsupportedEncodingException;

import terminal.devices.Device;
import terminal.service.Service;

public class BarCodeReader extends Device implements Runnable {
  String barcode = "";

  public BarCodeReader(Service service) {
    super(service);
    this.service = service;
    // Selects the barcode_* properties read by connect().
    deviceName = "barcode";
  }

  /**
   * Empty, so starting this object as a thread does not connect.
   */
  public void run() {
  }

  /**
   * Each call emits one {barcode:"..."} message, with quotes and backslashes in the code escaped.
   * The text is decoded with the platform default charset.
   */
  public void proceedPortBuffer(byte[] buffer, int len) throws UnsupportedEncodingException {
    method = "setBarcode";
    String code = new String(buffer, 0, len);
    barcode += code;
    log("barcode: " + code);
    String answer = "{barcode:\"" + code.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    out(answer);
    barcode = "";
  }

}
