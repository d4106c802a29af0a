package nl.nordano.coin.shindig.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.nordano.coin.shindig.protocol.ContextEnvironment;
import nl.nordano.coin.shindig.spi.CoinGuiceModule;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.apache.shindig.protocol.RestfulCollection;
import org.apache.shindig.social.opensocial.model.Group;
import org.apache.shindig.social.opensocial.model.Person;
import org.apache.shindig.social.opensocial.spi.GroupService;
import org.apache.shindig.social.opensocial.spi.PersonService;
import org.apache.shindig.social.opensocial.spi.UserId;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.util.StringUtils;

/**
 * This is the Status Page Servlet this is used monitor the shindig instance for uptime.
 */
public class StatusPageServlet extends HttpServlet {

  private static final ObjectMapper objectMapper = new ObjectMapper();
  private static final Logger logger          = Logger.getLogger(StatusPageServlet.class);
  private static final String USAGE           = "<html><head><title>Shindig status page - usage</title></head>"
                                                + "<body><h1>Usage:</h1><p>To check the status you have to add one (or all) of the following url parameters:</p>"
                                                + "<table><thead><tr><th>Parameter</th><th>Example</th><th>Description</th></tr></thead><tbody>"
                                                + "<tr><td>person</td><td>urn:collab:person:surfguest.nl:jdoe</td><td>The UserID for the person to retrieve.</td></tr>"
                                                + "<tr><td>group</td><td>urn:collab:person:test.surfguest.nl:jdoe</td><td>The UserID for the person to retrieve the groups for.</td></tr>"
                                                + "<tr><td>oauth</td><td>http://gadgets.example/sampleoauth.xml</td><td>The gagdet base url for the gadget to test oauth for.</td></tr>"
                                                + "</tbody></table><h1>Example:</h1><p>%s?person=john.doe&group=john.doe&oauth=http://gadgets.example/sampleoauth.xml</p></body></html>";

  private HttpClient httpClient = new DefaultHttpClient();

  private boolean error;

  /**
   * Performs the checks for oauth, person and group
   */
  protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
    String person = req.getParameter("person");
    String group = req.getParameter("group");
    String gadgetBaseUrl = req.getParameter("oauth");
    error = false;
    String output = "";

    if (gadgetBaseUrl != null && StringUtils.hasText(gadgetBaseUrl)) {
      output = output + checkOauth(gadgetBaseUrl);
    }

    if (person != null && StringUtils.hasText(person)) {
      if (StringUtils.hasText(output)) {
        output = output + ", ";
      }

      output = output + checkPerson(person);
    }

    if (group != null && StringUtils.hasText(group)) {
      if (StringUtils.hasText(output)) {
        output = output + ", ";
      }

      output = output + checkGroup(group);
    }

    // no parameters given: show the usage page
    if (!StringUtils.hasText(output)) {
      error = true;
      output = output + String.format(USAGE, req.getRequestURL());
    }

    if (error) {
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    } else {
      resp.setStatus(HttpServletResponse.SC_OK);
    }

    resp.setContentType("text/html");
    resp.setCharacterEncoding("UTF-8");
    try {
      resp.getOutputStream().write(output.getBytes());
    } catch (IOException e) {
      throw new ServletException("Could not write response body", e);
    }
  }

  /**
   * Check if there is a Consumer that is valid for the given gadgetBaseUrl
   * 
   * @param gadgetBaseUrl
   *          the gadgetBaseUrl to check oauth with
   * @return string containing the verdict for an oauth check to the url
   */
  private String checkOauth(String gadgetBaseUrl) {
    String consumerSecret;
    String url = getEnvironment().getBaseSocialApiUrl();
    String json = null;
    try {
      url += "/service/metadata?gadgeturl=" + URLEncoder.encode(gadgetBaseUrl, "UTF-8") + "&keys="
              + URLEncoder.encode("coin:oauth:secret", "UTF-8");
      json = IOUtils.toString(executeHttpGet(url));
      final HashMap<String, Object> result = objectMapper.readValue(json, HashMap.class);
      consumerSecret = (String) result.get("coin:oauth:secret");
    } catch (Exception e) {
      final String errorMessage = String.format("Unexpected exception occured in retrieving Consumer while parsing (%s)", json);
      logger.error(errorMessage, e);
      error = true;
      return "oAuth Failed";
    }

    if (!StringUtils.hasText(consumerSecret)) {
      error = true;
    }

    return (StringUtils.hasText(consumerSecret)) ? "oAuth OK" : "oAuth Failed";
  }

  /**
   * Check if person is reachable within the shindig node.
   * 
   * @param personId
   *          the id of the person to check
   * @return string containing the verdict for an person check against the PersonService
   * @throws ServletException
   */
  private String checkPerson(String personId) throws ServletException {
    logger.debug("Checking for Person: " + personId);
    Person person = null;
    Future<Person> personFuture = getPersonService().getPerson(new UserId(UserId.Type.userId, personId), null, null);
    if (personFuture != null) {
      try {
        person = personFuture.get();
      } catch (InterruptedException e) {
        throw new ServletException("Could not fetch person", e);
      } catch (ExecutionException e) {
        throw new ServletException("Could not fetch person", e);
      }
    }

    if (person == null || !person.getId().equals(personId)) {
      error = true;
    }

    return (person != null && person.getId().equals(personId)) ? "Person OK" : "Person Failed";
  }

  /**
   * Check if groups can be found for the given person
   * 
   * @param personId
   *          the id of the person to check
   * @return string containing the verdict for an group check against the GroupService
   * @throws ServletException
   */
  private String checkGroup(String personId) throws ServletException {
    logger.debug("checking groups for person: " + personId);
    int groups = 0;
    Future<RestfulCollection<Group>> groupsFuture = getGroupService().getGroups(
            new UserId(UserId.Type.userId, personId), null, null, null);
    if (groupsFuture != null) {
      try {
        groups = groupsFuture.get().getTotalResults();
      } catch (InterruptedException e) {
        throw new ServletException("Could not fetch person", e);
      } catch (ExecutionException e) {
        throw new ServletException("Could not fetch person", e);
      }
    }

    if (groups == 0) {
      error = true;
    }

    return (groups > 0) ? "Group OK" : "Group Failed";
  }

  /**
   * Gets the PersonService from the CoinGuiceModule context.
   * 
   * @return the PersonService
   */
  protected PersonService getPersonService() {
    return CoinGuiceModule.getContext().getBean("personService", PersonService.class);
  }

  /**
   * Gets the GroupService from the CoinGuiceModule context.
   * 
   * @return the GroupService
   */
  protected GroupService getGroupService() {
    return CoinGuiceModule.getContext().getBean("groupService", GroupService.class);
  }

  /**
   * Gets the environment from the CoinGuiceModule context.
   * 
   * @return the environment
   */
  protected ContextEnvironment getEnvironment() {
    return CoinGuiceModule.getContext().getBean("environment", ContextEnvironment.class);
  }

  /**
   * Helper method for fetching the input stream of an url
   * 
   * @param url
   *          the url to execute a get-request on
   * @return the inputstream of the object which was fetched by the get-request
   * @throws ClientProtocolException 
   *          Is thrown in case of an http protocol error
   * @throws IOException 
   *          Is thrown in case of some I/O error
   */
  protected InputStream executeHttpGet(String url) throws ClientProtocolException, IOException {
    return httpClient.execute(new HttpGet(url)).getEntity().getContent();
  }

}
