// Stand-in helper (no platform class): a small working replacement of the outside resource service the code posts to — an HTTP server on 127.0.0.1 that checks each request's signature with its key and answers getCnyCurRateList, getWorkingPlanList and getWorkingPlanListDetail from the data files it is given.
package kd.bos.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.login.utils.ShaSignUtils;

/**
 * Serves one local HTTP path prefix. Each posted body is checked against an HMAC-SHA256 of the
 * body, the timestamp header and the signatureNonce header, keyed with publicKey. On a match, the
 * rest of the path after the prefix picks the answer, built from the rate and plan arrays parsed
 * once in the constructor. Rates are kept when the group matches and the quotationDate string
 * falls within startDate..endDate; plans are returned whole or by the requested numbers. A
 * signature mismatch still gets HTTP 200, with status false.
 */
public final class ResourceServer {
    private static final String PATH = "/kapi/v2/kdec/kdec_basedata_resource/";
    private final HttpServer server;
    private final JSONArray rates;
    private final JSONArray plans;
    private final String publicKey;

    /**
     * Rates: a JSON array of {group, originalCur, targetCur, rate, quotationDate "yyyy-MM-dd"}; plans: a JSON array
     * of working plans (number, name, countryId, startDate, endDate, workingTimeCardList, ...). Listens on a free
     * loopback port.
     */
    public ResourceServer(String ratesJson, String plansJson, String publicKey) throws IOException {
        this.rates = JSON.parseArray(ratesJson);
        this.plans = JSON.parseArray(plansJson);
        this.publicKey = publicKey;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address the settings point at (kd.resource.url). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points the settings that ResourceClientUtil reads at this server. */
    public void configure() {
        System.setProperty("kd.resource.url", getUrl());
        System.setProperty("kd.resource.publickey", publicKey);
        System.setProperty("kd.resource.thirdcode", "kd_bd_assistant");
        System.setProperty("kd.resource.accountid", "account");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        String expected = ShaSignUtils.HMACSHA256StrByKey(body + exchange.getRequestHeaders().getFirst("timestamp")
                + exchange.getRequestHeaders().getFirst("signatureNonce"), publicKey);
        JSONObject response = new JSONObject(true);
        if (!expected.equals(exchange.getRequestHeaders().getFirst("signature"))) {
            response.put("status", false);
            response.put("errorCode", "401");
            response.put("message", "signature mismatch");
        } else {
            JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            response.put("status", true);
            response.put("errorCode", "0");
            response.put("message", "");
            response.put("data", answer(name, request));
        }
        byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray answer(String name, JSONObject request) {
        JSONArray data = new JSONArray();
        if ("getCnyCurRateList".equals(name)) {
            String start = request.getString("startDate");
            String end = request.getString("endDate");
            for (Object item : rates) {
                JSONObject rate = (JSONObject) item;
                String date = rate.getString("quotationDate");
                if (rate.getString("group").equals(request.getString("group")) && date.compareTo(start) >= 0
                        && date.compareTo(end) <= 0) {
                    JSONObject copy = new JSONObject(true);
                    copy.putAll(rate);
                    copy.remove("group");
                    data.add(copy);
                }
            }
        } else if ("getWorkingPlanList".equals(name)) {
            data.addAll(plans);
        } else if ("getWorkingPlanListDetail".equals(name)) {
            JSONArray numbers = request.getJSONArray("numbers");
            for (Object item : plans) {
                if (numbers != null && numbers.contains(((JSONObject) item).getString("number"))) {
                    data.add(item);
                }
            }
        }
        return data;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Starts the server from files: ResourceServer rates.json plans.json publicKey; prints its address. */
    public static void main(String[] args) throws IOException {
        ResourceServer server = new ResourceServer(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8), args[2]);
        System.out.println("resource server at " + server.getUrl() + " (set -Dkd.resource.url to it, -Dkd.resource.publickey="
                + args[2] + ")");
    }
}
