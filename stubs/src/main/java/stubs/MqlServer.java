/*
 * STAND-IN for the platform's MQL server, which is not part of this library. It listens on
 * mql.http.host:mql.http.port of conf/aus_service.yml and answers GET /mql?user=...&query=...
 * with the AusResultBean JSON that MqlExecutor/ReportManager.search expect. It does not evaluate
 * MQL: the result holds the user and the (already enriched) query it received.
 *
 *   mvn -q exec:java -Dexec.mainClass=stubs.MqlServer
 */
package stubs;

import com.galrotix.aus.common.configuration.AusServiceConfiguration;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.AusResultBean;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class MqlServer {
    private static HttpServer server;

    /**
     * Starts the server once per JVM; a server already listening on the configured port is used as it is.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        AusServiceConfiguration conf = AusServiceConfiguration.getInstance();
        String host = String.valueOf(conf.get("mql.http.host", "localhost"));
        int port = ((Number) conf.get("mql.http.port", 8081)).intValue();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 500);
            return;
        } catch (IOException notListening) {
            // start our own
        }
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/mql", MqlServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = TransportServer.query(exchange.getRequestURI().getRawQuery());
        AusResultBean bean;
        String query = params.get("query");
        if (query == null || query.trim().isEmpty()) {
            bean = new AusResultBean(ErrorCode.MQL_PARSE_EXCEPTION, "empty query");
        } else {
            Map<String, String> result = new LinkedHashMap<>();
            result.put("user", params.get("user"));
            result.put("query", query);
            bean = new AusResultBean(ErrorCode.SUCCESS);
            bean.setResult(result);
        }
        byte[] body = new Gson().toJson(bean).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("MQL stand-in ready on " + AusServiceConfiguration.getInstance().get("mql.http.host")
                + ":" + AusServiceConfiguration.getInstance().get("mql.http.port"));
    }
}
