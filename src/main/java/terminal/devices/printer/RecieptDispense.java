/*
 * Renders a one-page cash-dispense receipt from a JSON object onto the graphics context the Java
 * print system supplies. The constructor fills the bank-name and x-position tables. It also fills
 * the support lines. print then draws a header image and titles, followed by payment and order
 * fields at fixed coordinates. Long recipient names are wrapped with explodeString. Any
 * JSONException while reading fields is rethrown as a PrinterException.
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
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import terminal.service.Service;

/**
 * Модель для печати чеков
 *
 */

public class RecieptDispense implements Printable{	
	/**
	 * Receipt source; the constructor stores it and print reads it on every call.
	 */
	public JSONObject data; 
	protected HashMap<String, String> bankNames;
	protected HashMap<String, Integer> bankNamesX;
	
	protected String[] support_line = new String[3];
	
	
	public RecieptDispense(JSONObject data){
		this.data = data;
		bankNames = new HashMap<String, String>();
		bankNames.put("MSK_SM", "ОАО \"Образец Кредит\" ИНН 0000000000");
		bankNames.put("MSK_AS", "ОАО Компания \"Эталон\" ИНН 0000000001");
		
		
		bankNamesX = new HashMap<String, Integer>();
		// bankNamesX must have the same keys as bankNames: print looks up the same par_deb_bank
		// code in both. The value is passed to drawString as the x coordinate of the bank line.
		bankNamesX.put("MSK_SM", 20);
		bankNamesX.put("MSK_AS", 30);

		support_line[0]="Техническая поддержка 000-00-00";
		support_line[1]="Техническая поддержка 000-00-00";
		support_line[2]="Техническая поддержка (0000) 00 00 00";
	}	
	
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		// The receipt is a single page, so any index past 0 reports NO_SUCH_PAGE and ends the job.
		if (pageIndex != 0) return NO_SUCH_PAGE;
		int id_region = 0;
		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(Color.black); // Цвет текста
		// Создание изображения из файла
		BufferedImage bufferedImage;
		try {
			bufferedImage = ImageIO.read(new File(Service.terminalDir + "/header.png"));
			// Помещение изображения в верхний левый угол
			g2.drawRenderedImage( bufferedImage,
			        AffineTransform.getTranslateInstance( 0.0, 0.0 ) );
		} catch (IOException e) {
			// A missing or unreadable header file is only logged, so the receipt still prints
			// without the image.
			e.printStackTrace();
		}
		
