/*
 * Runs Shindig's sample OAuth servlet with the request's vo parameter held in OAuthEntryService's
 * per-thread slot, so request tokens generated during doGet record that VO.
 */
package nl.nordano.coin.shindig.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.nordano.coin.shindig.spi.OAuthEntryService;

import org.apache.shindig.social.sample.oauth.SampleOAuthServlet;

/**
 * Shindig's sample OAuth servlet that hands the vo parameter of a request to the OAuthEntryService.
 */
public class CoinOAuthServlet extends SampleOAuthServlet {

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    OAuthEntryService.setRequestedVirtualOrganization(request.getParameter("vo"));
    try {
      super.doGet(request, response);
    } finally {
      // Cleared in finally so the thread carries no VO into later requests, even when the parent
      // throws.
      OAuthEntryService.setRequestedVirtualOrganization(null);
    }
  }
}
