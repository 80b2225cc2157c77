/*
 * Starts the service with no devices and sends a print request for each payment type, reusing one
 * data object and changing only id_payment_type. Collection types 101 and 102 are answered by
 * receiptPrinter getAnswer, and the rest by cashmachine onPrintFinish. Type 5 must report False,
 * and every other type True.
 */
package terminal.service;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

import terminal.ServiceProcess;

public class PrintTest {

    @Test
    public void printAnswersForEachPaymentType() throws Exception {
        JSONObject data = new JSONObject(new String(PrintTest.class.getResourceAsStream("/payment.json").readAllBytes(), StandardCharsets.UTF_8));
        try (ServiceProcess s = new ServiceProcess("").start()) {
            for (String type : new String[]{"7", "8", "11", "12", "13", "14", "15", "17", "20", "101", "102", "999", "5"}) {
                data.getJSONObject("payment").put("id_payment_type", type);
                s.send("{device:\"\", method:\"print\", data:" + data + "}");
                boolean collection = type.equals("101") || type.equals("102");
                s.await(collection ? "device:\"receiptPrinter\", method:\"getAnswer\"" : "device:\"cashmachine\", method:\"onPrintFinish\"",
                        type.equals("5") ? "data:\"False\"" : "data:\"True\"");
            }
        }
    }
}
