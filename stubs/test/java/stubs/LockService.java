/*
 * Stand-in for the lock service (the HTTP server at apiRoot), a small working replacement: the eight
 * routes of HttpUtil2, form posts, on 127.0.0.1. Users with their keys, and apps, come from a JSON
 * data file. In user mode the access_token is the user id; in app mode get_token issues a token to a
 * known app, and the /api/v2 routes need that token and a known user_id. It answers {"err":0,...} on
 * success and a non-zero err with a msg otherwise, and keeps and prints each unlock record, each
 * record of a history batch and each battery level that it is sent.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LockService {
  private final JsonObject users;
  private final Map<String, String> appSecrets = new HashMap<>();
  public final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
  public final List<String> records = new CopyOnWriteArrayList<>();
  public final List<String> history = new CopyOnWriteArrayList<>();
  public final List<String> batteryLevels = new CopyOnWriteArrayList<>();
  private HttpServer server;

  public LockService(Path dataFile) throws IOException {
    JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    users = data.getAsJsonObject("users");
    for (JsonElement app : data.getAsJsonArray("apps")) {
      appSecrets.put(app.getAsJsonObject().get("appid").getAsString(), app.getAsJsonObject().get("appsecret").getAsString());
    }
  }

  /** Listens on 127.0.0.1 at port, 0 for any free one, and returns the service's apiRoot. */
  public String start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The key that the service holds for the lock deviceId, which the lock is installed with. */
  public String keyOf(String deviceId) {
    for (Map.Entry<String, JsonElement> user : users.entrySet()) {
      for (JsonElement key : user.getValue().getAsJsonArray()) {
        if (key.getAsJsonObject().get("device_id").getAsString().equals(deviceId)) {
          return key.getAsJsonObject().get("device_key").getAsString();
        }
      }
    }
    throw new IllegalArgumentException("no key for " + deviceId);
  }

  private void handle(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      String[] nameValue = pair.split("=", 2);
      if (nameValue.length == 2) {
        form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
      }
    }
    byte[] body = answer(exchange.getRequestURI().getPath(), form).toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private JsonObject answer(String path, Map<String, String> form) {
    JsonObject ok = new JsonObject();
    ok.addProperty("err", 0);
    ok.addProperty("msg", "ok");
    if (path.equals("/api/v2/app/get_token")) {
      String secret = appSecrets.get(form.get("appid"));
      if (secret == null || !secret.equals(form.get("appsecret"))) {
        return error(3, "unknown app");
      }
      String token = UUID.randomUUID().toString();
      issuedTokens.add(token);
      ok.addProperty("token", token);
      return ok;
    }
    boolean appMode = path.startsWith("/api/v2/");
    if (appMode && !issuedTokens.contains(form.get("access_token"))) {
      return error(2, "invalid token");
    }
    String user = appMode ? form.get("user_id") : form.get("access_token");
    if (user == null || !users.has(user)) {
      return error(1, "unknown user");
    }
    switch (path) {
      case "/api/user/devices_and_keys":
      case "/api/v2/user/devices_and_keys":
        ok.add("devices", users.get(user));
        return ok;
      case "/push_record":
      case "/api/v2/record/add":
        keep(records, "unlock record", user + " " + form.get("device_id") + " event " + form.get("event_type"));
        return ok;
      case "/history/push/record":
      case "/api/v2/history/push/record":
        for (String record : form.getOrDefault("unLockData", "").split(";")) {
          keep(history, "history record", user + " " + record);
        }
        return ok;
      case "/update_device_battery":
        keep(batteryLevels, "battery level", form.get("device_id") + " " + form.get("device_battery"));
        return ok;
      default:
        return error(4, "no such route");
    }
  }

  private static void keep(List<String> list, String what, String entry) {
    System.out.println("lock service: " + what + " " + entry);
    list.add(entry);
  }

  private static JsonObject error(int err, String msg) {
    JsonObject error = new JsonObject();
    error.addProperty("err", err);
    error.addProperty("msg", msg);
    return error;
  }
}
