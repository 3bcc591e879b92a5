/*
 * Keeps a pool of Elasticsearch bulk processors, with an initial and a maximum count passed to the
 * parent ResourcePool. Nested Options holds those counts and the batching settings, and offers one
 * lazily built shared default instance. Each new pooled processor opens a connection through
 * ESConnectionContext and is built from the shared default's action, byte, flush and concurrency
 * settings. The client is then handed back to the context.
 */
package com.galrotix.aus.common.elastic;

import com.galrotix.aus.common.configuration.AusServiceConfiguration;

import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulkProcessorPool extends ResourcePool<BulkProcessor> {
    private static final Logger log = LoggerFactory.getLogger(BulkProcessorPool.class);

    /**
     * Plain holder of pool and batching settings; the setters apply no checks, so zero or negative
     * values pass unchanged to whoever reads them.
     */
    public static final class Options {
        private int iniSize = 2; // initial bulkprocessor number
        private int maxSize = 5; // max bulkprocessor number

        private int bulkActionSize = 2000;
        private int bulkByteSizeMB = 10;
        private int flushIntervalSeconds = 10;

        private int concurrentRequest = 2; // concurrent execution number

        /**
         * volatile makes the double-checked lock in defaultOption sound; without it another thread
         * could see a reference to an Options whose fields are not yet written.
         */
        private volatile static Options defaultOptions = null;
        /**
         * Returns the same instance to every caller, so a setter called on it changes the settings
         * seen by every pool and by each later newResource call.
         */
        public static Options defaultOption() {
            if (defaultOptions == null) {
                synchronized (Options.class) {
                    if (defaultOptions == null) {
                        defaultOptions = new Options();
                    }
                }
            }
            return defaultOptions;
        }

        // initial bulk processor number
        public void setIniSize(int iniSize) {
            this.iniSize = iniSize;
        }

        // max bulk processor number
        public void setMaxSize(int maxSize) {
            this.maxSize = maxSize;
        }

        // default to 2000
        public void setBulkActionSize(int bulkActionSize) {
            this.bulkActionSize = bulkActionSize;
        }

        // default to 10MB
        public void setBulkByteSizeMB(int bulkByteSizeMB) {
            this.bulkByteSizeMB = bulkByteSizeMB;
        }

        // default to 10 seconds
        public void setFlushIntervalSeconds(int flushIntervalSeconds) {
            this.flushIntervalSeconds = flushIntervalSeconds;
        }

        // concurrent execution number
        public void setConcurrentRequest(int concurrentRequest) {
            this.concurrentRequest = concurrentRequest;
        }

        public int getIniSize() {
            return iniSize;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public int getBulkActionSize() {
            return bulkActionSize;
        }

        public int getBulkByteSizeMB() {
            return bulkByteSizeMB;
        }

        public int getFlushIntervalSeconds() {
            return flushIntervalSeconds;
        }

        public int getConcurrentRequest() {
            return concurrentRequest;
        }

    }

    private Options options = Options.defaultOption();

    public BulkProcessorPool(int ini, int max) {
        super(ini, max);

        // ini and max are written into the shared default, not a private copy, so building a
        // second pool with other sizes overwrites the values reported for the first.
        options = Options.defaultOption();
        options.setIniSize(ini);
        options.setMaxSize(max);
    }

    /**
     * Only the two sizes of the given options reach the parent pool; newResource still reads the
     * batching settings from the shared default.
     */
    public BulkProcessorPool(BulkProcessorPool.Options options) {
        super(options.getIniSize(), options.getMaxSize());
    }

    @Override
    public BulkProcessor newResource() {
        BulkProcessor bulkProcessor = null;

        // Each call builds a fresh configuration, but ESConnectionContext caches its factory per
        // cluster name, so repeated calls reuse the same factory.
        ESConnectionContext context = new ESConnectionContext(new AusServiceConfiguration());
        Client client = context.getConnection();
        try {
            // Worked: with untouched defaults this asks for batches of 2000 actions or 10 MB, a 10
            // second flush interval and 2 concurrent requests.
            bulkProcessor = ClientAccessUtil.getBulkProcessor(client, Options.defaultOption().getBulkActionSize(),
                    Options.defaultOption().getBulkByteSizeMB(), Options.defaultOption().getFlushIntervalSeconds(),
                    Options.defaultOption().getConcurrentRequest());
        } catch (Exception e) {
            // Any failure while building is logged and returns null, so callers of newResource
            // must handle null.
            log.error(e.getMessage(), e);
            return bulkProcessor;
        }finally {
            // Runs on success and on failure, passing the client back to its factory once the
            // processor has been built.
            context.release(client);
        }

        return bulkProcessor;
    }
}
