/*
 * Draws the shared parts of a printed receipt onto a Graphics2D: the header, the receipt number
 * block, a cancellation notice and the support line. drawBasic must run first, because it stores
 * the Graphics as g2, which every other helper draws on. The texts that differ by region are
 * filled in by the constructor and picked by index in drawTopupRefuse and drawSupport.
 */
package terminal.devices.printer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import terminal.service.Service;

/**
 * Base of a receipt: the parts that RecieptTopup draws, as helpers drawn on g2. The support and
 * refund lines are indexed by id_region, 0 to 2.
 */
public class Reciept {
	protected JSONObject data;
	protected Graphics2D g2;

	/**
	 * Each array holds one entry per region, so an id_region outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected String[] support_line = new String[3];
	protected String[] refuse_line1 = new String[3];
	protected String[] refuse_line2 = new String[3];

	public Reciept(JSONObject data){
		this.data = data;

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

	// header image, bank name and group line
	protected void drawBasic(Graphics g){
		g2 = (Graphics2D)g;
		g2.setPaint(Color.black);
		// A missing or unreadable header.png only prints a stack trace, and the text below it is
		// still drawn.
		try{
			BufferedImage bufferedImage = ImageIO.read(new File(Service.terminalDir + "/header.png"));
			g2.drawRenderedImage(bufferedImage, AffineTransform.getTranslateInstance(0, 0));
		}catch(IOException e){
			e.printStackTrace();
		}
		g2.setFont(new Font("Arial", Font.ITALIC,16));
		g2.drawString("ПримерныйБанк", 0, 20);
		g2.setFont(new Font("Arial", Font.ITALIC,8));
		g2.drawString("БАНКОВСКАЯ ГРУППА",0,30);
	}

	// receipt number, provider and session
	protected void drawPayment(String id_payment, String name, String uid){
		// Draws on g2 as set by drawBasic. If it is called first, g2 is still null and this throws
		// a NullPointerException.
		g2.setFont(new Font("Arial", Font.BOLD,10));
		g2.drawString("Квитанция #"+id_payment, 50, 70);
		g2.setFont(new Font("Arial", Font.PLAIN,7));
		g2.drawString(name,0,90);
		g2.drawString("Сеанс: #"+uid, 0, 100);
	}

	// cancellation notice and refund lines
	protected void drawTopupRefuse(int id_region){
		g2.setFont(new Font("Arial", Font.BOLD,12));
		g2.drawString("ПЛАТЁЖ ОТМЕНЁН", 35, 275);
		g2.setFont(new Font("Arial", Font.PLAIN,7));
		g2.drawString(refuse_line1[id_region],17,285);
		g2.drawString(refuse_line2[id_region],30,295);
	}

	// separator and support line
	protected void drawSupport(PageFormat pf, int id_region){
		// The separator at y 235 spans the printable width of the page, and the support text sits
		// 10 points below it.
		g2.drawLine(0, 235, (int)pf.getImageableWidth(), 235);
		g2.setFont(new Font("Arial", Font.PLAIN,7));
		g2.drawString(support_line[id_region],33,245);
	}
}
