/*
 * Paints one page of a bank-account top-up receipt from a JSON object. Its payment and topup
 * sections, plus the top-level uid, paysum, cur and phone, fill the fields. The constructor fills
 * lookup tables once, and print reads them: the bank table picks the line under the header, and
 * the payment's region number picks the refund text. An absent required key becomes a
 * PrinterException, while a missing deposit section only skips the minimum-amount check.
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

import org.json.JSONException;
import org.json.JSONObject;

import terminal.service.Service;

/**
 * Draws a bank-account top-up receipt from data. bankNames and bankNamesX are both keyed by the
 * par_deb_bank code. The bankNamesX value is passed as the x coordinate, and the baseline stays
 * fixed at 52.
 */
public class RecieptTopup implements Printable {
	public JSONObject data;
	protected HashMap<String,String> bankNames; 
	protected HashMap<String,Integer> bankNamesX; 
	
	protected String[] support_line = new String[3];
	/**
	 * print reads refuse_line1 and refuse_line2 at the region number, so only regions 0, 1 and 2
	 * have text. A larger or negative region raises ArrayIndexOutOfBoundsException when the
	 * cancellation block is drawn.
	 */
	protected String[] refuse_line1 = new String[3];
	protected String[] refuse_line2 = new String[3];
	
	public RecieptTopup(JSONObject data){
		this.data = data;
		bankNames = new HashMap<String,String>();
		bankNames.put("MSK_SM","ОАО \"Примерный Банк\"   ИНН 6732013898");
		bankNames.put("MSK_AS","ОАО Банк \"Образец\"   ИНН 6731035419");
		
		bankNamesX = new HashMap<String,Integer>();
		bankNamesX.put("MSK_SM",20);
		bankNamesX.put("MSK_AS",30);
		
		support_line[0] = "Техническая поддержка 555-00-00";
		support_line[1] = "Техническая поддержка 555-00-00";
		support_line[2] = "Техническая поддержка (4000) 55 00 01";
		
		refuse_line1[0] = "Возврат денег в Центральном офисе по адресу:";
		refuse_line1[1] = "Возврат денег в Центральном офисе по адресу:";
		refuse_line1[2] = "Возврат денег в Центральном офисе по адресу:";
		
		refuse_line2[0] = "г. Примерск, ул. Тестовая, д. 1";
		refuse_line2[1] = "г. Примерск, ул. Тестовая, д. 1";
		refuse_line2[2] = "г. Образцовск, ул. Пробная, д. 2";
	}
	
