/*
 * Renders a one-page collection receipt from a flat JSON object. The receipt shows a title and
 * rule, then the collector, collection id and date. A payment summary or the word for unloaded
 * follows, chosen by region, and then three columns of banknote counts.
 */
package terminal.devices.printer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Модель для печати чеков инкасссации
 *
 */

public class RecieptInkassation implements Printable{
	public JSONObject data; 
	public RecieptInkassation(JSONObject data){
		this.data = data;
	}
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		// Only page 0 exists; other indexes end the job.
		if (pageIndex != 0) return NO_SUCH_PAGE;
		
		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(Color.black); // Цвет текста
		g2.setFont(new Font("Arial", Font.BOLD, 14));
		g2.drawString("Образец Кредит",40,15);	
		g2.drawLine(0, 40, (int)pf.getImageableWidth(), 40);
		
		// A missing key fails the print, so no partial receipt goes out.
		try{
			g2.setFont(new Font("Arial", Font.BOLD, 8));
			g2.drawString(data.getString("name"),50,60);
				
			g2.drawString("Инкассатор: " +data.getString("id_inkassator"),0,70);
			g2.drawString("Инкассация: " +data.getString("id_terminal_inkas"),0,80);
			g2.drawString("Дата: " +data.getString("datetime_inkas"),0,90);
			
			int id_region = 0;
			try{
				// A missing id_region raises JSONException, which is caught here, so the region
				// stays 0 and the plain heading is printed.
				id_region = Integer.parseInt(data.getString("id_region"));
			}catch (JSONException e){
				// регион не указан
			}
			
			// Only region 2 shows the payment count and total; every other value, including the
			// default 0, prints the short heading.
			if (id_region == 2){
				g2.drawString("Совершено платежей          " +data.getString("payments_count")+"("+data.getString("payments_summ")+" руб)",0,110);
			}else{
				g2.drawString("Выгружено",0,110);
			}
			
			// The ruble, dollar and euro denominations sit in columns at x 0, 70 and 135, 10 pt
			// apart; the euro and dollar totals end one row below the ruble total.
			g2.setFont(new Font("Arial", Font.BOLD, 6));									
			g2.drawString("10RUR - " + data.getString("rur_bill10"),0,130);
			g2.drawString("50RUR - " + data.getString("rur_bill50"),0,140);
			g2.drawString("100RUR - " + data.getString("rur_bill100"),0,150);
			g2.drawString("500RUR - " + data.getString("rur_bill500"),0,160);
			g2.drawString("1000RUR - " + data.getString("rur_bill1000"),0,170);
			g2.drawString("5000RUR - " + data.getString("rur_bill5000"),0,180);
			g2.drawString("ИТОГО " + data.getString("rur_billTotal"),0,190);
			
			g2.drawString("1USD - " + data.getString("usd_bill1"),70,130);
			g2.drawString("2USD - " + data.getString("usd_bill2"),70,140);
			g2.drawString("5USD - " + data.getString("usd_bill5"),70,150);
			g2.drawString("10USD - " + data.getString("usd_bill10"),70,160);
			g2.drawString("20USD - " + data.getString("usd_bill20"),70,170);
			g2.drawString("50USD - " + data.getString("usd_bill50"),70,180);
			g2.drawString("100USD - " + data.getString("usd_bill100"),70,190);
			g2.drawString("ИТОГО " + data.getString("usd_billTotal"),70,200);
			
			g2.drawString("5EUR - " + data.getString("eur_bill5"),135,130);
			g2.drawString("10EUR - " + data.getString("eur_bill10"),135,140);
			g2.drawString("20EUR - " + data.getString("eur_bill20"),135,150);
			g2.drawString("50EUR - " + data.getString("eur_bill50"),135,160);
			g2.drawString("100EUR - " + data.getString("eur_bill100"),135,170);
			g2.drawString("200EUR - " + data.getString("eur_bill200"),135,180);
			g2.drawString("500EUR - " + data.getString("eur_bill500"),135,190);
			g2.drawString("ИТОГО " + data.getString("eur_billTotal"),135,200);
		}catch (JSONException e){
			e.printStackTrace();
			// Every denomination and total key is required; one missing key fails the whole
			// receipt rather than printing an incomplete count.
			throw new PrinterException(e.getMessage());
		}
		return PAGE_EXISTS;
	}
}
