/*
 * Runs the script whose path is the first argument: the path goes to ExampleRun through a system
 * property, JUnit runs that class under Robolectric, each failure's trace is printed, and the
 * process exits with 0 on success or 1 on failure.
 */
package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The example: runs a script of the game's calls against the SDK under Robolectric.
 * Usage: mvn -B -q test-compile exec:exec -Dscript=examples/start.txt
 */
public class Example {
    public static void main(String[] args) {
        System.setProperty("example.script", args[0]);
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves threads behind, so the process is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
