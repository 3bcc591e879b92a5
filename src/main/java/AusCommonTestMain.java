/*
 * Opens a client from a connection context built on the shared meta configuration, prints whether
 * the index "auslog" exists, and returns the client to the context.
 */
import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.ESConnectionContext;
import com.galrotix.aus.common.exception.DataOperationException;

import org.elasticsearch.client.Client;

public class AusCommonTestMain {
    private static ESConnectionContext context = new ESConnectionContext(AusMetaConfiguration.getInstance());

    public static void main(String[] args) {
        Client client = context.getConnection();
        try {
            boolean exists = ClientAccessUtil.isIndexExists(client, "auslog");
            System.out.println(exists);
        } catch (DataOperationException e) {
            e.printStackTrace();
        } finally {
            // The release sits in finally, so the client taken before the try goes back to the
            // context whether the check succeeds or throws DataOperationException.
            context.release(client);
        }
    }
}
