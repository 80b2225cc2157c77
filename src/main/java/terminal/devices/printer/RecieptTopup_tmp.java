/*
 * Prints the top-up receipt by combining drawing helpers inherited from Reciept with the bank
 * tables that RecieptTopup builds. print reads the payment and topup sections and calls drawBasic,
 * drawPayment, drawTopupRefuse and drawSupport in that order. It draws the account, recipient,
 * date and sum lines itself between those calls. An absent required key becomes a
 * PrinterException, while a missing deposit section only skips the minimum-amount check.
 */
package terminal.devices.printer;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecieptTopup_tmp extends Reciept implements Printable {
	public JSONObject data;
	protected HashMap<String,String> bankNames; 
	protected HashMap<String,Integer> bankNamesX; 
	
	public RecieptTopup_tmp(JSONObject data){
		super(data);
		this.data = data;
		// the banks of the top-up receipt
		RecieptTopup topup = new RecieptTopup(data);
		bankNames = topup.bankNames;
		bankNamesX = topup.bankNamesX;
	}
	
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {	
		if(pageIndex !=0 ){
			return Printable.NO_SUCH_PAGE;
		}
		
		int id_region = 0;
		
		Font f8 = new Font("Arial", Font.PLAIN,8);
		Font f8b = new Font("Arial", Font.BOLD, 8);
		
		// drawBasic gets the raw Graphics and runs first. The drawing after it goes through the g2
		// field inherited from Reciept.
		drawBasic(g);

		try {
			JSONObject payment = data.getJSONObject("payment");
			JSONObject topup = data.getJSONObject("topup");
			
			if(payment.has("par_deb_bank") && bankNames.containsKey(payment.getString("par_deb_bank"))){
				g2.setFont(new Font("Arial", Font.PLAIN,7));
				g2.drawString(bankNames.get(payment.getString("par_deb_bank")),bankNamesX.get(payment.getString("par_deb_bank")),52);
			}

			// id_region is read before drawPayment so it is ready for drawTopupRefuse and
			// drawSupport. A non-numeric value raises NumberFormatException, which the
			// JSONException handler does not catch.
			if(payment.has("id_region")){
				id_region = Integer.parseInt(payment.getString("id_region"));
			}		

			drawPayment(payment.getString("id_payment"),payment.getString("name"),data.getString("uid"));
			
			
			g2.setFont(new Font("Arial", Font.BOLD,7));			
			g2.drawString("Пополнение банковского счета", 40, 130);			
			
			//счёт
			g2.setFont(f8b);
			g2.drawString("Р/счет:",0,150);
			g2.setFont(f8);
			g2.drawString(topup.getString("subacc"), 40, 150);
						

			//получатель
			String firstname = topup.getString("firstname");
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
			g2.drawString("Сумма:",0,186);
			g2.setFont(f8);
			g2.drawString(data.getString("paysum")+" "+data.getString("cur"), 40, 186);
			
			//refuse minim amount
			
			try{
				JSONObject deposit = data.getJSONObject("deposit");
				
				float summ = Float.parseFloat(data.getString("paysum"));
				float minSumm = Float.parseFloat(deposit.getString("minaddsumm"));
				
				// Example: paysum "50" against minaddsumm "100" calls drawTopupRefuse with the
				// region number. A missing deposit section only logs and skips this call.
				if(summ < minSumm){
					drawTopupRefuse(id_region);
				}
				
			}catch(JSONException e){
				System.out.println("JSONException");
			}
			
			// drawSupport runs after the refusal check and receives the page format and region,
			// whereas RecieptTopup draws its support line before the check.
			drawSupport(pf,id_region);
			
		} catch (JSONException e) {
			e.printStackTrace();
			throw new PrinterException(e.getMessage());
		}

		return Printable.PAGE_EXISTS;
	}


}
