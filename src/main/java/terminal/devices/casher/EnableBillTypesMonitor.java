/*
 * Loops on CashMachine.enableBillTypesMonitor while the static enable flag is set, returning
 * silently once it reports true. If the flag is cleared first, a set alarm-disable flag is reset
 * in place of calling stopMonitor, and the stop is logged.
 */
package terminal.devices.casher;

public class EnableBillTypesMonitor implements Runnable {

    private CashMachine oCashMachine;

    public EnableBillTypesMonitor(CashMachine pCashMachine) {
        this.oCashMachine = pCashMachine;
    }

    @Override
    public void run() {
        while (CashMachine.FLAG_ENABLE_BILL_TYPES == true) {
            if (oCashMachine.enableBillTypesMonitor() == true) {
                return;
            } else {
                continue;
            }
        }
        if (CashMachine.FLAG_ENABLE_BILL_TYPES_ALARM_DISABLE == true) {
            CashMachine.FLAG_ENABLE_BILL_TYPES_ALARM_DISABLE = false;
        } else {
            oCashMachine.stopMonitor();
        }
        oCashMachine.log("Bill types monitor thread is disabled");
    }

}
