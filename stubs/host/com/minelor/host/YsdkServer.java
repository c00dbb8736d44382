package com.minelor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the YSDK sign-in server, on a free loopback port: /auth/wx_verify_code trades a
 * WeChat code for an open id and tokens made from it, /auth/wx_verify_login gives the tokens back;
 * a missing code or token answers a non-zero ret with a message. It keeps each query it received.
 */
public class YsdkServer {
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public YsdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                queries.add(query);
                Map<String, String> params = new HashMap<String, String>();
                for (String pair : (query == null ? "" : query).split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
                byte[] body = answer(exchange.getRequestURI().getPath(), params).toString().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    private static JSONObject answer(String path, Map<String, String> params) {
        JSONObject json = new JSONObject();
        try {
            String code = params.get("code");
            String atk = params.get("atk");
            String rtk = params.get("rtk");
            if (path.equals("/auth/wx_verify_code") && code != null && !code.isEmpty()) {
                json.put("ret", 0).put("msg", "success").put("openid", "o" + Integer.toHexString(code.hashCode()))
                        .put("access_token", "atk-" + code).put("refresh_token", "rtk-" + code);
            } else if (path.equals("/auth/wx_verify_login") && atk != null && !atk.isEmpty()
                    && rtk != null && !rtk.isEmpty()) {
                json.put("ret", 0).put("msg", "success").put("openid", params.get("openid"))
                        .put("access_token", atk).put("refresh_token", rtk);
            } else {
                json.put("ret", 1001).put("msg", "missing code or token for " + path);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
