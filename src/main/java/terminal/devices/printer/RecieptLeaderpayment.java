/*
 * Draws a one-page payment receipt from a JSON record through the Printable callback. The
 * constructor stores the record and fills bank lookup maps and per-region refund text. print then
 * lays out the receipt top to bottom: header image, fixed titles, bank line, receipt number,
 * operation rows, up to five transaction parameters, an optional refusal block, an optional
 * remainder line and a footer with the support phone. One running height carries each row's
 * baseline, and any missing key or bad number aborts the page with a PrinterException.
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

import terminal.service.Service;

public class RecieptLeaderpayment implements Printable {
  /**
   * Read by print. It must hold payment, service and service_payment objects, a transaction_param
   * array and the strings id_payment, uid, paysum, cur and phone, or print fails.
   */
  public JSONObject       data;

  protected HashMap< String, String > bankNames;
  protected HashMap< String, Integer > bankNamesX;

  protected String[]      support_line = new String[3];
  /**
   * refuse_line1 and refuse_line2 are indexed by the payment's numeric id_region, so only regions
   * 0, 1 and 2 have text.
   */
  protected String[]      refuse_line1 = new String[3];
  protected String[]      refuse_line2 = new String[3];

  public RecieptLeaderpayment( JSONObject data ) {
    super();
    this.data = data;

    // Every code in bankNames must also be in bankNamesX. The second map gives the x offset of the
    // bank line.
    bankNames = new HashMap< String, String >();
    bankNames.put( "MSK_SM", "ОАО \"Образец Кредит\" " + "  " + "ИНН 6732013898" );
    bankNames.put( "MSK_AS", "ОАО \"Пример Финанс\" " + "  " + "ИНН 6731035419" );

    bankNamesX = new HashMap< String, Integer >();
    bankNamesX.put( "MSK_SM", 20 );
    bankNamesX.put( "MSK_AS", 30 );

    support_line[0] = "Техническая поддержка 555-01-01";
    support_line[1] = "Техническая поддержка 555-01-01";
    support_line[2] = "Техническая поддержка (0000) 55 01 02";

    refuse_line1[0] = "Возврат денег в Центральном офисе по адресу:";
    refuse_line1[1] = "Возврат денег в Центральном офисе по адресу:";
    refuse_line1[2] = "Возврат денег в Центральном офисе по адресу:";

    refuse_line2[0] = "г. Образцово, ул. Примерная, д. 1";
    refuse_line2[1] = "г. Образцово, ул. Примерная, д. 1";
    refuse_line2[2] = "г. Тестовск, ул. Условная, д. 2";
  }

  @Override
  public int print( Graphics g, PageFormat pf, int pageIndex ) throws PrinterException {
    BufferedImage bufferedImage;
    int id_region = 0;
    // The receipt has one page, so only page 0 is drawn and any later index reports NO_SUCH_PAGE.
    if ( pageIndex != 0 ) {
      return Printable.NO_SUCH_PAGE;
    }
    Graphics2D g2 = (Graphics2D) g;
    g2.setPaint( Color.black );
    try {
      // A missing or unreadable header image is only logged to stderr, and the rest of the receipt
      // is still drawn.
      bufferedImage = ImageIO.read( new File( Service.terminalDir + "/header.png" ) );
      g2.drawRenderedImage( bufferedImage, AffineTransform.getTranslateInstance( 0, 0 ) );
    } catch ( IOException e ) {
      e.printStackTrace();
    }

    g2.setFont(new Font( "Arial", Font.ITALIC, 16 ) );
    g2.drawString("ОбразецКредит", 0, 20);
    g2.setFont( new Font( "Arial", Font.ITALIC, 8 ) );
    g2.drawString( "БАНКОВСКАЯ ГРУППА", 0, 30 );

    Font f8 = new Font( "Arial", Font.PLAIN, 8 );
    Font f8b = new Font( "Arial", Font.BOLD, 8 );
    Font f7 = new Font( "Arial", Font.PLAIN, 7 );
    Font f10 = new Font( "Arial", Font.BOLD, 10 );
    // From here on, the first absent key or unparsable number jumps to the outer catch and fails
    // the whole page.
    try {
      JSONObject payment = data.getJSONObject( "payment" );
      JSONObject service = data.getJSONObject( "service" );
      JSONObject terminal_payment = data.getJSONObject( "service_payment" );


      // An unknown par_deb_bank draws no bank line.
      if (payment.has("par_deb_bank") && bankNames.containsKey(payment.getString("par_deb_bank"))) {
        g2.setFont(new Font("Arial", Font.PLAIN, 7));
        g2.drawString( bankNames.get(payment.getString("par_deb_bank")), bankNamesX.get(payment.getString("par_deb_bank")), 52);                
      }
      g2.setFont( f10 );
      g2.drawString( "Квитанция #" + data.getString( "id_payment" ), 50, 70 );
      g2.setFont( f7 );
      g2.drawString( payment.getString( "name" ) + " " + payment.getString( "description" ), 0, 90 );
      // Joins the top-level uid with the service_payment uid, so uids 17 and 42 print as "Сеанс:
      // 17 | 42".
      g2.drawString( "Сеанс: " + data.getString( "uid" ) + " | " + terminal_payment.getString( "uid" ), 0, 100 );

      // Each row below adds 12 before drawing, so each baseline sits 12 below the one before.
      int height = 110;
      g2.setFont( f8b );
      height += 12;
      g2.drawString( "Наименование операции:", 0, height );
      g2.setFont( f8 );
      height += 12;
      g2.drawString( "Оплата услуг через платежную систему Лидер", 0, height );
      g2.setFont( f8b );

      height += 12;
      g2.drawString( "Дата операции:", 0, height );
      g2.setFont( f8 );
      g2.drawString(payment.getString("datetime_create"), 75, height);
      
      g2.setFont( f8b );
      height += 12;
      g2.drawString( "Сумма принятых средств:", 0, height );
      g2.setFont( f8 );
      g2.drawString( data.getString( "paysum" ) + " " + data.getString( "cur" ), 125, height );
      
      g2.setFont( f8b );
      height += 12;
      g2.drawString( "Комиссия по операции: ", 0, height );
      g2.setFont( f8 );
      g2.drawString( payment.getString( "commission" ) + " " + data.getString( "cur" ), 110, height );

      g2.setFont( f8b );
      height += 12;
      g2.drawString( "Получатель: ", 0, height );
      g2.setFont( f8 );
      g2.drawString(service.getString( "service_title" ), 60, height);

      // Each parameter becomes one bold "title: value" row. The break after index 4 caps them at
      // five, so a sixth and later ones are not drawn.
      JSONArray params = data.getJSONArray( "transaction_param" );
      for ( int i = 0; i < params.length(); i++ ) {
        JSONObject k = params.getJSONObject( i );

        g2.setFont( new Font( "Arial", Font.BOLD, 8 ) );
        String s = k.getString( "param_title" ) + ": " + k.getString( "value_title" );
        height += 12;
        g2.drawString(s, 0, height );
        if ( i == 4 ) break;
      }
      // id_region is stored as a string. A non-numeric value throws here and fails the print even
      // when no refusal follows. Without the key, region 0 is used.
      if ( payment.has( "id_region" ) ) {
        id_region = Integer.parseInt( payment.getString( "id_region" ) );
      }
      
      // A missing or non-integer refuse counts as 0. Only the value 1 draws the refusal block, so
      // "2" adds nothing.
      int refuse = 0;
      try{
        refuse = Integer.parseInt(data.getString("refuse"));
      }
      catch(JSONException | NumberFormatException e){
        refuse = 0;
      }
      
      // Repeats the accepted sum, then draws a larger banner and the region's two refund lines. An
      // id_region outside 0 to 2 throws on the array access and fails the print.
      if ( refuse == 1) {
        g2.setFont( f8b );
        height += 12;
        g2.drawString( "Сумма принятых средств:", 0, height );
        g2.setFont( f8 );
        g2.drawString( data.getString( "paysum" ) + " " + data.getString( "cur" ), 125, height );
        
        g2.setFont(new Font("Arial", Font.BOLD, 12));
        height += 20;
        g2.drawString("ПЛАТЁЖ ОТМЕНЁН", 35, height);
        g2.setFont(f7);
        String s = refuse_line1[id_region];
        height += 10;

        g2.drawString(s, 17, height);
        s = refuse_line2[id_region];
        height += 10;
        g2.drawString(s, 30, height );
      }
      // A missing restsum counts as "0". Only a non-empty value other than exactly "0" prints, so
      // "0.00" still adds a remainder line.
      String restsum = data.has("restsum")?data.getString("restsum"):"0";
      if(restsum.length()>0 && !restsum.equals("0")) {
        g2.setFont(new Font("Arial", Font.BOLD, 8));
        height += 12;
        // Draws nothing visible. With the two steps, the remainder text lands 27 below the
        // previous row.
        g2.drawString("", 0, height);
        String s = "Сумма учтенного остатка: "+restsum;
        height += 15;
        g2.drawString(s, 0, height);
      }

      // The footer sits at y 310, or below the body where that reaches further. The body reaches
      // 182 after the recipient, 242 with five parameters, 294 with a refusal and 321 with a
      // remainder.
      height = Math.max( height, 300 );
      height += 10;
      // The separator spans the imageable width reported by the page format.
      g2.drawLine( 0, height, (int) pf.getImageableWidth(), height );
      
      g2.setFont( f7 );
      // The footer phone comes from data, and a missing phone key fails the page after everything
      // above has been drawn.
      String s = "Техническая поддержка " + data.getString( "phone" );
      height += 10;
      g2.drawString( s, 33, height );

      return Printable.PAGE_EXISTS;

    } catch ( Exception exc ) {
      // The caught exception is not attached as a cause, so only its message reaches the
      // PrinterException.
      Service.logStream.println( exc.getMessage() );
      exc.printStackTrace();
      // a receipt that could not be drawn whole is not printed
      throw new PrinterException( exc.getMessage() );
    }
  }
}
