/*
 * Checks the Elasticsearch host helpers: parsing a comma-separated host list with a default port,
 * and connection checks that must fail for a name that does not resolve and for an address nothing
 * answers.
 */
package org.allenex.es;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpHost;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HBaseESUtilsTest {
    @Test
    public void getESHostDefaultsPortTo9200() {
        // "h2" has no port, so 9200 is expected.
        HttpHost[] hosts = HBaseESUtils.getESHost("h1:9201,h2");
        assertEquals(2, hosts.length);
        assertEquals("h1", hosts[0].getHostName());
        assertEquals(9201, hosts[0].getPort());
        assertEquals("h2", hosts[1].getHostName());
        assertEquals(9200, hosts[1].getPort());
    }

    @Test(expected = UnknownHostException.class)
    public void checkESConnectionRejectsUnknownHost() throws Exception {
        HBaseESUtils.checkESConnection("no-such-host.invalid:9200");
    }

    @Test(expected = IOException.class)
    public void checkESConnectionRejectsUnreachableHost() throws Exception {
        // 0.0.0.0/8 is never routed, so nothing there answers
        HBaseESUtils.checkESConnection("0.0.0.1:9200");
    }
}
