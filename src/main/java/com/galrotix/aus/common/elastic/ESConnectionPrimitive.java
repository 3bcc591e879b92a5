/*
 * Builds Elasticsearch transport clients in two ways: from a Configuration that holds a ready
 * Settings object and a list of host and port maps, or from an explicit cluster name, host and
 * port. The instance method reads the configuration on every call and creates a new client.
 * release does not close anything.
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

public class ESConnectionPrimitive implements IConnection<Client> {
    private TransportClient client = null;
    private Configuration conf = null;
    
    public ESConnectionPrimitive(Configuration conf){
        this.conf = conf;
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public Client getConnection() {
        // Each call builds a new client and stores it in the field, replacing any earlier
        // reference.
        client = new PreBuiltTransportClient((Settings)conf.get(ESConstants.ES_SETTINGS));
        // CONNECTION_ADDRESS must map to a list of maps whose "host" is a String and whose "port"
        // is an Integer. A missing port fails when it is unboxed, and a wrong type fails when it
        // is cast.
        for (Map<String, Object> item: (List<Map<String, Object>>)conf.get(ESConstants.CONNECTION_ADDRESS)) {
            client.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress((String)item.get("host"), (int)item.get("port"))));
        }
        
        return client;
    }

    public static Client getConnection(String clusterName, String host, int port){
        org.elasticsearch.common.settings.Settings settings = org.elasticsearch.common.settings.Settings.builder()
    		    .put("cluster.name", clusterName)
                .put("client.transport.sniff", true).build();
        TransportClient client = new PreBuiltTransportClient(settings);
		client.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(host, port)));
		return client;
    }
    
    @Override
    public boolean release(Client t) {
        return true;
    }

}
