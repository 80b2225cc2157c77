/*
 * Loads the terminal's settings as java.util.Properties from a file named relative to the working
 * directory.
 */
package terminal.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropTools {

    // the settings file in the working folder
    public static String getPropFile() {
        return "terminal.properties";
    }

    public static Properties load(String file) {
        Properties prop = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            prop.load(in);
        } catch (IOException e) {
            System.out.println("Error reading " + file + ": " + e.getMessage());
        }
        return prop;
    }
}