		g2.setFont(new Font("Arial", Font.ITALIC, 16));
		g2.drawString("ОбразецКредит",0,20);	
		g2.setFont(new Font("Arial", Font.ITALIC, 8));
		g2.drawString("БАНКОВСКАЯ ГРУППА",0,30);
		Font f8 = new Font("Arial", Font.PLAIN, 8);
		Font f8b = new Font("Arial", Font.BOLD, 8);
		Font f7 = new Font("Arial", Font.PLAIN, 7);
		Font f10 = new Font("Arial", Font.BOLD, 10);
		// data needs "payment" and "order" objects plus "uid", "phone", "paysum" and "cur". A
		// missing key fails the print, so no partial receipt goes out.
		try{
			JSONObject payment = data.getJSONObject("payment");
			JSONObject order = data.getJSONObject("order");
			// The bank line is drawn only for a known par_deb_bank code; an unknown or absent code
			// leaves that line blank.
			if (payment.has("par_deb_bank") && bankNames.containsKey(payment.getString("par_deb_bank"))){
				g2.setFont(new Font("Arial", Font.PLAIN, 7));
				g2.drawString(bankNames.get(payment.getString("par_deb_bank")), 
						bankNamesX.get(payment.getString("par_deb_bank")),
						52);
			}
			g2.setFont(f10);
			g2.drawString("Квитанция #"+payment.getString("id_payment"),50,70);
			g2.setFont(f7);
			g2.drawString(payment.getString("name")+" "+payment.getString("description"),0,90);
			
			g2.drawString("Сеанс: #"+data.getString("uid"),0,100);				
			
			g2.setFont(f8b);
			g2.drawString("Документ: ",0,136);
			g2.setFont(f8);
			g2.drawString("#"+order.getString("doc_id"),55,136);		
			
			g2.setFont(f8b);
			g2.drawString("Р/счет:",0,148);
			g2.setFont(f8);
			g2.drawString(order.getString("subacc"), 40, 148);
			
			String firstname = order.getString("firstname");
			String middlename = order.getString("middlename");
			String lastname = order.getString("lastname");
			
			// Initials are built only from non-empty names, so an empty first or middle name adds
			// nothing instead of failing on substring; e.g. "Petrov", "Ivan", "Sergeevich" give
			// "Petrov I.S.".
			if (firstname.length() > 0){
				firstname = " " + firstname.substring(0,1) + ".";
			}
			if (middlename.length() > 0){
				middlename = middlename.substring(0,1) + ".";
			}
			
			// Shortening the long business-form phrase keeps more names within the 25-character
			// wrap width below.
			lastname = lastname.replace("Индивидуальный предприниматель", "ИП"); 
			
			g2.setFont(f8b);
			g2.drawString("Получатель:",0,160);
			g2.setFont(f7);

			ArrayList<String> strings = explodeString(lastname +  firstname + middlename, 25);
			int start_y = 160;
			// A wrapped name starts one 6-pt step above the label baseline, so three lines fall at
			// y 154, 160 and 166, still above the next row at 172.
			if (strings.size() > 1){
				g2.setFont(f7);
				start_y = 160-6;
				for(int i = 0; i < strings.size(); i++){
					g2.drawString(strings.get(i), 70 , start_y);
					start_y += 6;
				}
			}else{
				g2.drawString(lastname +  firstname + middlename, 70, 160);
			}
			
			g2.setFont(f8b);
			g2.drawString("Дата выдачи:", 0, 172);
			g2.setFont(f8);
			g2.drawString(payment.getString("datetime_create"), 70, 172);
			
			if(payment.has("id_region"))
				id_region = Integer.parseInt(payment.getString("id_region"));
			
			// Separator line spans the printable width of the page format.
			g2.drawLine(0, 235, (int)pf.getImageableWidth(), 235);
			g2.setFont(f7);
			g2.drawString("Техническая поддержка "+ data.getString("phone"),33,245);
			
			// paysum is printed as a float, so "1500" appears as "1500.0".
			float summ = Float.parseFloat(data.getString("paysum"));
			g2.setFont(new Font("Arial", Font.BOLD, 7));
			g2.drawString("Выданная сумма: "+summ+" "+data.getString("cur"),0,184);

			g2.setFont(f8b);
			g2.drawString("Комиссия по операции: ",0,196);
			g2.setFont(f8);
			g2.drawString(payment.getString("commission")+" "+data.getString("cur"),110,196);
			g2.setFont(f8b);
			g2.drawString("Наименование операции:",0,208);
			g2.setFont(f8);
			g2.drawString(order.getString("comments"),0,220);
		}catch (JSONException e){
			e.printStackTrace();
			// Rethrowing makes the print job report failure instead of printing a partial receipt.
			throw new PrinterException(e.getMessage());
		}	
		

		return PAGE_EXISTS;
	}
	
	/**
	 * Splits text on single spaces and adds each word with a leading space, closing a chunk once
	 * it passes len characters. Only the first two overflowing chunks are closed; after that
	 * everything left, however long, goes into the last entry. Example with len 25: " Ivanov I.
	 * I." is 13 characters and comes back as one entry.
	 */
	public static ArrayList<String> explodeString(String text, int len){
		ArrayList<String> list = new ArrayList<String>();
		String[] comments = text.split(" ");
		int num = 0;
		String s = "";
		for (int i = 0; i < comments.length; i++){
			s += " " + comments[i];
		
			if (s.length() > len) {
				num++;
				if (num < 3){
					list.add(s);
					s = "";
				}	
			}
		}
		if (s.length() > 0){
			list.add(s);
		}
		return list;
	}

}
