/*
 * Starts one embedded Jetty server for the whole class and drives its pages with an HtmlUnit
 * client. The server's web app merges the example, stubs and src/test/webapp directories. start
 * must run before any test because the static url only gets its port once Jetty is running. Each
 * test loads that url, works a form control, the editor, the tooltip or an error page, and checks
 * the rendered text. The shared app field lets one test restart the context partway through an
 * interaction.
 */
package man.library.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;

/**
 * Serves the example (with stubs/ and the test pages) from an embedded Jetty and drives it with HtmlUnit.
 */
public class ExampleTest
{
    private static Server server;
    private static WebAppContext app;
    private static String url;
    private final WebClient client = new WebClient();

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the operating system pick a free port, so the real port is read from the
        // connector only after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        app = new WebAppContext();
        // Jetty's ResourceCollection looks up each request path in these directories in the listed
        // order.
        app.setBaseResource(new ResourceCollection(new String[] {"example", "stubs", "src/test/webapp"}));
        server.setHandler(app);
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/app";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    @After
    public void close()
    {
        client.close();
    }

    @Test
    public void cityListFollowsCountryAndSubmitsToANewPageInstance() throws Exception
    {
        HtmlPage page = client.getPage(url);
        HtmlSelect city = page.getElementByName("city");
        assertEquals("Lyon", city.getSelectedOptions().get(0).getText());
        // Choosing country value "1" must rebuild the city list in the page itself, with no
        // submit; the list then has four options and Milan selected.
        page.<HtmlSelect>getElementByName("country").setSelectedAttribute("1", true);
        assertEquals(4, city.getOptionSize());
        assertEquals("Milan", city.getSelectedOptions().get(0).getText());
        city.setSelectedAttribute("3", true);
        app.stop(); // the submit reaches a page instance that did not render the form
        app.start();
        // After the restart, the posted values alone must produce Italy and Turin, city value "3".
        page = page.<HtmlElement>querySelector("input[type=submit]").click();
        assertEquals("Country: Italy, city: Turin", page.getHtmlElementById("submitted").asNormalizedText());
    }

    @Test
    public void editorReplacesTheTextAreaAndSubmitsWhatIsTyped() throws Exception
    {
        HtmlPage page = client.getPage(url);
        // The editor frame stands in for the textarea with id notes, which stays in the page but
        // hidden.
        HtmlElement editor = page.getHtmlElementById("notes___Frame");
        assertTrue(editor.getAttribute("style").contains("width: 500px"));
        assertEquals("Basic", editor.getFirstElementChild().asNormalizedText());
        HtmlElement area = editor.querySelector("textarea");
        assertTrue(area.getAttribute("style").contains("height: 120px"));
        assertTrue(page.getHtmlElementById("notes").getAttribute("style").contains("display: none"));
        // The typed newline must survive the submit, as the check on shownNotes asserts.
        area.type("first line\nsecond line");
        page = page.<HtmlElement>querySelector("input[type=submit]").click();
        assertEquals("first line\nsecond line", page.getHtmlElementById("shownNotes").asNormalizedText());
    }

    @Test
    public void tooltipShowsWhileThePointerIsOver() throws Exception
    {
        HtmlPage page = client.getPage(url);
        page.getHtmlElementById("tip").mouseOver();
        HtmlElement box = page.querySelector(".man_tooltip");
        assertEquals("Shown while the pointer rests here", box.asNormalizedText());
        // The box is hidden by style rather than removed, so the reference taken on mouseOver is
        // still valid here.
        page.getHtmlElementById("tip").mouseOut();
        assertTrue(box.getAttribute("style").contains("display: none"));
    }

    @Test
    public void inconsistentSizesRaiseInconsistentDataException() throws Exception
    {
        assertTrue(exceptionPage("childList").contains("Size of parent does not match the number of child list: Parent size =1, no of child list=0"));
        assertTrue(exceptionPage("defaults").contains("The number of child list does not match the number of defaults: no of child list =1, no of defaults =2"));
    }

    private String exceptionPage(String bad) throws Exception
    {
        // The bad parameter picks which size mismatch the Inconsistent page triggers; the full
        // page text is returned so callers can match the counts in the message.
        HtmlPage page = client.getPage(url + "?service=page&page=Inconsistent&bad=" + bad);
        String text = page.asNormalizedText();
        assertTrue(text.contains("man.library.exceptions.InconsistentDataException"));
        return text;
    }
}
