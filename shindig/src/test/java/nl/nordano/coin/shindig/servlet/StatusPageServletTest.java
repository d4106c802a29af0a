/*
 * Tests StatusPageServlet by calling doGet with mock requests built from query strings, then
 * checking body text and status: 200 when every check asked for passes, 500 when any fails or none
 * is asked. A MetadataServer on port 8381 is started once for the class, and the property
 * baseSocialApiUrl is pointed at it before any test runs. One test switches the URL on the Spring
 * context's shared environment bean and then restores it. Another holds one request inside
 * executeHttpGet while a second runs on the same servlet, to show that each keeps its own results.
 */
package nl.nordano.coin.shindig.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nl.nordano.coin.shindig.protocol.ContextEnvironment;
import nl.nordano.coin.shindig.spi.CoinGuiceModule;
import nl.nordano.coin.stubs.MetadataServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class StatusPageServletTest {

  private static final String GADGET = "http://localhost:8080/samplecontainer/examples/oauth.xml";

  @BeforeClass
  public static void startMetadataService() throws Exception {
    MetadataServer.main(new String[] {"8381"});
    // Port 8381 here must match the argument the server was started with just above.
    System.setProperty("baseSocialApiUrl", "http://localhost:8381");
  }

  private MockHttpServletResponse get(String query) throws Exception {
    return get(new StatusPageServlet(), query);
  }

  /**
   * The mock request does not parse its query string, so each pair is added as a parameter here
   * too, without URL-decoding; a pair with no '=' is dropped, and only the first '=' splits, so
   * "person=a=b" gives person "a=b".
   */
  private static MockHttpServletResponse get(StatusPageServlet servlet, String query) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/status");
    request.setQueryString(query);
    for (String pair : query.split("&")) {
      if (pair.contains("=")) {
        request.addParameter(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
      }
    }
    MockHttpServletResponse response = new MockHttpServletResponse();
    servlet.doGet(request, response);
    return response;
  }

  @Test
  public void allChecksPass() throws Exception {
    // The body joins the results with ", " in the order oAuth, Person, Group, whatever the order
    // of the query.
    MockHttpServletResponse response = get("person=john.doe&group=john.doe&oauth=" + GADGET);
    assertEquals("oAuth OK, Person OK, Group OK", response.getContentAsString());
    assertEquals(200, response.getStatus());
  }

  @Test
  public void eachFailedCheckGives500() throws Exception {
    String[][] cases = {{"person=nobody", "Person Failed"}, {"group=canonical", "Group Failed"},
        {"oauth=http://unknown.example/gadget.xml", "oAuth Failed"}};
    for (String[] each : cases) {
      MockHttpServletResponse response = get(each[0]);
      assertEquals(each[1], response.getContentAsString());
      assertEquals(500, response.getStatus());
    }
    // "".split("&") gives one empty pair with no '=', so no check is asked for and the servlet
    // answers with its usage text and 500.
    assertTrue(get("").getContentAsString().contains("Usage:"));
    assertEquals(500, get("").getStatus());
  }

  @Test
  public void unreachableMetadataServiceFailsTheOauthCheck() throws Exception {
    // This bean belongs to the Spring context that CoinGuiceModule caches for the whole JVM, so
    // the old URL is put back in finally for the later tests.
    ContextEnvironment environment = CoinGuiceModule.getContext().getBean("environment", ContextEnvironment.class);
    String url = environment.getBaseSocialApiUrl();
    environment.setBaseSocialApiUrl("http://localhost:1");
    try {
      MockHttpServletResponse response = get("oauth=" + GADGET);
      assertEquals("oAuth Failed", response.getContentAsString());
      assertEquals(500, response.getStatus());
    } finally {
      environment.setBaseSocialApiUrl(url);
    }
  }

  @Test
  public void concurrentRequestsKeepTheirOwnResults() throws Exception {
    final CountDownLatch firstHoldsConnection = new CountDownLatch(1);
    final CountDownLatch secondDone = new CountDownLatch(1);
    final StatusPageServlet servlet = new StatusPageServlet() {
      @Override
      protected InputStream executeHttpGet(String url) throws IOException {
        InputStream content = super.executeHttpGet(url);
        // Only the first call to reach this point counts down and waits, so both requests are
        // inside the servlet at once; later calls see a zero count and return at once.
        if (firstHoldsConnection.getCount() > 0) {
          firstHoldsConnection.countDown();
          try {
            // The one-second limit lets the first request go on even if the second never signals.
            secondDone.await(1, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            throw new IOException(e);
          }
        }
        return content;
      }
    };
    FutureTask<MockHttpServletResponse> first =
        new FutureTask<MockHttpServletResponse>(() -> get(servlet, "oauth=" + GADGET));
    new Thread(first).start();
    // Waits until the first request is held inside executeHttpGet, so the second request overlaps
    // it.
    firstHoldsConnection.await();
    // Same servlet instance as the first, so a result kept on the servlet instead of per request
    // would show up in the wrong response.
    MockHttpServletResponse second = get(servlet, "oauth=" + GADGET + "&person=nobody");
    secondDone.countDown();
    assertEquals("oAuth OK, Person Failed", second.getContentAsString());
    assertEquals(500, second.getStatus());
    // The first request asked only for the OAuth check, so it must still see its own single result
    // and 200, not the second's failure.
    assertEquals("oAuth OK", first.get().getContentAsString());
    assertEquals(200, first.get().getStatus());
  }
}
