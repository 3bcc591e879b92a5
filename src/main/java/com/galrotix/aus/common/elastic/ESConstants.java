/*
 * Keys looked up in a Configuration for Elasticsearch client settings, connection addresses, pool
 * sizes, Hadoop and Spark configuration, and bulk processing. ESConnectionPrimitive reads
 * ES_SETTINGS as a Settings object and CONNECTION_ADDRESS as a list of host and port maps.
 */
package com.galrotix.aus.common.elastic;

public class ESConstants {
    
    // 使用的连接池
    public final static String CLIENT_POOL = "client.pool";
    
    /**TransportClient的配置参数**/
    // 集群名称
    public final static String CLUSTER_NAME = "cluster.name";
    // 连接地址
    public final static String CONNECTION_ADDRESS = "connection.address";
    // Sniff模式打开
    public final static String CLIENT_TRANSPORT_SNIFF = "client.transport.sniff";
    // 探测timeout
    public final static String CLIENT_TRANSPORT_PING_TIMEOUT = "client.transport.ping_timeout";
    // org.elasticsearch.common.settings.Settings中配置参数
    public final static String ES_SETTINGS = "es.settings";
    
    /** 连接池的配置参数 **/
    public final static String CONNECTION_POOL_INITNUM = "connection.pool.initNum";
    public final static String CONNECTION_POOL_MAXNUM = "connection.pool.maxNum";
    
    
    /**
     * Keys under which separate Elasticsearch-Hadoop and Spark configurations are stored.
     */
    public final static String ES_HADOOP_CFG = "es.hadoop.cfg";
    public final static String SPARK_CFG = "spark.cfg";
    
    /**bulk插入相关参数**/
    public final static String ES_PROCESSOR_BULK_ACTIONS = "es.bulk.actions";
    public final static String ES_PROCESSOR_BULK_CONCURRENT_REQUESTS = "es.bulk.concurrent.requests";
}
