/*
 * STAND-IN for the platform's Elasticsearch cluster and its installer. It starts one real
 * Elasticsearch 5.6 node (the server jar that the transport client brings, with the netty4
 * transport) on the host, port and cluster.name of conf/aus_meta.yml, with a fresh data folder,
 * and, as the installer would, creates ausmeta and auslog from conf/ausmeta.json and
 * conf/auslog.json and inserts the admin user of conf/admin_user.json, through this library's
 * own calls.
 *
 *   mvn -q exec:java -Dexec.mainClass=stubs.EsNode               start the node and wait
 *   mvn -q exec:java -Dexec.mainClass=stubs.EsNode -Dexec.args=install   the same, then install;
 *                                                    with a node already up, install and exit
 */
package stubs;

import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.configuration.ConfigurationUtils;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.Document;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.elastic.MetaConstants;
import com.galrotix.aus.common.tool.MD5Util;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;

public class EsNode {
    private static Node node;

    private static class PluginNode extends Node {
        PluginNode(Settings settings, Collection<Class<? extends Plugin>> plugins) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, null), plugins);
        }
    }

    /**
     * Starts the node once per JVM; a node already listening on the configured port is used as it is.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void start() throws Exception {
        if (node != null) {
            return;
        }
        AusMetaConfiguration conf = AusMetaConfiguration.getInstance();
        Map<String, Object> address = ((List<Map<String, Object>>) conf.get("connection.address")).get(0);
        String host = (String) address.get("host");
        int port = (Integer) address.get("port");
        if (listening(host, port)) {
            return;
        }
        Path home = Paths.get(System.getProperty("java.io.tmpdir"), "aus-es-" + port);
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Settings settings = Settings.builder()
                .put("cluster.name", (String) conf.get("cluster.name"))
                .put("node.name", "aus-node")
                .put("path.home", home.toString())
                .put("network.host", host)
                .put("transport.tcp.port", port)
                .put("transport.type", "netty4")
                .put("http.enabled", false)
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        node = new PluginNode(settings, Arrays.asList(Netty4Plugin.class));
        node.start();
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
    }

    private static boolean listening(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * What the platform's installer does on a fresh cluster: the two indices and the admin user.
     */
    public static void install() throws Exception {
        ESConnectionContext context = new ESConnectionContext(AusMetaConfiguration.getInstance());
        Client client = context.getConnection();
        try {
            for (String index : new String[]{MetaConstants.METADATA_INDEX, MetaConstants.LOG_INDEX}) {
                if (!ClientAccessUtil.isIndexExists(client, index)) {
                    ClientAccessUtil.createIndex(client, index,
                            ConfigurationUtils.readSmallFile(ConfigurationUtils.getConfPath(index + ".json").getPath()));
                }
            }
            Document admin = new Document(MetaConstants.METADATA_INDEX, MetaConstants.USER_INFO_TYPE,
                    MD5Util.md5(MetaConstants.ADMIN), null);
            if (ClientAccessUtil.getByID(client, admin).getSource() == null) {
                admin.setSource(ConfigurationUtils.readSmallFile(ConfigurationUtils.getConfPath("admin_user.json").getPath()));
                ClientAccessUtil.insert(client, admin);
            }
            ClientAccessUtil.flush(client, MetaConstants.METADATA_INDEX, MetaConstants.LOG_INDEX);
        } finally {
            context.release(client);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        if (Arrays.asList(args).contains("install")) {
            install();
        }
        System.out.println("Elasticsearch node ready on " + AusMetaConfiguration.getInstance().get("connection.address"));
        if (node != null) {
            Thread.currentThread().join();
        }
        System.exit(0);
    }
}
