/*
 * Hands out Elasticsearch clients per cluster name, choosing a pooled factory or a
 * single-connection factory from the configuration. Factories and cached single clients live in
 * static maps shared by every instance and guarded by the class lock. With the single-connection
 * factory, one client per cluster is built once and returned to every caller. With the pool, each
 * call takes a client that callers pass back to release.
 */
package com.galrotix.aus.common.elastic;

import com.galrotix.aus.common.configuration.Configuration;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.client.Client;

public class ESConnectionContext {
    /**
     * Keyed by cluster name; the first configuration seen for a cluster fixes its factory, and
     * later configurations with other settings for that cluster are ignored.
     */
    private static Map<String, IConnection<Client>> CLIENT_FACTORYS = new HashMap<String, IConnection<Client>>();
    private static Map<String, Client> singletonConns = new HashMap<String, Client>();
    private Configuration conf = null;
    private String clusterName = null;
    private IConnection<Client> factory = null;
    
    public ESConnectionContext (Configuration conf) {
        this.conf = conf;
        synchronized (ESConnectionContext.class) {
            clusterName = (String) conf.get("cluster.name");
            factory = CLIENT_FACTORYS.get(clusterName);
            if (factory == null) {
                // The configuration must hold a Boolean client.pool; a missing value fails on
                // unboxing.
                if ((Boolean) conf.get("client.pool")) {
                    factory = new ESConnectionPool(conf);
                } else {
                    factory = new ESConnectionPrimitive(conf);
                }
                CLIENT_FACTORYS.put(clusterName, factory);
            }
        }
    }
    
    public Client getConnection() {
        if (factory instanceof ESConnectionPrimitive) {
            String clusterName = (String) conf.get("cluster.name");
            
            synchronized (ESConnectionContext.class) {
                Client client = singletonConns.get(clusterName);
                if (client == null) {
                    client = factory.getConnection();
                    singletonConns.put(clusterName, client);
                }
                return client;
            }
        }
        return factory.getConnection();
    }
    
    public void release(Client client) {
        if (client != null) {
            factory.release(client);
        }
    }

    /**
     * Bypasses the factory but shares the same cache, so a client stored here is what
     * getConnection returns for that cluster under the single-connection factory, and the reverse.
     */
    public Client getConnection(String clusterName, String host, int port) {
        Client client = null;
        synchronized (ESConnectionContext.class) {
            client = singletonConns.get(clusterName);
            if (client == null) {
                client = ESConnectionPrimitive.getConnection(clusterName, host, port);
                singletonConns.put(clusterName, client);
            }
        }

        return client;
    }
}
