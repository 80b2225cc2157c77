package terminal.devices.keyboard;

import terminal.devices.Device;
import terminal.service.Service;

/**
 * The kiosk keyboard. Device.run connects it when the service starts, and Device's own reading
 * sends each input as {keyboard:"..."}.
 */
public class KeyboardReader extends Device {

    public KeyboardReader(Service service) {
        super(service);
        deviceName = "keyboard";
    }
}
