/*
 * Uses the environment's mock login as the remote user instead of reading a request header.
 */
package nl.nordano.coin.testsp.interceptor;

import javax.servlet.http.HttpServletRequest;

public class MockLoginInterceptor extends LoginInterceptor {

  @Override
  protected String getRemoteUser(HttpServletRequest request) {
    return getEnvironment().getMockLogin();
  }
}
