/*
 * Draws a payment receipt onto a printer page from a JSON object that holds nested "payment",
 * "service" and "service_payment" objects plus top-level fields such as id_payment, paysum,
 * doc_sum, cur and phone. The constructor fills the lookup tables for bank names and regional
 * refund text, and print() reads them together with data on every page call. After the header
 * image and bank line, rows are laid out top to bottom with a running height. Each block advances
 * that height by 12 or 20 units, so a block of any length pushes the later ones down. A
 * JSONException in the recipient block and a bad refuse value are swallowed, while other failures
 * end in a PrinterException.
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
import org.json.JSONException;
import org.json.JSONObject;

import terminal.service.Command;
import terminal.service.Service;

public class RecieptSmolenskpayment implements Printable
{
    /**
     * print reads it afresh on every page call, so the original and each copy show the same
     * content.
     */
    public JSONObject data;
    /**
     * Keyed by the payment's par_deb_bank code. bankNamesX must hold the same keys, because both
     * maps are looked up with the same code.
     */
    protected   HashMap <String, String> bankNames;
    /**
     * Gives the x coordinate of the bank line in page units, so the MSK_SM name starts at 20 and
     * the MSK_AS name at 30.
     */
    protected   HashMap <String, Integer> bankNamesX;
    
    protected   String[] support_line = new String[3];
    /**
     * The refuse arrays are indexed by the payment's id_region, 0 to 2: refuse_line1 holds the
     * heading and refuse_line2 the office address used when the payment has no office_name_refuse.
     */
    protected   String[] refuse_line1 = new String[3];
    protected   String[] refuse_line2 = new String[3];
    
    public RecieptSmolenskpayment(JSONObject data)
    { 
        this.data = data;
        bankNames = new HashMap <String, String> ();
        bankNames.put("MSK_SM", "ОАО \"Пример Кредит\" ИНН 0000000000");  
        bankNames.put("MSK_AS", "ОАО \"Образец Кредит\" ИНН 0000000001");        
        
        bankNamesX = new HashMap <String, Integer> ();
        bankNamesX.put("MSK_SM", 20);
        bankNamesX.put("MSK_AS", 30);
        
        support_line[0] = "Техническая поддержка 000-00-00";  
        support_line[1] = "Техническая поддержка 000-00-00";  
        support_line[2] = "Техническая поддержка (0000) 00 00 00";
        
        refuse_line1[0] = "Возврат денег в Центральном офисе по адресу:";
        refuse_line1[1] = "Возврат денег в Центральном офисе по адресу:";        
        refuse_line1[2] = "Возврат денег в офисе по адресу:";        
        
        refuse_line2[0] = "г. Примерск, ул. Образцовая, д. 1";
        refuse_line2[1] = "г. Примерск, ул. Образцовая, д. 1";        
        refuse_line2[2] = "г. Условнинск, ул. Тестовая, д. 2";        
        
    }
        
    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
    {
        // Page 0 is the receipt and pages 1 to Command.PageCopy are copies, so a PageCopy of 1
        // prints pages 0 and 1.
        if (pageIndex > Command.PageCopy)return Printable.NO_SUCH_PAGE; 

        int height = 0;
        int padding = 0;
        int id_region = 0;
        
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(Color.black);
        
        g2.setPaint(Color.black);
        // Moves the origin to the printable corner, so every coordinate below is relative to the
        // imageable area.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        
        try {
            // The header image is read from the terminal directory on each page call; a read error
            // is only printed and the receipt is drawn without it.
            BufferedImage bufferedImage = ImageIO.read(new File(Service.terminalDir + "/header.png"));          
            g2.drawRenderedImage(bufferedImage, AffineTransform.getTranslateInstance(0,0));
        } catch (IOException e) {
                e.printStackTrace();
        }
        g2.setFont(new Font("Arial", Font.ITALIC, 16));
        g2.drawString("ПримерКредит",0, 20);
        
        g2.setFont(new Font("Arial", Font.ITALIC, 8)); 
        g2.drawString("БАНКОВСКАЯ ГРУППА", 0, 30);        
        
        Font f8 = new Font("Arial", Font.PLAIN, 8);
        Font f8b = new Font("Arial", Font.BOLD, 8);
        Font f7 = new Font("Arial", Font.PLAIN, 7);
        Font f10 = new Font("Arial", Font.BOLD, 10);

        try {                                                     
          JSONObject payment = data.getJSONObject("payment");
          JSONObject service = data.getJSONObject("service");
          JSONObject terminal_payment = data.getJSONObject("service_payment");

          // An unknown or absent bank code skips the bank line and leaves the rest of the layout
          // unchanged.
          if (payment.has("par_deb_bank") && bankNames.containsKey(payment.getString("par_deb_bank")))
          {
            g2.setFont(new Font("Arial", Font.PLAIN, 7));
            // The bankNamesX value is used as the x coordinate; y is fixed at 52.
            g2.drawString(bankNames.get(payment.getString("par_deb_bank")), 
                                           bankNamesX.get(payment.getString("par_deb_bank"))  ,52  );
          } 
          g2.setFont(f10);
          g2.drawString("Квитанция-извещение #" + data.getString("id_payment"), 10, 70);
          // Every page after the first is a copy and gets the copy mark under the title.
          if (pageIndex > 0)
          {
            g2.setFont(new Font("Arial", Font.PLAIN, 8));
            g2.drawString("(КОПИЯ) ", 75, 80);          
          }
          g2.setFont(f7);
          g2.drawString(payment.getString("name") + " " + payment.getString("description"), 0 ,90);         
          g2.drawString("Сеанс: " + data.getString("uid")+ " | "+ terminal_payment.getString("uid"), 0 ,100);
          g2.setFont(new Font("Arial", Font.BOLD, 9));
          g2.drawString("Оплата услуг", 75, 130);  
          
          g2.setFont(f8b);
          g2.drawString("Дата платежа:", 0, 150);
          g2.setFont(f8);
          g2.drawString(payment.getString("datetime_create"), 70, 150);            

          g2.setFont(f8b);
          g2.drawString("Сумма принятых средств:", 0, 162);
          g2.setFont(f8);
          String paysum = data.getString("paysum");
          String doc_sum = data.getString("doc_sum");
          // Prints the smaller of the two sums, compared as floats but shown as the original
          // string: paysum "100" and doc_sum "95.5" print "95.5". A non-numeric sum throws and
          // fails the print.
          if ( Float.parseFloat(paysum) < Float.parseFloat(doc_sum))
          {
            g2.drawString(data.getString("paysum") + " " + data.getString("cur") ,125, 162);
          } else {
            g2.drawString(data.getString("doc_sum") + " " + data.getString("cur") ,125, 162);
          }
          

          g2.setFont(f8b);
          g2.drawString("Комиссия по операции: ", 0, 174);
          g2.setFont(f8);
          g2.drawString(payment.getString("commission") + " " + data.getString("cur") ,110, 174);

          g2.setFont(f8b);
          g2.drawString("Получатель: ", 0, 186);
          // height is the baseline of the current row, and padding is the x position of the value
          // on that row.
          height = 186;
          padding = 60;
          
          g2.setFont(f8);
          // A title over 20 characters starts on the next row at x 0 and is split into
          // 40-character rows. An 85-character title draws rows at 198, 210 and 222, the last
          // holding 5 characters. A shorter title stays on the label row at x 60.
          if (service.getString("service_title").length() > 20)
          {
                padding = 0;
                for (int j = 0; j < service.getString("service_title").length(); j+=40)
                {
                    height += 12; 
                    if (service.getString("service_title").length() >= j+40)
                    {
                        g2.drawString(service.getString("service_title").substring(j,j+40), padding, height);
                    } else {
                        g2.drawString(service.getString("service_title").substring(j,service.getString("service_title").length()), padding, height);
                    }
                }
          } else {
                g2.drawString(service.getString("service_title"), padding, height);
          }
          JSONArray params = data.getJSONArray("transaction_param");
          String value_title = "";
          int end_str = 0;
          // Each parameter begins a new row with its bold title at x 0, and by default its value
          // goes on the same row at x 130.
          for (int i=0; i < params.length(); i++)
          {
              JSONObject k = params.getJSONObject(i);                      
              g2.setFont(new Font("Arial", Font.BOLD, 8));
              padding = 0;
              
              height += 12;                                 
              g2.drawString(k.getString("param_title")+ ": ",padding, height);

              padding = 130;

              g2.setFont(f8);
              
              // A title over 25 characters leaves no room for the value, which moves to the next
              // row at x 0.
              if (k.getString("param_title").length() > 25)
              {
                padding = 0;
                height += 12; 
              }
              
              // A value over 15 characters always starts on its own row at x 0 and wraps every 40
              // characters. The padding check adds that row only when the long-title case has not
              // already added it. With a short title and a 50-character value, height rises by 12,
              // 40 characters are drawn, then it rises by 12 again for the last 10.
              if (k.getString("value_title").length() > 15)
              {        
                
                if (padding != 0) height += 12; 
                for (int j = 0; j < k.getString("value_title").length(); j+=40)
                {
                    if (j != 0) height += 12; 
                    if (k.getString("value_title").length() >= j+40)
                    {
                        g2.drawString(k.getString("value_title").substring(j,j+40), 0, height);
                    } else {
                        g2.drawString(k.getString("value_title").substring(j,k.getString("value_title").length()), 0, height);
                    }
                }
              } else {
                g2.drawString(k.getString("value_title"), padding, height); 
              }
          }
          
          // The recipient list is optional. A missing array or field here ends the recipient rows
          // without failing the receipt, and rows already drawn stay on the page.
          try {
              JSONArray recipient = data.getJSONArray("recipient"); 
              for (int i=0; i < recipient.length(); i++)
              {
                  JSONObject k = recipient.getJSONObject(i);                
                  String amount = k.getString("amount");

                  g2.setFont(new Font("Arial", Font.BOLD, 8));
                  padding = 0;                
                  
                  height += 12;                 
                  String recipientname = k.getString("recipientname");
                  
                  // An empty name draws nothing but still leaves a blank row, because height was
                  // advanced above.
                  if (recipientname.length() > 0) 
                  {
                    // A parenthesised, semicolon-separated part is printed below the name, one item per line
                    if ( recipientname.contains("(") )
                    {
                        int chw_start = recipientname.indexOf("(");
                        int chw_end = recipientname.indexOf(")");
                        
                        // The name before "(" is cut to at most 27 characters, and its amount goes
                        // at x 170 rather than the 180 used for plain names, so that it fits
                        // beside it.
                        int name_end = chw_start > 27 ? 27 : chw_start;
                        g2.drawString(recipientname.substring(0, name_end) + ":  ", 0, height);
                        g2.setFont(f8);
                        g2.drawString(k.getString("amount")+ " " + data.getString("cur"), 170, height);
                        
                        // Removing "(" shifts the text left by one, so this substring ends with
                        // ")", which the loop below strips. For example, "Name(a;b)" gives start 4
                        // and end 8, leaving "a;b)", which prints as "a" and "b". Without ")" the
                        // items run to the end of the name.
                        recipientname = recipientname.replace("(", "");
                        recipientname = recipientname.substring( chw_start, chw_end < 0 ? recipientname.length() : chw_end );
                        
                        String[] chw = recipientname.split("\\;") ;
                        
                        for (int j=0; j < chw.length; j++)
                        {
                          height += 12;                 
                          g2.drawString(chw[j].replace(")",""), 20, height);  
                        } 
                        
                    } else {
                        g2.drawString(k.getString("recipientname") + ":  ", 0, height);
                        g2.setFont(f8);
                        g2.drawString(k.getString("amount")+ " " + data.getString("cur"), 180, height);
                    }
                  }                                                         
              }    
          } catch (JSONException e) {
              
          }

          // id_region defaults to 0. It picks the entry in the refuse arrays, so a value outside 0
          // to 2 throws at that lookup and fails the print through the outer catch.
          if (payment.has("id_region"))
          {
            // id_region arrives as a string; a non-numeric value throws and fails the print.
            id_region = Integer.parseInt(payment.getString("id_region"));
          }
          
          // The refund sum is printed as a float, so "150" appears as "150.0".
          float summ = Float.parseFloat(data.getString("paysum"));
          
          int refuse = 0;
          // A missing or non-numeric "refuse" leaves 0 and no refund block is drawn.
          try {
                    refuse = Integer.parseInt(data.getString("refuse"));
              } catch (JSONException | NumberFormatException e) {
          }   
        
          String office_name_refuse;
          // An office given with the payment overrides the region's default address.
          if (payment.has("office_name_refuse"))
          {
            office_name_refuse = payment.getString("office_name_refuse");
          } else {
              // The region's address is needed only when the payment is refused.
              office_name_refuse = refuse == 1 ? refuse_line2[id_region] : "";
          }          
          
          // A refused payment adds a cancellation title, the refund sum and the refund office,
          // each 20 units apart, with the address 12 below its heading.
          if (refuse == 1)
          {
              g2.setFont(f8b);
              
              g2.setFont(new Font("Arial", Font.BOLD, 12));

              height += 20;  
              g2.drawString("ПЛАТЁЖ ОТМЕНЁН", 35, height);

              g2.setFont(new Font("Arial", Font.BOLD, 8));
              String s = "СУММА К ВОЗВРАТУ: " + summ + " " + data.getString("cur");
              height += 20;  
              g2.drawString(s, 35, height);

              g2.setFont(f8);
              String s1 = refuse_line1[id_region];
              height += 20;  
              g2.drawString(s1, 0, height);
              height += 12;  
              g2.drawString(office_name_refuse, 0, height);                                                   
          }
          // The separator, support phone and thanks are drawn on every receipt, below whatever
          // height the blocks above reached.
          height += 10; 
          g2.drawLine(0, height, (int) pf.getImageableWidth(), height);

          g2.setFont(f7);
          String s = "Техническая поддержка " + data.getString("phone");
          height += 12; 
          g2.drawString(s, 33, height);          

          g2.setFont(new Font("Arial", Font.BOLD, 9));
          height += 12;
          g2.drawString("СПАСИБО!", 75, height);
        } catch (Exception e) {
          Service.logStream.println(e.getMessage());
          e.printStackTrace();
          // a receipt that could not be drawn whole is not printed
          throw new PrinterException(e.getMessage());
        }
        
        // Reached only when the page was drawn without an exception escaping the try block.
        return PAGE_EXISTS; 
    } //print
} //RecieptSmolenskpayment
