package terminal.devices.printer;

import org.json.JSONObject;

/**
 * Bank payment receipt, drawn in the service payment layout.
 */
public class RecieptBankpayment extends RecieptDirectpayment {

    public RecieptBankpayment(JSONObject data) {
        super(data);
    }
}
