/*
 * Renders each receipt class onto a Graphics2D mock that passes every call on to a real 240 by 750
 * image, then reads the recorded drawString calls back as "text@x,y" strings. Each test builds its
 * receipts from payment.json, sometimes after changing fields, so the assertions tie input fields
 * to what is drawn and where. A trailing "@" in an expected string means the drawn text ends
 * there, and a full "@x,y" pins the exact spot.
 */
package terminal.devices.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import terminal.service.Command;
import terminal.service.Service;

/** The receipts drawn on an image, with the text they draw as "text@x,y". */
public class ReceiptsTest {

    @BeforeClass
    public static void service() {
        // Runs before any test, so whatever is written to Service.logStream goes to standard
        // output.
        Service.logStream = System.out;
    }

    /**
     * Parses the resource again on each call, so changes one test makes to its object cannot reach
     * another test.
     */
    static JSONObject data() throws Exception {
        return new JSONObject(new String(ReceiptsTest.class.getResourceAsStream("/payment.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Prints the given page and asserts the status that print returns. It then keeps only
     * drawString calls whose first argument is a String, giving the text, x and y in the order
     * they were passed.
     */
    static List<String> draw(Printable receipt, int page, int status) throws Exception {
        // The mock records each invocation while the delegate still draws, so calls the test does
        // not look at still work as they would on a real image.
        Graphics2D g = mock(Graphics2D.class, delegatesTo(new BufferedImage(240, 750, BufferedImage.TYPE_INT_RGB).createGraphics()));
        PageFormat pf = new PageFormat();
        Paper paper = new Paper();
        paper.setSize(240.0, 750.0);
        // The imageable area starts at 0,0 and covers the whole page, so any offset a receipt
        // takes from it is zero.
        paper.setImageableArea(0.0, 0.0, 240.0, 750.0);
        pf.setPaper(paper);
        assertEquals(status, receipt.print(g, pf, page));
        return mockingDetails(g).getInvocations().stream()
                .filter(i -> i.getMethod().getName().equals("drawString") && i.getArguments()[0] instanceof String)
                .map(i -> i.getArguments()[0] + "@" + i.getArguments()[1] + "," + i.getArguments()[2])
                .collect(Collectors.toList());
    }

    static List<String> draw(Printable receipt) throws Exception {
        return draw(receipt, 0, Printable.PAGE_EXISTS);
    }

    @Test
    public void everyReceiptShowsTheDataValues() throws Exception {
        JSONObject d = data();
        // All six payment receipts must show the same data values; the failure message carries the
        // receipt and everything it drew.
        for (Printable r : new Printable[]{new RecieptLeaderpayment(d), new RecieptBankpayment(d), new RecieptSmolenskpayment(d),
                new RecieptDirectpayment(d), new RecieptCreditpayment(d), new RecieptOsmppayment(d)}) {
            String all = String.join("\n", draw(r));
            assertTrue(r + all, all.contains("5501@") && all.contains("S-1217-77") && all.contains("2026-12-17 10:15:00@")
                    && all.contains("1.50 RUR@") && all.contains("Техническая поддержка 8-800-555-00-00@"));
        }
        String topup = String.join("\n", draw(new RecieptTopup(d)));
        assertTrue(topup, topup.contains("Квитанция #5501@") && topup.contains("40817810000000000001@") && topup.contains("Иванова М.И.@")
                && topup.contains("150 RUR@"));
        String dispense = String.join("\n", draw(new RecieptDispense(d)));
        assertTrue(dispense, dispense.contains("#D-42@") && dispense.contains("Выданная сумма: 150.0 RUR@") && dispense.contains("Выдача наличных@"));
        String inkassation = String.join("\n", draw(new RecieptInkassation(d)));
        assertTrue(inkassation, inkassation.contains("Инкассатор: 7@") && inkassation.contains("5000RUR - 6@") && inkassation.contains("ИТОГО 37410@0,190"));
        for (Printable r : new Printable[]{new RecieptInkassationDispense(d), new RecieptTest(d)}) {
            assertTrue(draw(r).contains("Инкассация: 311@0,80"));
        }
    }

    @Test
    public void bankLineIsDrawnOnlyForAKnownBankCode() throws Exception {
        JSONObject d = data();
        // A bank code the receipts do not know must not stop the drawing: the support line still
        // appears.
        d.getJSONObject("payment").put("par_deb_bank", "OTHER");
        for (Printable r : new Printable[]{new RecieptDispense(d), new RecieptSmolenskpayment(d)}) {
            assertTrue(r.toString(), String.join("\n", draw(r)).contains("Техническая поддержка 8-800-555-00-00@"));
        }
        d.getJSONObject("payment").put("par_deb_bank", "MSK_SM");
        String topup = String.join("\n", draw(new RecieptTopup_tmp(d)));
        assertTrue(topup, topup.contains("Квитанция #5501@") && topup.contains("ИНН 6732013898@20,52") && topup.contains("Иванова М.И.@"));
    }

    @Test
    public void acceptedAmountIsExactToTheKopeck() throws Exception {
        JSONObject d = data();
        // The accepted amount is paysum minus restsum: 500.10 - 20.05 must be drawn as exactly
        // 480.05 at 125,162 on both receipts.
        d.put("paysum", "500.10");
        d.put("restsum", "20.05");
        for (Printable r : new Printable[]{new RecieptDirectpayment(d), new RecieptCreditpayment(d)}) {
            assertTrue(r.toString(), draw(r).contains("480.05 RUR@125,162"));
        }
    }

    @Test
    public void topupTitleWrapsPast35Characters() throws Exception {
        List<String> lines = draw(new RecieptTopup(data()));
        // The title is drawn in pieces, each starting with a space and each 8 units below the one
        // before: y 220, 228, 236.
        assertTrue(lines.contains(" Пополнение счета по договору номер 123@0,220"));
        assertTrue(lines.contains(" от первого января двадцать шестого года@0,228"));
        assertTrue(lines.contains(" 2026@0,236"));
    }

    @Test
    public void cancellationBlocksShowTheRegionsRefundAddress() throws Exception {
        JSONObject d = data();
        assertFalse(draw(new RecieptDirectpayment(d)).contains("ПЛАТЁЖ ОТМЕНЁН@35,250"));
        d.put("refuse", "1");
        d.put("restsum", "50");
        List<String> direct = draw(new RecieptDirectpayment(d));
        // With refuse set and restsum 50, the amount field reads 100.0, and the cancellation
        // header and refund address sit 20 units apart at y 230 and 250.
        assertTrue(direct.contains("100.0 RUR@125,162"));
        assertTrue(direct.contains("ПЛАТЁЖ ОТМЕНЁН@35,230"));
        assertTrue(direct.contains("г. Тестовск, ул. Пробная, д. 2@30,250"));
        List<String> smolensk = draw(new RecieptSmolenskpayment(d));
        assertTrue(smolensk.contains("СУММА К ВОЗВРАТУ: 150.0 RUR@35,250"));

        // The topup receipt draws no cancellation header until deposit.minaddsumm is raised to
        // 200; the header and another region's address then move down to y 275 and 295.
        assertFalse(String.join("\n", draw(new RecieptTopup(d))).contains("ПЛАТЁЖ ОТМЕНЁН"));
        d.getJSONObject("deposit").put("minaddsumm", "200");
        List<String> topup = draw(new RecieptTopup(d));
        assertTrue(topup.contains("ПЛАТЁЖ ОТМЕНЁН@35,275"));
        assertTrue(topup.contains("г. Образцовск, ул. Пробная, д. 2@30,295"));
    }

    @Test
    public void smolenskReceiptPrintsItsCopiesMarked() throws Exception {
        // PageCopy is a static field shared by all tests, so it is set back to 0 at the end. With
        // 1, page 1 repeats the receipt marked as a copy at 75,80, and page 2 does not exist.
        Command.PageCopy = 1;
        RecieptSmolenskpayment r = new RecieptSmolenskpayment(data());
        assertFalse(draw(r, 0, Printable.PAGE_EXISTS).contains("(КОПИЯ) @75,80"));
        assertTrue(draw(r, 1, Printable.PAGE_EXISTS).contains("(КОПИЯ) @75,80"));
        draw(r, 2, Printable.NO_SUCH_PAGE);
        Command.PageCopy = 0;
    }

    @Test
    public void cassettesStandInTwoColumns() throws Exception {
        // Cassettes fill a grid 110 units wide and 100 tall: 1 and 2 in the left column, 3 and 4
        // in the right, then 5 starts a new row at y 310.
        List<String> lines = draw(new RecieptInkassationDispense(data()));
        assertTrue(lines.contains("Кассета 1@0,110"));
        assertTrue(lines.contains("Кассета 2@0,210"));
        assertTrue(lines.contains("Кассета 3@110,110"));
        assertTrue(lines.contains("Кассета 4@110,210"));
        assertTrue(lines.contains("Кассета 5@0,310"));
        assertTrue(lines.contains("Остаток      18@110,280"));
    }
}
