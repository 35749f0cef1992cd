/*
 * Stand-in for the app's web service, which can't be had here. A small HTTP server on 127.0.0.1 and a free
 * port that answers each request with what it received, as a JSON array of method, path with query, headers
 * (an object, names in lower case) and body. It answers with the HTTP status that the request asks for in a
 * "status" query parameter, 200 without it.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceStub {

   private static final Pattern STATUS = Pattern.compile("(?:^|&)status=(\\d{3})");
   private final HttpServer server;

   public WebServiceStub() throws IOException {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", new HttpHandler() {
         @Override
         public void handle(HttpExchange exchange) throws IOException {
            String query = exchange.getRequestURI().getRawQuery();
            Matcher status = STATUS.matcher(query == null ? "" : query);
            byte[] answer;
            try {
               JSONObject headers = new JSONObject();
               for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                  headers.put(header.getKey().toLowerCase(), String.join(",", header.getValue()));
               answer = new JSONArray()
                       .put(exchange.getRequestMethod())
                       .put(exchange.getRequestURI().toString())
                       .put(headers)
                       .put(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                       .toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
               throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status.find() ? Integer.parseInt(status.group(1)) : 200, answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
               body.write(answer);
            }
         }
      });
      server.start();
   }

   public String getUrl() {
      return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }
}
