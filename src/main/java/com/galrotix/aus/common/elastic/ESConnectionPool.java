/*
 * Pools Elasticsearch transport clients, taking the initial and maximum pool sizes from
 * configuration and building each new client from the configured settings and address list;
 * getConnection takes a client from the parent pool.
 */
package com.galrotix.aus.common.elastic;

import com.galrotix.aus.common.configuration.Configuration;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;

public class ESConnectionPool extends ResourcePool<Client> implements IConnection<Client> {
    
    private Configuration conf = null;
            
    public ESConnectionPool(Configuration conf) {
        // Both counts must be present as Integer, or unboxing for the parent constructor fails.
        super((Integer)conf.get("connection.pool.initNum"), (Integer)conf.get("connection.pool.maxNum"));
        this.conf = conf;
    }

    @Override
    public Client newResource() {
        TransportClient client = new PreBuiltTransportClient((Settings)conf.get("es.settings"));
        // Each entry is a map with a String host and an Integer port; every address is added, so
        // one client can reach all listed nodes.
        for (Map<String, Object> item : ((List<Map<String, Object>>)(conf.get("connection.address")))) {
            client.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress((String)item.get("host"), ((Integer)item.get("port")).intValue())));
        }
        
        return client;
    }

    @Override
    public Client getConnection() {
        return this.getResource();
    }

}
