/*
 * Reads standard input byte by byte, echoing each as a character, and prints the gathered line
 * trimmed at each carriage return (13); end of input (-1) is the only way out of the loop.
 */
package terminal.devices.barcodereader;

import java.io.IOException;

public class BarCodeReaderTest {
    public void connect(String portName) throws Exception {
        String strInput = "";
        do {
            try {
                int tmp = System.in.read();
                if (tmp == -1) break;
                if (tmp == 13) {
                    System.out.println(strInput.trim());
                    strInput = "";
                } else {
                    char c = (char)tmp;
                    System.out.println(c);
                    strInput += c;
                }
            } catch(IOException e){
            }
        } while (true);
    }

    public static void main(String[] args) {
        try {
            (new BarCodeReaderTest()).connect("COM8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
