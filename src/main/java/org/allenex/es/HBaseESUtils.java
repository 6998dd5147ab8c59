/*
 * Helpers that turn a comma-separated host[:port] endpoint list into HttpHost objects over http
 * with port 9200 by default, and check that each listed host answers a reachability probe.
 */
package org.allenex.es;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpHost;

public class HBaseESUtils {
    public static HttpHost[] getESHost(String ESEndpoints) {
        String[] endpointList = ESEndpoints.split(",");
        HttpHost[] hosts = new HttpHost[endpointList.length];
        int i = 0;
        for (String endpoint : endpointList) {
            String[] ipPort = endpoint.split(":");
            // "es1:9201,es2" yields es1 on 9201 and es2 on 9200; a non-numeric port throws
            // NumberFormatException.
            int port = ipPort.length > 1 ? Integer.parseInt(ipPort[1]) : 9200;
            hosts[i++] = new HttpHost(ipPort[0], port, "http");
        }
        return hosts;
    }

    /**
     * Each host name is resolved first; an unknown host throws UnknownHostException, and one that
     * does not answer within 5 seconds an IOException.
     */
    public static void checkESConnection(String ESEndpoints) throws IOException {
        String[] ESHosts = ESEndpoints.split(",");
        for (String ESHost : ESHosts) {
            // Only the host part before the first colon is resolved and probed; the ES port is
            // never contacted here.
            InetAddress inet = InetAddress.getByName(ESHost.split(":")[0]);
            if (!inet.isReachable(5000)) {
                throw new IOException("ES host[" + inet + "] is unreachable");
            }
        }
    }
}
