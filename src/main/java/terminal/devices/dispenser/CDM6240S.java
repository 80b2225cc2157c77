package terminal.devices.dispenser;

import terminal.service.Service;

/**
 * Four-cassette dispenser with the frames of Dispenser_LCDM4000.
 */
public class CDM6240S extends Dispenser_LCDM4000 {

    public CDM6240S(Service myService) {
        super(myService);
    }
}
