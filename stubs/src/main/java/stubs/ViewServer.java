/*
 * STAND-IN for the platform's view server (metadata over HTTP), which the clients of
 * com.galrotix.aus.meta.client call: POST http://<view.http.host>:<view.http.port>/<Manager>/<method>
 * with a JSON body, answered with AusResultBean JSON. It listens on view.http.host/view.http.port
 * of conf/aus_service.yml and hands each call to this library's managers:
 *   DataSource/list             DataSource.getInstance().list          -> {"code":0,"result":{"data":[...]}}
 *   DatasetManager/listDataset  DatasetManager.getInstance().listDataset -> the same shape
 *   TableUnionManager/list      MetaManager of ResourceType.TABLEUNION (ausmeta/tableunion) list
 *   TableUnionManager/get       the same manager's get of {"name":...} -> {"code":0,"result":{"detail":...}}
 * Any other call, or a manager call that fails, is answered with a non-zero code.
 * The requests carry no user: the stand-in acts as the admin user for every call.
 *
 *   mvn -q exec:java -Dexec.mainClass=stubs.ViewServer      start it and wait
 */
package stubs;

import com.galrotix.aus.common.configuration.AusServiceConfiguration;
import com.galrotix.aus.common.elastic.MetaConstants;
import com.galrotix.aus.common.exception.AusException;
import com.galrotix.aus.common.exception.ErrorCode;
import com.galrotix.aus.common.model.AusResultBean;
import com.galrotix.aus.common.model.ResourceType;
import com.galrotix.aus.meta.common.MetaManager;
import com.galrotix.aus.meta.dataset.DatasetManager;
import com.galrotix.aus.meta.datasource.DataSource;
import com.galrotix.aus.meta.datasource.model.TableUnionBean;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ViewServer {
    /** The operator of every call: the requests carry no user. */
    static final String OPERATOR = MetaConstants.ADMIN;
    private static final Gson gson = new Gson();
    private static HttpServer server;
    private static MetaManager<TableUnionBean> tableUnions;

    /**
     * Starts the server once per JVM.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        AusServiceConfiguration conf = AusServiceConfiguration.getInstance();
        String host = String.valueOf(conf.get("view.http.host", "127.0.0.1"));
        int port = ((Number) conf.get("view.http.port", 8080)).intValue();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", ViewServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        AusResultBean rs;
        try {
            Map<?, ?> body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
            rs = new AusResultBean(0, call(exchange.getRequestURI().getPath(), body));
        } catch (Throwable t) {
            rs = new AusResultBean(ErrorCode.parse(t), t.getMessage());
        }
        byte[] bytes = gson.toJson(rs).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> call(String path, Map<?, ?> body) throws AusException {
        Map<String, Object> result = new LinkedHashMap<>();
        switch (path) {
            case "/DataSource/list":
                result.put("data", DataSource.getInstance().list(OPERATOR));
                break;
            case "/DatasetManager/listDataset":
                result.put("data", DatasetManager.getInstance().listDataset(OPERATOR));
                break;
            case "/TableUnionManager/list":
                result.put("data", tableUnions().list(OPERATOR));
                break;
            case "/TableUnionManager/get":
                result.put("detail", tableUnions().get(OPERATOR, String.valueOf(body.get("name"))));
                break;
            default:
                throw new AusException(ErrorCode.VIEW_ILLEGAL_ARGUMENTS_EXCEPTION, path);
        }
        return result;
    }

    /** Table unions have no manager class of their own: the generic one reads ausmeta/tableunion. */
    private static synchronized MetaManager<TableUnionBean> tableUnions() {
        if (tableUnions == null) {
            tableUnions = new MetaManager<>(ResourceType.TABLEUNION, TableUnionBean.class);
        }
        return tableUnions;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("View server stand-in ready on " + server.getAddress());
        Thread.currentThread().join();
    }
}
