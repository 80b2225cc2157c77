/*
 * Paints a one-page receipt through the java.awt.print Printable callback, with every text value
 * after the header image a fixed literal placed at absolute coordinates. print draws the bank
 * header, the payment details and a footer in one pass. It relies on the static explodeString
 * helper to break the recipient name into short lines. The helper is public and static, so it can
 * be called without an instance.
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
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import terminal.service.Service;

public class RecieptTest_old implements Printable {
	public JSONObject data;
	
	public RecieptTest_old(JSONObject data){
		this.data = data;
	}
	
	public int print(Graphics g, PageFormat pf, int pageIndex) {	
		// Only page 0 exists, so any other index returns NO_SUCH_PAGE and the print system treats
		// the job as one page.
		if(pageIndex !=0 ){
			return Printable.NO_SUCH_PAGE;
		}
		
		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(Color.black);
		
		//header img
		try{
			// A missing or unreadable header.png in the terminal directory only prints a stack
			// trace, and the rest of the receipt is still drawn.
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

		//id_payment
		g2.setFont(f10);
		g2.drawString("Квитанция #12364", 50, 70);
		g2.setFont(f8);

		//терминал, сеанс
		g2.drawString("Терминал 7 (тестовый терминал)", 0, 100);
		g2.drawString("Сеанс: #45234",140,100);
		
		
		
		//document
		g2.setFont(f8b);
		g2.drawString("Документ: ", 0, 124);
		g2.setFont(f8);
		g2.drawString("#123321456432", 55, 124);
		
		//счёт
		g2.setFont(f8b);
		g2.drawString("Счёт №:",0,136);
		g2.setFont(f8);
		g2.drawString("408178108000000002623", 40, 136);
		
		//получатель
		g2.setFont(f8b);
		g2.drawString("Получатель:", 0, 148);
		g2.setFont(f7);
		
		ArrayList<String> strings;
		
		String recipient_name = "ИП Тестова Мария Ивановна ИП Тестова Мария Ивановна ИП Тестова Мария Ивановна ИП Тестова Мария Ивановна";

		// With a 25-character limit the sample name becomes three lines: two lines that were split
		// off and a remainder of about 52 characters that holds the rest.
		strings = explodeString(recipient_name,25);
		int start_y = 148;
		if(strings.size()>1){
			g2.setFont(f7);
			// A multi-line name starts 6 units above the label baseline of 148 and moves down 6
			// per line, so three lines land at 142, 148 and 154.
			start_y -= 6;
			for(int i=0;i<strings.size();i++){
				g2.drawString(strings.get(i),60,start_y);
				start_y+=6;
			}
		}else{
			g2.drawString("ИП Тестова Мария Ивановна", 60, 148);
		}
				
		g2.setFont(f8b);
		g2.drawString("Дата платежа:",0,160);
		g2.setFont(f8);
		g2.drawString("2010-10-10 12:12:12",70,160);

		g2.setFont(f8b);
		g2.drawString("Сумма:",0,172);
		g2.setFont(f8);
		g2.drawString("1000 RUR", 35, 172);
		
		g2.setFont(f8b);
		g2.drawString("Источник поступления:",0,184);
		g2.setFont(f7);
		g2.drawString("Пополнение банковского счета:",0,196);
		
		//separator
		g2.drawLine(0, 235, (int)pf.getImageableWidth(), 235);
		
		
		//support
		g2.setFont(f7);
		g2.drawString("Техническая поддержка 555-00-00",33,245);
		
		
		//ТЕСТОВЫЙ ЧЕК
		g2.setFont(new Font("Arial", Font.BOLD,12));
		g2.drawString("ТЕСТОВЫЙ ЧЕК", 35, 275);
		
		//refuse content
		g2.setFont(f7);
		g2.drawString("Возврат денег в Центральном офисе по адресу:",17,285);
		g2.drawString("г. Примерск, ул. Тестовая, д. 1",30,295);
		
		return Printable.PAGE_EXISTS;
	}
	
	/**
	 * Splits str at single spaces and rebuilds lines word by word, closing a line once its length
	 * passes len. A closed line therefore keeps the word that crossed the limit and can be longer
	 * than len, and every line starts with a space. Example with len 3 and "ab cd": " ab" has
	 * length 3 and stays open, " ab cd" has length 6 and is closed, so the result is [" ab cd"].
	 */
	public static ArrayList<String> explodeString(String str, int len){	
		
		ArrayList<String> list = new ArrayList<String>();
		
		String comments[];
		comments = str.split(" ");
		
		int n = 0;
		
		String s = "";
		
		// at most two lines are split off; the remainder goes into the last one
		for(int i=0;i<comments.length;i++){
			s += " "+comments[i];
			if(s.length() > len){
				n++;
				if(n<3){
					list.add(s);
					s = "";
				}
			}
		}
		
		// Adds the unfinished tail. An empty str still yields one line holding a single space,
		// because splitting it gives one empty word.
		if(s.length()>0){
			list.add(s);
		}		
		
		return list;

	}

}
