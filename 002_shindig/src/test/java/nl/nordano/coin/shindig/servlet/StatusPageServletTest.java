package nl.nordano.coin.shindig.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    System.setProperty("baseSocialApiUrl", "http://localhost:8381");
  }

  private MockHttpServletResponse get(String query) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/status");
    request.setQueryString(query);
    for (String pair : query.split("&")) {
      if (pair.contains("=")) {
        request.addParameter(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
      }
    }
    MockHttpServletResponse response = new MockHttpServletResponse();
    new StatusPageServlet().doGet(request, response);
    return response;
  }

  @Test
  public void allChecksPass() throws Exception {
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
    assertTrue(get("").getContentAsString().contains("Usage:"));
    assertEquals(500, get("").getStatus());
  }

  @Test
  public void unreachableMetadataServiceFailsTheOauthCheck() throws Exception {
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
}
