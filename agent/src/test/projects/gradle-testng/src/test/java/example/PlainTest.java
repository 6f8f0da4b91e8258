/*
 * A TestNG test with an empty body, so it passes whenever TestNG runs it.
 */
package example;

import org.testng.annotations.Test;

public class PlainTest {
    @Test
    public void runs() {
    }
}
