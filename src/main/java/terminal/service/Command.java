/*
 * Handles requests addressed to no device. Service.proceedCommand finds a method here by name
 * through reflection and calls it with the request's data object, so each public method taking a
 * JSONObject can be called as a remote command. Replies go out through Service.out. The print
 * command builds a Java print job on narrow custom paper, picks a receipt renderer from the
 * payment's id_payment_type, prints, and reports True or False. exit sets the socket server's stop
 * flag, which ServiceMonitor polls before ending the process.
 */
package terminal.service;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.json.JSONException;
import org.json.JSONObject;

import terminal.devices.printer.RecieptBankpayment;
import terminal.devices.printer.RecieptCreditpayment;
import terminal.devices.printer.RecieptDirectpayment;
import terminal.devices.printer.RecieptDispense;
import terminal.devices.printer.RecieptInkassation;
import terminal.devices.printer.RecieptInkassationDispense;
import terminal.devices.printer.RecieptLeaderpayment;
import terminal.devices.printer.RecieptOsmppayment;
import terminal.devices.printer.RecieptSmolenskpayment;
import terminal.devices.printer.RecieptTest;
import terminal.devices.printer.RecieptTopup;

public class Command {
  
    /**
     * Static, so it keeps its value across requests even though proceedCommand makes a new Command
     * each time. print overwrites it from service.checks_number when present and then lowers it by
     * one while positive: "3" becomes 2 before it is logged.
     */
    public static int PageCopy = 0;


    /**
     * Broadcasts "exit" before setting flag_stop. ServiceMonitor checks that flag every 500 ms and
     * then closes device ports and ends the JVM.
     */
    public void exit(JSONObject j){
        this.stopDevice();
        Service.out("","exit","1","","");
        Service.ss.flag_stop = true;
    }

    public void stopDevice(){

    };

    //Рестарт нижнего уровня
    public void restartServer(JSONObject data){
        // The reply is sent only when start.txt did not exist yet. A second call while the file is
        // still there creates nothing and answers nothing.
        File fl = new File(Service.terminalDir+"/temp/start.txt");
        if (!fl.exists()) {
            Service.out("","start","{data:\"ok\"}","","");
            try {
                fl.createNewFile();
            } catch (IOException e) {
                Service.logStream.println("Error: "+e.getMessage());
            }
        }
    }

    /**
     * Zeroes the cash machine's running total and moves logging back to the default "sysout" file.
     * setLogFile does nothing if that file is already current.
     */
    public void resetLog(JSONObject data){
        Service.cashMachine.total = 0;
        Service.setLogFile(Service.logDefaultID);
    }

    public void rebootServer(JSONObject data){
        // The reply is broadcast before the script is launched. exec starts the script and returns
        // without waiting for it, and a launch failure is only logged.
        Service.out("","reboot","{data:\"ok\"}","","");
        try {
            Runtime.getRuntime().exec("sh /terminal/autoexec.sh");
        } catch (IOException e) {
            Service.logStream.println("Error: "+e.getMessage());
        }
    }

    public void  ping(JSONObject data){
         // Reads the status fields of both keyboard and cashMachine, so both must have been
         // created by Service.runThreads. Service.out escapes the inner quotes before embedding
         // this text.
         String answer = "{keyboard:\""+Service.keyboard.status+"\", cashmachine:\""+Service.cashMachine.status+"\"}";
         Service.out("","ping",answer,"","");
    }


