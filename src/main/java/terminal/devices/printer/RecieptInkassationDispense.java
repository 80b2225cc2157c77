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
 * Модель для печати чеков инкассации диспенсера
 *
 */

public class RecieptInkassationDispense implements Printable{
	public JSONObject data; 
	public RecieptInkassationDispense(JSONObject data){
		this.data = data;
	}
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		if (pageIndex != 0) return NO_SUCH_PAGE;
		
		Graphics2D g2 = (Graphics2D)g;
		g2.setPaint(Color.black); // Цвет текста
		g2.setFont(new Font("Arial", Font.BOLD, 14));
		g2.drawString("Образец Кредит",40,15);	
		g2.drawLine(0, 40, (int)pf.getImageableWidth(), 40);
		
		try{
			g2.setFont(new Font("Arial", Font.BOLD, 8));
			g2.drawString(data.getString("name"),50,60);
				
			g2.drawString("Инкассатор: " +data.getString("id_inkassator"),0,70);
			g2.drawString("Инкассация: " +data.getString("id_terminal_inkas"),0,80);
			g2.drawString("Дата: " +data.getString("datetime_inkas"),0,90);
			
			
			g2.setFont(new Font("Arial", Font.BOLD, 6));	
			int k = 1;
			int x = 0;
			// Cassettes c1, c2 and so on are read until the first missing "c"+i key. Blocks are
			// 100 pt tall: c1 and c2 are at x 0, rows 1 and 2; c3 and c4 are at x 110, rows 1 and
			// 2; c5 is back at x 0, row 3. From c6 on, the row is i - 2 and x stays 0.
			for (int i = 1; data.has("c"+i); i++){
				k = i;
				if (i > 2)k = i - 2;
				if (i == 3) {
					x = 110;
					k = 1;
				} else if (i == 5) {
					x = 0;
					k = 3;
				}
					
				
				// All eight keys of each cassette are required.
				g2.drawString(data.getString("c"+i+"_name"),x,10+(k*100));
				g2.drawString(data.getString("c"+i+"_title"),x,20+(k*100));
				g2.drawString("Валюта       " + data.getString("c"+i+"_cur"),x,30+(k*100));
				g2.drawString("Номинал     " + data.getString("c"+i+"_nom"),x,40+(k*100));
				g2.drawString("Загружено  " + data.getString("c"+i+"_loading"),x,50+(k*100));
				g2.drawString("Выдано       " + data.getString("c"+i+"_dispensed"),x,60+(k*100));	
				g2.drawString("Реджект      " + data.getString("c"+i+"_rejected"),x,70+(k*100));	
				g2.drawString("Остаток      " + data.getString("c"+i+"_remained"),x,80+(k*100));
			}

		}catch (JSONException e){
			e.printStackTrace();
			throw new PrinterException(e.getMessage());
		}
		return PAGE_EXISTS;
	}
}
