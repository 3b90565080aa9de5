/* Stand-in for the token service and the document viewer's publication service, which are not served here. */
package com.documentum.fc.tools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A local HTTP server on 127.0.0.1 (a free port): POST /otdsws/oauth2/token issues a bearer token
 * for the configured credentials (401 otherwise); DELETE /publication/api/v1/publications/{id}
 * deletes a known publication with a valid token (204), 401 without one, 404 for an unknown id.
 * Run: java ... com.documentum.fc.tools.HttpServicesStandIn client_id user password secret id1,id2...
 */
public final class HttpServicesStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String> credentials = new HashMap<>();
    private final Set<String> publications = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private final List<String> deleted = new ArrayList<>();

    public HttpServicesStandIn(String clientId, String user, String password, String secret, Collection<String> publicationIds) throws IOException {
        credentials.put("client_id", clientId);
        credentials.put("username", user);
        credentials.put("password", password);
        credentials.put("client_secret", secret);
        publications.addAll(publicationIds);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/otdsws/oauth2/token", this::token);
        server.createContext("/publication/api/v1/publications/", this::delete);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public synchronized int tokenRequests() { return tokens.size(); }

    /** The ids of the publications deleted so far, in order. */
    public synchronized List<String> deleted() { return new ArrayList<>(deleted); }

    private synchronized void token(HttpExchange x) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        boolean ok = x.getRequestMethod().equals("POST");
        // Only the four configured form fields are compared, and grant_type is never read, unlike
        // an OAuth 2.0 token endpoint, which rejects a request without a grant type.
        for (Map.Entry<String, String> e : credentials.entrySet()) ok &= e.getValue().equals(form.get(e.getKey()));
        if (!ok) { answer(x, 401, null); return; }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        // Tokens stay in the set until the server stops, so this stub never enforces the
        // 3600-second expires_in it reports, whereas an OAuth 2.0 server stops accepting a token
        // once that lifetime has passed.
        answer(x, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private synchronized void delete(HttpExchange x) throws IOException {
        String id = x.getRequestURI().getPath().substring("/publication/api/v1/publications/".length());
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (!x.getRequestMethod().equals("DELETE")) answer(x, 405, null);
        else if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) answer(x, 401, null);
        else if (!publications.remove(id)) answer(x, 404, null);
        else { deleted.add(id); answer(x, 204, null); }
    }

    private static void answer(HttpExchange x, int code, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    public void close() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        HttpServicesStandIn s = new HttpServicesStandIn(args[0], args[1], args[2], args[3], Arrays.asList(args[4].split(",")));
        System.out.println(s.url());
    }
}