	/**
	 * Page 0 is the only page, and other indexes return NO_SUCH_PAGE. A font is set before each
	 * drawString group because the Graphics2D keeps whichever font was set last.
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {	
		if(pageIndex !=0 ){
			return Printable.NO_SUCH_PAGE;
		}
		
		// Stays at region 0 when the payment has no id_region key.
		int id_region = 0;
		
		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(Color.black);
		
		//header img
		try{
			// A missing header.png is logged and skipped, and the receipt still prints without the
			// image.
			BufferedImage bufferedImage = ImageIO.read(new File(Service.terminalDir + "/header.png"));
			g2.drawRenderedImage(bufferedImage, AffineTransform.getTranslateInstance(0, 0));
		}catch(IOException e){
			e.printStackTrace();
		}
		
		//name
		g2.setFont(new Font("Arial", Font.ITALIC,16));
		g2.drawString("ПримерныйБанк", 0, 20);
		
		g2.setFont(new Font("Arial", Font.ITALIC,8));
		g2.drawString("БАНКОВСКАЯ ГРУППА",0,30);
		
		Font f8 = new Font("Arial", Font.PLAIN,8);
		Font f8b = new Font("Arial", Font.BOLD, 8);
		Font f7 = new Font("Arial", Font.PLAIN,7);
		Font f10 = new Font("Arial", Font.BOLD,10);
		

		// If a required key is missing, a JSONException ends drawing at that point and fails the
		// print, so no partial receipt goes out.
		try {
			JSONObject payment = data.getJSONObject("payment");
			JSONObject topup = data.getJSONObject("topup");
			
			if(payment.has("par_deb_bank") && bankNames.containsKey(payment.getString("par_deb_bank"))){
				g2.setFont(new Font("Arial", Font.PLAIN,7));
				// Drawn only for a par_deb_bank code that bankNames and bankNamesX both hold.
				g2.drawString(bankNames.get(payment.getString("par_deb_bank")),bankNamesX.get(payment.getString("par_deb_bank")),52);
			}

			//id_payment
			g2.setFont(f10);
			g2.drawString("Квитанция #"+payment.getString("id_payment"), 50, 70);
			g2.setFont(f7);
			
			//provider title
			g2.drawString(payment.getString("name")+" "+payment.getString("description"),0,90);
		
			//сеанс
			g2.drawString("Сеанс: #"+ data.getString("uid"), 0, 100);
			
			g2.setFont(new Font("Arial", Font.BOLD,7));			
			g2.drawString("Пополнение банковского счета", 40, 130);			
			
			//счёт
			g2.setFont(f8b);
			g2.drawString("Р/счет:",0,150);
			g2.setFont(f8);
			g2.drawString(topup.getString("subacc"), 40, 150);
						

			//получатель
			String firstname = topup.getString("firstname");
			// Names are cut to initials: lastname "Smith", firstname "Ann" and middlename "Lee"
			// give "Smith A.L.", with the separating space coming from the firstname part.
			String middlename = topup.getString("middlename");
			String lastname = topup.getString("lastname");
			if(firstname.length()>0){
				firstname = " " + firstname.substring(0,1) + ".";
			}
			if(middlename.length()>0){
				middlename = middlename.substring(0,1) + ".";
			}
			
			g2.setFont(f8b);
			g2.drawString("Получатель:", 0,162);
			g2.setFont(f8);
			g2.drawString(lastname+firstname+middlename, 65, 162);
			
			g2.setFont(f8b);
			g2.drawString("Дата платежа:",0,174);
			g2.setFont(f8);
			g2.drawString(payment.getString("datetime_create"),70,174);

			
			g2.setFont(f8b);
			g2.drawString("Сумма принятых средств:",0,186);
			g2.setFont(f8);
			g2.drawString(data.getString("paysum")+" "+data.getString("cur"), 125, 186);
			
			g2.setFont(f8b);
			g2.drawString("Комиссия по операции: ", 0, 198);
			g2.setFont(f8);
			g2.drawString(payment.getString("commission")+" "+data.getString("cur"), 110, 198);
			
			// y moves down the page as the title wraps, and the first title line sits 10 below the
			// heading, at 220.
			int y = 210;
			
			//operation title
			g2.setFont(f8b);
			g2.drawString("Наименование операции:",0,y);
			g2.setFont(f7);
						
			String[] comments = payment.getString("title").split(" ");
			int cnt = comments.length;
			y += 10;
			
			String s = "";
			
			// wrap the title into lines of about 35 characters
			for(int i=0;i<cnt;i++){				
				// Each word adds a leading space. Once the line passes 35 characters it is drawn,
				// including the word that crossed the limit, and the next line goes 8 lower, so a
				// three-line title uses y 220, 228 and 236.
				s += " "+comments[i];
				if(s.length() > 35){
					g2.drawString(s,0,y);
					s = "";
					y += 8;
				}
			}
			
			if(s.length()>0){
				g2.drawString(s,0,y);
			}
			
			if(payment.has("id_region")){
				// A non-numeric id_region raises NumberFormatException, and the JSONException
				// handler below does not catch it.
				id_region = Integer.parseInt(payment.getString("id_region"));
			}		
			
			//separator
			g2.drawLine(0, 235, (int)pf.getImageableWidth(), 235);
			
			
			//support
			g2.setFont(f7);
			g2.drawString("Техническая поддержка "+data.getString("phone"),33,245);
			
			//refuse minim amount
			
			try{
				// A missing deposit section or minaddsumm key only prints a note and skips the
				// check, and the receipt still prints.
				JSONObject deposit = data.getJSONObject("deposit");
				
				float summ = Float.parseFloat(data.getString("paysum"));
				float minSumm = Float.parseFloat(deposit.getString("minaddsumm"));
				
				// For paysum "50" and minaddsumm "100", 50 < 100, so the cancellation heading and
				// the region's refund address are drawn below the support line.
				if(summ < minSumm){
					//refuse minim amount
					g2.setFont(new Font("Arial", Font.BOLD,12));
					g2.drawString("ПЛАТЁЖ ОТМЕНЁН", 35, 275);

					//refuse content
					g2.setFont(f7);
					g2.drawString(refuse_line1[id_region],17,285);
					g2.drawString(refuse_line2[id_region],30,295);
				}
				
			}catch(JSONException e){
				System.out.println("JSONException");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Only the exception message is carried into the PrinterException, and the stack trace
			// is printed here first.
			throw new PrinterException(e.getMessage());
		}

		return Printable.PAGE_EXISTS;
	}


}
