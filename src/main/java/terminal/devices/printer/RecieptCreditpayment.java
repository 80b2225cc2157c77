/*
 * Draws a one-page credit repayment receipt for a payment record held as JSON, through the
 * java.awt.print Printable callback. The constructor stores the record and fills a table keyed by
 * bank code and tables indexed by region. print then reads the record's payment, service and
 * service_payment objects and its top-level fields. It lays out the header, the amounts, two
 * chosen transaction parameters, an optional cancellation block and a footer, each at a fixed or
 * running y. A missing key or a bad number stops the page with a PrinterException, so nothing is
 * printed.
 */
package terminal.devices.printer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import terminal.service.Service;

public class RecieptCreditpayment implements Printable {

    /**
     * The payment record to print; print reads it again on each call.
     */
    public JSONObject data;

    /**
     * Maps the debit bank code from the payment's par_deb_bank to the bank line printed under the
     * header.
     */
    protected HashMap<String, String> bankNames;

    /**
     * The x coordinate of each bank's line. That line's y is always 52.
     */
    protected HashMap<String, Integer> bankNamesX;

    /**
     * Support text for region ids 0 to 2, filled in the constructor.
     */
    protected String support_line[] = new String[3];

    /**
     * First line of the refund notice for each region id; it is drawn only on a cancelled payment.
     */
    protected String refuse_line1[] = new String[3];

    /**
     * Second refund line, the address, for each region id, read with the same index as
     * refuse_line1.
     */
    protected String refuse_line2[] = new String[3];


    /**
     * bankNames and bankNamesX need the same keys. refuse_line1 and refuse_line2 are indexed by
     * region id, so each needs entries for ids 0 to 2.
     */
    public RecieptCreditpayment(JSONObject data) {
        this.data = data;
        bankNames = new HashMap<String, String>();
        bankNames.put("MSK_SM", "ОАО \"Примерный Банк\" ИНН 0000000001");
        bankNames.put("MSK_AS", "ОАО Банк \"Образец\" ИНН 0000000002");

        bankNamesX = new HashMap<String, Integer>();
        bankNamesX.put("MSK_SM", 20);
        bankNamesX.put("MSK_AS", 30);

        support_line[0] = "Техническая поддержка 000-00-00";
        support_line[1] = "Техническая поддержка 000-00-00";
        support_line[2] = "Техническая поддержка (0000) 00 00 00";

        refuse_line1[0] = "Возврат денег в Центральном офисе по адресу:";
        refuse_line1[1] = "Возврат денег в Центральном офисе по адресу:";
        refuse_line1[2] = "Возврат денег в Центральном офисе по адресу:";

        refuse_line2[0] = "г. Примерск, ул. Образцовая, д. 1";
        refuse_line2[1] = "г. Примерск, ул. Образцовая, д. 1";
        refuse_line2[2] = "г. Тестовск, ул. Пробная, д. 2";


    }


    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        // Only page 0 exists, so the print system gets NO_SUCH_PAGE for any later index.
        if (pageIndex != 0) {
            return NO_SUCH_PAGE;
        }
        // Region 0 is used when the payment has no id_region.
        int id_region = 0;

        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(Color.black);

        try
        {
            // The header image is read from header.png in the terminal directory. If that read
            // fails, the error is only printed and the rest of the receipt is still drawn.
            BufferedImage bufferedImage = ImageIO.read(new File(Service.terminalDir+"/header.png"));
            g2.drawRenderedImage(bufferedImage, AffineTransform.getTranslateInstance(0, 0));

        } catch (IOException e) {
            e.printStackTrace();
        }

        g2.setFont(new Font("Arial",Font.ITALIC,16));
        g2.drawString("ПримерныйБанк",0,20);

        g2.setFont(new Font("Arial",Font.ITALIC,8));
        g2.drawString("БАНКОВСКАЯ ГРУППА", 0, 30);

        Font f8 = new Font("Arial",Font.PLAIN,8);
        Font f8b = new Font("Arial",Font.BOLD,8);
        Font f7 = new Font("Arial",Font.PLAIN,7);
        Font f10 = new Font("Arial",Font.BOLD,10);

