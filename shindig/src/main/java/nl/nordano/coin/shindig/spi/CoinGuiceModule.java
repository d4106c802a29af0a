package nl.nordano.coin.shindig.spi;

import com.google.inject.AbstractModule;
import com.google.inject.util.Modules;

import org.apache.shindig.social.opensocial.oauth.OAuthDataStore;
import org.apache.shindig.social.opensocial.spi.PersonService;
import org.apache.shindig.social.sample.SampleModule;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Shindig's sample bindings, with the person service and the OAuth data store taken
 * from the Spring context of this server.
 */
public class CoinGuiceModule extends AbstractModule {

  private static final String CONTEXT_FILE = "coin-shindig-context.xml";

  private static ApplicationContext context;

  /**
   * @return the Spring context that holds the environment, the person, group and OAuth entry services
   */
  public static synchronized ApplicationContext getContext() {
    if (context == null) {
      context = new ClassPathXmlApplicationContext(CONTEXT_FILE);
    }
    return context;
  }

  @Override
  protected void configure() {
    install(Modules.override(new SampleModule()).with(new AbstractModule() {
      @Override
      protected void configure() {
        bind(PersonService.class).toInstance(getContext().getBean("personService", PersonService.class));
        bind(OAuthDataStore.class).toInstance(getContext().getBean("oAuthEntryService", OAuthDataStore.class));
      }
    }));
  }
}
