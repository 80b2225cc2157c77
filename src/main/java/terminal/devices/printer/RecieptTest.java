/*
 * Prints a one-page cash-collection report for a terminal from a flat JSON object. It draws a
 * header and the collector, collection and date fields, then one block of eight lines for each
 * cassette c1, c2 and so on found in data. The cassette index sets each block's column and row on
 * the page. Any missing field ends in a PrinterException.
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

public class RecieptTest implements Printable
{
    public JSONObject data;
    public RecieptTest(JSONObject data)
    { 
        this.data = data;
    }
    
    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
    {
        // The report always fits on one page, so any later index ends printing.
        if (pageIndex != 0)
        {
            return Printable.NO_SUCH_PAGE; 
        }

        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(Color.black);

        g2.setFont(new Font("Arial", Font.BOLD, 14));
        g2.drawString("Пример Кредит", 40, 15);
        
        g2.drawLine(0, 40,  (int) pf.getImageableWidth() , 40);

        try {            
            g2.setFont(new Font("Arial", Font.BOLD, 8)); 
            g2.drawString(data.getString("name"), 50, 60);
            g2.drawString("Инкассатор: " + data.getString("id_inkassator"), 0, 70);
            g2.drawString("Инкассация: " + data.getString("id_terminal_inkas"), 0, 80);
            g2.drawString("Дата: " + data.getString("datetime_inkas"), 0, 90);
            
            g2.setFont(new Font("Arial", Font.BOLD, 6)); 
            
            // k is the block's row and x its column. The loop stops at the first missing "c" + i
            // key, so cassettes must be numbered without gaps. Only that key is checked, and the
            // sub-fields read below are then required.
            int k = 1;
            int x = 0;
            // Cassettes 1-2 go in the left column, 3-4 in the right one, later ones back at the left
            for (int i=1; data.has("c" + i); i++)
            {
                k = i;
                if (i > 2)
                {
                    k = i-2;
                }
                
                if ( i == 3)
                {
                    x = 110;
                    k = 1;
                }  else if (i==5)
                {
                    x = 0;
                    k = 3;
                }
                
                g2.drawString(data.getString("c"+i+"_name"), x, 10 + k *100);  
                g2.drawString(data.getString("c"+i+"_title"), x, 20 + k * 100);
                g2.drawString("Валюта       " + data.getString("c"+i+"_cur"), x, 30 + k * 100); 
                g2.drawString("Номинал     " + data.getString("c"+i+"_nom"), x, 40 + k * 100);
                g2.drawString("Загружено  " + data.getString("c"+i+"_loading"), x, 50 + k * 100);
                g2.drawString("Выдано       " + data.getString("c"+i+"_dispensed"), x, 60 + k * 100);
                g2.drawString("Реджект      " + data.getString("c"+i+"_rejected"), x, 70 + k * 100);
                g2.drawString("Остаток      " + data.getString("c"+i+"_remained"), x, 80 + k * 100);
            }            

        } catch (JSONException e) {
          
          e.printStackTrace();
          // a missing field fails the print rather than cut the report short
          throw new PrinterException(e.getMessage());
        }
        
        return PAGE_EXISTS; 
    } //print
    
} //RecieptTest