        try {
            JSONObject payment = this.data.getJSONObject("payment");
            // The service object is not drawn, but getJSONObject throws when the key is missing or
            // is not an object, so the record must still hold one.
            this.data.getJSONObject("service");
            JSONObject terminal_payment = this.data.getJSONObject("service_payment");
            // The bank line is drawn only for a code that both maps hold.
            if (payment.has("par_deb_bank") && this.bankNames.containsKey(payment.getString("par_deb_bank"))) {
                g2.setFont(new Font("Arial",Font.PLAIN,7));
                g2.drawString(this.bankNames.get(payment.getString("par_deb_bank")), this.bankNamesX.get(payment.getString("par_deb_bank")), 52);
            }

            // The amounts arrive as strings; a value that Float.parseFloat rejects ends in the
            // catch below.
            float paysum = Float.parseFloat(this.data.getString("paysum"));
            float restsum = Float.parseFloat(this.data.getString("restsum"));
            // The accepted amount is what was inserted minus the remainder, rounded to kopecks:
            // paysum "500" and restsum "20" print as "480.0", "500.10" and "20.05" as "480.05".
            float accsum = Math.round((paysum - restsum) * 100) / 100f;
            // Only a refuse value of 1 adds the cancellation block; any other integer gives a
            // normal receipt.
            int refuse = Integer.parseInt(this.data.getString("refuse"));
            g2.setFont(f10);
            g2.drawString("Квитанция #"+this.data.getString("id_payment"), 50, 70);
            g2.setFont(f7);
            g2.drawString(payment.getString("name") + " " + payment.getString("description"), 0, 90);
            g2.drawString("Сеанс: " + this.data.getString("uid") + " | " + terminal_payment.getString("uid"), 0, 100);


            g2.setFont(new Font("Arial",Font.BOLD,9));
            g2.drawString("Погашение кредита", 60,130);

            g2.setFont(f8b);
            g2.drawString("Дата платежа:", 0, 150);
            g2.setFont(f8);
            g2.drawString(payment.getString("datetime_create"), 70, 150);

            g2.setFont(f8b);
            g2.drawString("Сумма принятых средств:", 0, 162);
            g2.setFont(f8);
            // The float's toString is printed, so a whole amount shows one decimal place, as in
            // "480.0".
            g2.drawString(accsum + " " + this.data.getString("cur"), 125, 162);

            g2.setFont(f8b);
            g2.drawString("Комиссия по операции: ", 0, 174);
            g2.setFont(f8);
            g2.drawString(payment.getString("commission") + " " + this.data.getString("cur"), 110, 174);

            g2.setFont(f8b);
            // Running y for the variable part. Each printed parameter adds 12 before it is drawn,
            // so the first lands at 198 and the second at 210.
            int height = 186;
            JSONArray params = this.data.getJSONArray("transaction_param");
            for (int i = 0; i < params.length(); i ++) {
                JSONObject param = params.getJSONObject(i);
                String name = param.getString("param_name");
                // only the account and client name are printed on a credit receipt
                if (name.equals("account") || name.equals("client_name")) {
                    g2.setFont(new Font("Arial",Font.BOLD,8));
                    String s = param.getString("param_title") + ": " + param.getString("value");
                    height += 12;
                    g2.drawString(s, 0, height);
                }
            }

            if (payment.has("id_region")) {
                // The region id picks the refund lines; a value outside 0 to 2 throws an index
                // error when a cancelled receipt reads the arrays, and that also ends in the
                // catch.
                id_region = Integer.parseInt(payment.getString("id_region"));
            }
            if (refuse == 1) {
                g2.setFont(f8b);
                // The cancellation block goes below the last parameter: 12 down for the inserted
                // amount, 20 for the notice, then 10 for each address line. With both parameters
                // printed these fall at 222, 242, 252 and 262.
                height += 12;
                g2.drawString("Внесенная сумма:", 0, height);
                g2.setFont(f8);
                // The full inserted paysum is shown here, not the accepted amount.
                g2.drawString(paysum + " " + this.data.getString("cur"), 85, height);
                g2.setFont(new Font("Arial",Font.BOLD,12));
                height += 20;
                g2.drawString("ПЛАТЁЖ ОТМЕНЁН", 35, height);
                g2.setFont(f7);
                String s = this.refuse_line1[id_region];
                height += 10;
                g2.drawString(s, 17, height);
                s = this.refuse_line2[id_region];
                height += 10;
                g2.drawString(s, 30, height);
            }

            // The separator and the support line sit at fixed y 275 and 285, whatever height has
            // reached; the phone number comes from the record.
            g2.drawLine(0, 275, (int)pf.getImageableWidth(), 275);
            g2.setFont(f7);
            g2.drawString("Техническая поддержка " + this.data.getString("phone"), 33, 285);
        }catch (Exception e) {
            // Any failure in the block, such as a missing key, a wrong type, a bad number or a bad
            // region index, is logged to the service log before it is rethrown.
            Service.logStream.println(e.getMessage());
            e.printStackTrace();
            // a receipt that could not be drawn whole is not printed
            throw new PrinterException(e.getMessage());
        }

        return PAGE_EXISTS;
    }

}
