/*
 * Checks that AusCommonTestMain prints whether the auslog index exists. It runs main with
 * System.out captured: the output must be false once the index is deleted and true after
 * EsNode.install runs again.
 */
import static org.junit.Assert.assertEquals;

import com.galrotix.aus.EsTestBase;
import com.galrotix.aus.common.configuration.AusMetaConfiguration;
import com.galrotix.aus.common.elastic.ClientAccessUtil;
import com.galrotix.aus.common.elastic.ESConnectionContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.elasticsearch.client.Client;
import org.junit.Test;

import stubs.EsNode;

public class AusCommonTestMainTest extends EsTestBase {

    private static String runMain() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes every println reach buf before it is read; the finally restores the real
        // stdout even if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            AusCommonTestMain.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        return buf.toString().trim();
    }

    @Test
    public void printsWhetherAuslogExists() throws Exception {
        ESConnectionContext context = new ESConnectionContext(AusMetaConfiguration.getInstance());
        Client client = context.getConnection();
        try {
            ClientAccessUtil.deleteIndex(client, "auslog");
            assertEquals("false", runMain());
            EsNode.install();
            assertEquals("true", runMain());
        } finally {
            // The client goes back to the context it came from.
            context.release(client);
        }
    }
}
