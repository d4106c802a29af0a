/*
 * Reads coin-shindig-diy.properties from the classpath when constructed; when Guice configures the
 * module, it binds each key as a String constant that @Named(key) injection points can receive.
 */
package nl.nordano.coin.shindig.protocol;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;

public class DiyPropertiesModule extends AbstractModule {

  private static final String PROPERTIES_FILE = "coin-shindig-diy.properties";

  private final Properties properties = new Properties();

  public DiyPropertiesModule() throws IOException {
    // If the file is missing, the constructor throws IOException, so the module cannot be created;
    // the stream is closed either way.
    try (InputStream in = new ClassPathResource(PROPERTIES_FILE).getInputStream()) {
      properties.load(in);
    }
  }

  @Override
  protected void configure() {
    Names.bindProperties(binder(), properties);
  }
}
