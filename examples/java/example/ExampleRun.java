/*
 * A Robolectric test that feeds each line of the script named by the example.script property to a
 * single Driver. It stops after the line that ends the game and then stops the Driver's API
 * server.
 */
package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void runScript() throws Exception {
        Driver driver = new Driver(System.out);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.script")))) {
            driver.run(line);
            if (driver.gameEnded) {
                break;
            }
        }
        driver.server.stop();
    }
}
