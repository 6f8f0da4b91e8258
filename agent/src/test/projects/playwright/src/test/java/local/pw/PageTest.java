/*
 * Each test method gets its own Playwright instance, Chromium browser, context and page, built in
 * open and torn down in close, so no state carries between tests. The test loads an inline data
 * URL whose HTML sets the title, then checks page.title() against that same text.
 */
package local.pw;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;

public class PageTest {
    Playwright playwright;
    Browser browser;
    BrowserContext context;
    Page page;

    @BeforeMethod
    public void open() {
        playwright = Playwright.create();
        browser = playwright.chromium().launch();
        context = browser.newContext();
        page = context.newPage();
    }

    @Test
    public void opensPage() {
        page.navigate("data:text/html,<title>Stand-in page</title>");
        // TestNG's assertEquals takes the actual value first and the expected one second.
        assertEquals(page.title(), "Stand-in page");
    }

    @AfterMethod
    public void close() {
        // Closed from the innermost out: context, then browser, then the Playwright instance that
        // launched it.
        context.close();
        browser.close();
        playwright.close();
    }
}
