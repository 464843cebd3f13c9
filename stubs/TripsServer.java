// Stand-in for the Roadline trips API (https://trips.example/api/mobile-trips/), which can't be had here: a small
// HTTPS server on 127.0.0.1:443 that knows which bearer token belongs to which open load, records and prints the
// fixes it accepts, and closes a trip on DELETE. Alone, from the project's root after a build:
//   java stubs/TripsServer.java 7=driver-token
// Its certificate is target/trips.p12 (made by prepare.sh); stubs/hosts maps trips.example to this machine.
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TripsServer {
  /** Open trips: load number to its bearer token. */
  public final Map<String, String> open = new ConcurrentHashMap<>();
  /** The JSON bodies of the accepted fixes, oldest first. */
  public final List<String> fixes = new CopyOnWriteArrayList<>();
  private final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);

  public TripsServer(Map<String, String> trips) throws Exception {
    open.putAll(trips);
    char[] password = "roadline".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("target/trips.p12")) { keys.load(in, password); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/mobile-trips/", exchange -> {
      String[] path = exchange.getRequestURI().getPath().substring("/api/mobile-trips/".length()).split("/");
      String method = exchange.getRequestMethod();
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String token = open.get(path[0]);
      boolean post = path.length == 2 && path[1].equals("location") && method.equals("POST");
      boolean delete = path.length == 1 && method.equals("DELETE");
      int code;
      if (!post && !delete) code = 405;
      else if (token == null) code = 404;
      else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) code = 401;
      else if (post) {
        fixes.add(body);
        System.out.println("Load " + path[0] + " fix " + body);
        code = 204;
      } else {
        open.remove(path[0]);
        System.out.println("Load " + path[0] + " closed");
        code = 204;
      }
      exchange.sendResponseHeaders(code, -1);
      exchange.close();
    });
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** Arguments: the open trips, each as load=token. */
  public static void main(String[] args) throws Exception {
    Map<String, String> trips = new ConcurrentHashMap<>();
    for (String trip : args) trips.put(trip.split("=", 2)[0], trip.split("=", 2)[1]);
    new TripsServer(trips);
    System.out.println("Roadline trips API stand-in on https://127.0.0.1:443 for loads " + trips.keySet());
  }
}
