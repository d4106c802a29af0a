/*
 * Serves the test SP's home page and OAuth callback, leaving the OAuth work to
 * OAuthServiceConsumer. home reads the logged-in person from the session attribute that
 * LoginInterceptor sets. It either starts consent, or revokes and then renders the page. The
 * callback finishes the token exchange and redirects back to home.
 */
package nl.nordano.coin.testsp.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.nordano.coin.testsp.interceptor.LoginInterceptor;
import nl.nordano.coin.testsp.service.OAuthServiceConsumer;
import nl.nordano.coin.testsp.util.Environment;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The home page, where the user gives or revokes OAuth consent, and the OAuth callback.
 */
@Controller
public class HomeController {

  @Autowired
  private OAuthServiceConsumer oAuthServiceConsumer;

  @Autowired
  private Environment environment;

  @RequestMapping("/home.shtml")
  public String home(String action, String vo, ModelMap model, HttpServletRequest request,
          HttpServletResponse response) throws Exception {
    String person = (String) request.getSession().getAttribute(LoginInterceptor.PERSON_SESSION_KEY);
    if ("consent".equals(action)) {
      oAuthServiceConsumer.provideOauthConsent(person, environment.getGadgetBaseUrl() + "/home.shtml",
              request, response, vo);
      // Returning null with a response argument tells Spring MVC the response is already handled,
      // here by the consumer's redirect to the provider's authorize URL.
      return null;
    }
    if ("revoke".equals(action)) {
      oAuthServiceConsumer.removeOAuthUserConsentGranted(person);
    }
    // Read after any revoke, so the same response already shows consent as withdrawn.
    model.addAttribute("consent", oAuthServiceConsumer.isOAuthUserConsentGranted(person));
    return "home";
  }

  @RequestMapping("/oauthCallBack.shtml")
  public String oauthCallBack(ModelMap model, HttpServletRequest request, HttpServletResponse response)
          throws Exception {
    oAuthServiceConsumer.oauthCallBack(model, request, response);
    // Relative redirect, so it resolves against the callback's own path.
    return "redirect:home.shtml";
  }
}
