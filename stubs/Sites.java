// Stand-in for the three hosts the programs call, which this machine can't reach: beltavex.com and
// www.iconvehicledynamics.com, whose pages it serves from DIR/<host><path>[?<query>], and the Webasyst
// shop back end at shop.example, with only the calls ProductRemoval makes, on the products of
// DIR/shop.example/products.tsv (id, tab, name a line), held in memory.
// Start from the repository root: java stubs/Sites.java DIR (HTTPS on 127.0.0.1:443).
// Its key, also the programs' trust store (password changeit), was made with:
// keytool -genkeypair -alias sites -keyalg RSA -keysize 2048 -validity 36500 -dname CN=sites
//   -ext SAN=dns:beltavex.com,dns:www.iconvehicledynamics.com,dns:shop.example
//   -storetype PKCS12 -keystore stubs/sites.p12 -storepass changeit
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class Sites {
  static final Map<String, String> products = new LinkedHashMap<>();

  public static void main(String[] args) throws Exception {
    Path dir = Path.of(args[0]);
    for (String line : Files.readAllLines(dir.resolve("shop.example/products.tsv"))) {
      String[] cells = line.split("\t", 2);
      if (cells.length == 2) products.put(cells[0], cells[1]);
    }
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/sites.p12")) { keys.load(in, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    factory.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      try (exchange) {
        handle(dir, exchange);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    server.start();
  }

  static void handle(Path dir, HttpExchange exchange) throws IOException {
    String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
    URI uri = exchange.getRequestURI();
    if (!host.equals("shop.example")) {
      Path file = dir.resolve(host + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
      if (Files.isRegularFile(file)) send(exchange, 200, Files.readString(file));
      else send(exchange, 404, "Not found");
      return;
    }
    Map<String, List<String>> query = form(uri.getRawQuery());
    Matcher cookie = Pattern.compile("(?:^|;\\s*)_csrf=([^;]*)")
      .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
    if (!cookie.find()) {
      send(exchange, 403, "Not signed in");
      return;
    }
    String csrf = cookie.group(1);
    if (List.of("products").equals(query.get("action")))
      send(exchange, 200, "<input type=\"hidden\" name=\"_csrf\" value=\"" + csrf + "\">");
    else if (List.of("table").equals(query.get("view"))) {
      String text = query.getOrDefault("text", List.of("")).get(0).toLowerCase();
      StringJoiner found = new StringJoiner(",", "<script>init({products: [", "],\ntotal: 0});</script>");
      products.forEach((id, name) -> {
        if (name.toLowerCase().contains(text)) found.add("{\"id\":\"" + json(id) + "\",\"name\":\"" + json(name) + "\"}");
      });
      send(exchange, 200, found.toString());
    } else if (List.of("deleteList").equals(query.get("action")) && exchange.getRequestMethod().equals("POST")) {
      Map<String, List<String>> data = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if (!List.of(csrf).equals(data.get("_csrf"))) {
        send(exchange, 403, "Wrong _csrf");
        return;
      }
      for (String id : data.getOrDefault("product_id[]", List.of()))
        if (products.containsKey(id)) System.out.println("deleted " + id + " " + products.remove(id));
      send(exchange, 200, "{\"status\":\"ok\"}");
    } else send(exchange, 404, "Not found");
  }

  static Map<String, List<String>> form(String data) {
    Map<String, List<String>> values = new HashMap<>();
    for (String pair : data == null ? new String[0] : data.split("&")) {
      String[] parts = pair.split("=", 2);
      values.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
        .add(URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
    }
    return values;
  }

  static String json(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
