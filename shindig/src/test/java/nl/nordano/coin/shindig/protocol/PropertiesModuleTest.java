/*
 * Checks that PropertiesModule and DiyPropertiesModule each bind shindig.oauth.base-url to /oauth/
 * on their own.
 */
package nl.nordano.coin.shindig.protocol;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Names;

import org.junit.Test;

public class PropertiesModuleTest {

  @Test
  public void bothModulesBindTheirSettings() throws Exception {
    // A separate injector per module, so neither can supply the other's binding.
    for (Module module : new Module[] {new PropertiesModule(), new DiyPropertiesModule()}) {
      assertEquals("/oauth/", Guice.createInjector(module)
          .getInstance(Key.get(String.class, Names.named("shindig.oauth.base-url"))));
    }
  }
}