    public void print(JSONObject data){
        PrinterJob pj = PrinterJob.getPrinterJob();
        PageFormat pf = pj.defaultPage();
        Paper paper = new Paper();
        // Java Paper sizes are in points of 1/72 inch. The imageable area covers the whole sheet,
        // leaving zero margins.
        paper.setSize(240.0,363.0);
        paper.setImageableArea(0.0, 0.0, paper.getWidth(), paper.getHeight());
        pf.setPaper(paper);

        boolean isRightType = false;
        String idPaymentType = "0";
        Integer page_copies = 1;
        // Both counts are read in one try block. If the top-level checks_number is missing, the
        // JSONException also skips the service lookup, leaving page_copies at 1 and PageCopy at
        // its previous value.
        try {
            page_copies = Integer.parseInt(data.getString("checks_number"));
            PageCopy = Integer.parseInt(data.getJSONObject("service").getString("checks_number"));
        } catch (JSONException e){
        }

        // Keeps PageCopy from going below zero.
        if (PageCopy>0) {
            PageCopy--;
        }

        try{
            // Appends one line per request to an absolute path, not one under terminalDir. Any
            // failure here, including a missing payment key, is swallowed so that printing still
            // goes ahead.
            File file = new File ("/terminal/logs/printer.log");

            PrintStream logstrm = new PrintStream( new FileOutputStream (file,true));
            if(logstrm != null){
                logstrm.println(data.getJSONObject("payment").getString("id_payment")+" ("+data.getJSONObject("payment").getString("id_payment_type")+") "+page_copies+", pagecopy -> "+PageCopy);
                logstrm.close();
            }
        } catch(Exception e){

        }

        try {
            // Each if compares the type string exactly, so at most one branch sets the printable.
            // Most branches call setCopies only for counts above 1; otherwise the job keeps its
            // default copy count.
            idPaymentType = data.getJSONObject("payment").getString("id_payment_type");
            //leader pay
            if (idPaymentType.equals("7")) {
                
                if (page_copies>1){
                    pj.setCopies(page_copies);
                }
                pj.setPrintable(new RecieptLeaderpayment(data), pf);
                isRightType = true;
             }
                        
            //bank pay
            if (idPaymentType.equals("8")) {

                 if (page_copies>1){
                    pj.setCopies(page_copies);
                }               
                pj.setPrintable(new RecieptBankpayment(data), pf);
                isRightType = true;
             }

           //Мобильный телефон
            if (idPaymentType.equals("11")) {

               if (page_copies>1){
                    pj.setCopies(page_copies);
                }               
                pj.setPrintable(new RecieptTopup(data), pf);
                isRightType = true;
            }
            if (idPaymentType.equals("12")) {

               if (page_copies>1){
                    pj.setCopies(page_copies);
                }               
                pj.setPrintable(new RecieptDispense(data), pf);
                isRightType = true;
            }

            if (idPaymentType.equals("13")) {
                // Types "13" and "20" use RecieptSmolenskpayment on a longer 240 by 750 point
                // sheet and ignore page_copies. setPaper is called again so the page format takes
                // the new size.
                paper.setSize(240.0,750.0);
                paper.setImageableArea(0.0, 0.0, 240.0, 750.0);
                pf.setPaper(paper);
                pj.setPrintable(new RecieptSmolenskpayment(data), pf);
                isRightType = true;
            }

             if (idPaymentType.equals("14")) {
                if (page_copies>1){
                    pj.setCopies(page_copies);
                }               
                pj.setPrintable(new RecieptDirectpayment(data), pf);
                isRightType = true;
            }

            if (idPaymentType.equals("15")) {

                if (page_copies>1){
                    pj.setCopies(page_copies);
                }               
                pj.setPrintable(new RecieptCreditpayment(data), pf);
                isRightType = true;
            }

            if (idPaymentType.equals("17")) {
                if (page_copies>1){
                    pj.setCopies(page_copies);
                }
                pj.setPrintable(new RecieptOsmppayment(data), pf);
                isRightType = true;
            }

            if (idPaymentType.equals("20")) {
                paper.setSize(240.0,750.0);
                paper.setImageableArea(0.0, 0.0, 240.0, 750.0);
                pf.setPaper(paper);
                pj.setPrintable(new RecieptSmolenskpayment(data), pf);
                isRightType = true;
            }
            //Инкасация
            if (idPaymentType.equals("101")) {
                // Type "101" always prints two copies, whatever checks_number says. "102" and
                // "999" keep the job's default count.
                pj.setCopies(2);
                pj.setPrintable(new RecieptInkassation(data), pf);
                isRightType = true;
            }

            //Инкассация при помощи ДИСПЕНСЕРА
            if (idPaymentType.equals("102")) {
                pj.setPrintable(new RecieptInkassationDispense(data), pf);
                isRightType = true;
            }
            if (idPaymentType.equals("999")) {
                pj.setPrintable(new RecieptTest(data), pf);
                isRightType = true;
            }

        } catch (JSONException e) {
            // Reached when payment or id_payment_type is missing. isRightType stays false, so the
            // answer is False and idPaymentType may still be "0".
            Service.logStream.println("Error: " + e.getMessage());
        }

        String answer;
        // print runs only when a renderer was set. An unknown type answers False without touching
        // the printer.
        if (isRightType) {
            try {
                pj.print();
                answer = "True";
            } catch (PrinterException e) {
                Service.logStream.println("Error: " + e.getMessage());
                answer = "False";
            }
        } else {
            answer = "False";
        }

        // The collection types "101" and "102" reply on receiptPrinter/getAnswer. Every other
        // type, including unknown ones, replies on cashmachine/onPrintFinish.
        if (idPaymentType.equals("101") || idPaymentType.equals("102"))
            Service.out("receiptPrinter", "getAnswer", answer, "", "");
        else
            Service.out("cashmachine", "onPrintFinish", answer, "", "");
    };
}
