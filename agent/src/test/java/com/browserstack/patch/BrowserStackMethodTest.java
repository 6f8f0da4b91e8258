/*
 * Registers the method name execute on two classes in different packages. Each registration must
 * keep its own class, and the second class must be marked for patching under its slash-separated
 * internal name. A repeat lookup must return an equal method.
 */
package com.browserstack.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BrowserStackMethodTest {

    @Test
    void theSameMethodNameIsRegisteredOnEachTargetClass() {
        BrowserStackMethod first = BrowserStackMethod.getMethodFor(new BrowserStackType("org.example", "one", "First", "execute"));
        BrowserStackMethod second = BrowserStackMethod.getMethodFor(new BrowserStackType("org.example", "two", "Second", "execute"));

        assertEquals("org.example.one.First", first.getClass_().getName());
        assertEquals("org.example.two.Second", second.getClass_().getName());
        // The lookup takes the internal name with slashes, not the dotted class name.
        assertTrue(BrowserStackClass.shouldPatchMethod("org/example/two/Second", "execute"));
        assertEquals(second, BrowserStackMethod.getMethodFor(new BrowserStackType("org.example", "two", "Second", "execute")));
    }
}
