/*
 * Stand-in for the remote config server, which can't be had here. It answers the module's
 * request body, over HTTP (POST /rule/config/get) and over TCP (one line {"URI","Method","Data"}
 * in, one line out), with {"data":{"_combination_id":..., "params":[...]}} computed from a rules
 * file (stubs/rules.json): per app key the params to serve, each served only when its optional
 * "user_properties" / "event_properties" conditions equal the request's values. An unknown app
 * key gets no data object. One line is printed per request answered.
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigServer {
    public static final String PATH = "/rule/config/get";
    private static final String[] CONDITIONS = {"user_properties", "event_properties"};

    private final JSONObject rules;
    private final HttpServer httpServer;
    private final ServerSocket tcpServer;
    /** Requests answered so far, over both transports. */
    public final AtomicInteger answered = new AtomicInteger();

    /**
     * @param httpPort 0 for any free port
     * @param tcpPort  the TCP port (the module always uses 80), or -1 for no TCP listener
     */
    public RemoteConfigServer(String rulesFile, int httpPort, int tcpPort) throws IOException, JSONException {
        rules = new JSONObject(new String(Files.readAllBytes(Paths.get(rulesFile)), StandardCharsets.UTF_8));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext(PATH, exchange -> {
            byte[] reply;
            int code = 200;
            try {
                reply = answer("http", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                code = 400;
                reply = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(code, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        httpServer.start();
        tcpServer = tcpPort < 0 ? null : new ServerSocket(tcpPort, 50, loopback);
        if (tcpServer != null) {
            Thread acceptor = new Thread(this::acceptTcp, "RC_SERVER_TCP");
            acceptor.setDaemon(true);
            acceptor.start();
        }
    }

    /** Where the module's ruleDomain setting points. */
    public String ruleDomain() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public void stop() throws IOException {
        httpServer.stop(0);
        if (tcpServer != null) {
            tcpServer.close();
        }
    }

    private void acceptTcp() {
        while (!tcpServer.isClosed()) {
            try (Socket socket = tcpServer.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                String reply;
                try {
                    reply = answer("tcp", new JSONObject(line).getString("Data"));
                } catch (JSONException | NullPointerException e) {
                    reply = new JSONObject().put("error", String.valueOf(e)).toString();
                }
                OutputStream out = socket.getOutputStream();
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException | JSONException e) {
                if (!tcpServer.isClosed()) {
                    System.out.println("[remote config server] tcp error " + e);
                }
            }
        }
    }

    private String answer(String transport, String requestBody) throws JSONException {
        JSONObject request = new JSONObject(requestBody);
        String appKey = request.optString("_appkey");
        JSONArray appRules = rules.optJSONArray(appKey);
        JSONObject reply = new JSONObject();
        List<String> names = new ArrayList<>();
        if (appRules != null) {
            JSONArray params = new JSONArray();
            for (int i = 0; i < appRules.length(); i++) {
                JSONObject rule = appRules.getJSONObject(i);
                if (matches(rule, request)) {
                    JSONObject param = new JSONObject(rule.toString());
                    for (String condition : CONDITIONS) {
                        param.remove(condition);
                    }
                    params.put(param);
                    names.add(param.optString("name"));
                }
            }
            String combinationId = "c" + Integer.toHexString(params.toString().hashCode());
            reply.put("data", new JSONObject().put("_combination_id", combinationId).put("params", params));
        }
        answered.incrementAndGet();
        System.out.println("[remote config server] " + transport + " appkey=" + appKey + " served=" + names);
        return reply.toString();
    }

    private static boolean matches(JSONObject rule, JSONObject request) {
        for (String condition : CONDITIONS) {
            JSONObject wanted = rule.optJSONObject(condition);
            if (wanted == null) {
                continue;
            }
            JSONObject given = request.optJSONObject(condition);
            for (Iterator<String> keys = wanted.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (given == null || !String.valueOf(wanted.opt(key)).equals(String.valueOf(given.opt(key)))) {
                    return false;
                }
            }
        }
        return true;
    }
}
