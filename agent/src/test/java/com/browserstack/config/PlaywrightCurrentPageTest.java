/*
 * Drives PlaywrightCurrentPage against a proxy Page that records the second argument of each
 * evaluate call. It checks that, with skipSessionStatus on, updateStatus evaluates only one
 * script, the annotation.
 */
package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.microsoft.playwright.Page;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PlaywrightCurrentPageTest {
    final List<String> evaluated = new ArrayList<>();
    final Page page = (Page) Proxy.newProxyInstance(Page.class.getClassLoader(), new Class<?>[]{Page.class},
            (proxy, method, args) -> {
                if (method.getName().equals("evaluate")) {
                    // args[1] is the argument passed to the page script, recorded as text; every
                    // proxied method returns null.
                    evaluated.add(String.valueOf(args[1]));
                }
                return null;
            });

    @AfterEach
    void resetSkip() {
        // Reset because the option lives on the shared singleton and would otherwise skip status
        // in later tests.
        BrowserStackConfig.getInstance().getTestContextOptions().setSkipSessionStatus(false);
    }

    @Test
    void skipSessionStatusSendsNoFailedStatusButStillTheAnnotation() {
        BrowserStackConfig.getInstance().getTestContextOptions().setSkipSessionStatus(true);
        // Status failed, name T - t and one reason, the input that would normally also send a
        // failed status.
        new PlaywrightCurrentPage(page, 1, null, "failed", "T - t", new ArrayList<>(Arrays.asList("boom"))).updateStatus();
        assertEquals(1, evaluated.size(), evaluated.toString());
        assertTrue(evaluated.get(0).contains("\"action\":\"annotate\""), evaluated.get(0));
    }
}
