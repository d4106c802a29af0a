/*
 * Stand-in for the API server's metadata service: GET /service/metadata?gadgeturl=G&keys=K1,K2
 * answers the JSON object of the asked keys that the data file metadata.json on the class path
 * holds for gadget G ({} for an unknown gadget). Started with its port as the only argument.
 */
package nl.nordano.coin.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class MetadataServer implements HttpHandler {

  private final ObjectMapper objectMapper = new ObjectMapper();

  private final Map<String, Map<String, String>> metadata;

  public MetadataServer() throws IOException {
    metadata = objectMapper.readValue(getClass().getResourceAsStream("/metadata.json"),
        new TypeReference<Map<String, Map<String, String>>>() { });
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/service/metadata", new MetadataServer());
    server.start();
  }

  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<String, String>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
      }
    }
    Map<String, String> gadget = metadata.get(query.get("gadgeturl"));
    Map<String, String> answer = new HashMap<String, String>();
    if (gadget != null && query.containsKey("keys")) {
      for (String key : query.get("keys").split(",")) {
        if (gadget.containsKey(key)) {
          answer.put(key, gadget.get(key));
        }
      }
    }
    byte[] body = objectMapper.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }
}
