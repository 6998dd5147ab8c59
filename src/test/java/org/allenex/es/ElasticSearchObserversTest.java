/*
 * Exercises the HBase-to-Elasticsearch indexing end to end. Each test creates a table in a mini
 * cluster whose descriptor attributes turn indexing on and name an endpoint, an index and a field
 * schema. It then checks through the ES REST API that the index, its settings and mapping, and the
 * documents written on each Put appear as expected. createIndexed supplies a working attribute set
 * that a test may override, and esJson, indexExists and putFails are the shared checks. One Admin
 * and one RestClient are opened in startCluster and closed in stopCluster, so every test uses its
 * own table and index names to stay apart.
 */
package org.allenex.es;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableDescriptors;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.BaseMasterObserver;
import org.apache.hadoop.hbase.coprocessor.CoprocessorHost;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Threads;
import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.RestClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs both observers in an HBase mini cluster configured as a deployment is, against the real
 * Elasticsearch that scripts/start-es.sh runs on 127.0.0.1:9200. WaitForDeleteProcedure runs
 * before the master observer.
 */
public class ElasticSearchObserversTest {
    /**
     * Endpoint written into every indexed table; the test's own RestClient talks to the same node.
     */
    private static final String ENDPOINT = "127.0.0.1:9200";
    /**
     * The one column family; every schema qualifier is "f:<name>".
     */
    private static final byte[] CF = Bytes.toBytes("f");
    /**
     * One entry per ESDataType, each mapping an ES field name and type to a "family:qualifier"
     * column. badAttributesFailTheCreate and the defaults check build variants by text
     * replacement, so "f:num", "\"integer\"" and the num qualifier pair must each occur once here,
     * and "\"whitespace\"" occurs twice on purpose.
     */
    private static final String SCHEMA = "["
            + "{\"name\":\"title\",\"type\":\"text\",\"hbaseQualifier\":\"f:title\",\"analyzer\":\"whitespace\"},"
            + "{\"name\":\"big\",\"type\":\"long\",\"hbaseQualifier\":\"f:big\",\"analyzer\":\"whitespace\"},"
            + "{\"name\":\"num\",\"type\":\"integer\",\"hbaseQualifier\":\"f:num\"},"
            + "{\"name\":\"small\",\"type\":\"short\",\"hbaseQualifier\":\"f:small\"},"
            + "{\"name\":\"tiny\",\"type\":\"byte\",\"hbaseQualifier\":\"f:tiny\"},"
            + "{\"name\":\"dbl\",\"type\":\"double\",\"hbaseQualifier\":\"f:dbl\"},"
            + "{\"name\":\"flt\",\"type\":\"float\",\"hbaseQualifier\":\"f:flt\"},"
            + "{\"name\":\"flag\",\"type\":\"boolean\",\"hbaseQualifier\":\"f:flag\"}]";

    private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();
    private static Admin admin;
    private static RestClient es;

    @BeforeClass
    public static void startCluster() throws Exception {
        // The configuration must be changed before startMiniCluster, or the master starts without
        // these coprocessors.
        Configuration conf = UTIL.getConfiguration();
        // The order of this list sets the hook order, so WaitForDeleteProcedure's postDeleteTable
        // runs before the master observer's.
        conf.setStrings(CoprocessorHost.MASTER_COPROCESSOR_CONF_KEY, WaitForDeleteProcedure.class.getName(),
                ElasticSearchMasterObserver.class.getName());
        // Few retries with a short pause make a Put that the region observer rejects fail after a
        // few attempts, rather than after the client's default retry time.
        conf.setInt("hbase.client.retries.number", 2);
        conf.setInt("hbase.client.pause", 100);
        UTIL.startMiniCluster();
        admin = UTIL.getHBaseAdmin();
        // Separate client for the test's own checks against ES.
        es = RestClient.builder(new HttpHost("127.0.0.1", 9200)).build();
        // indices left by an earlier run would make the creates fail
        es.performRequest("DELETE", "/idx_*");
    }

    @AfterClass
    public static void stopCluster() throws Exception {
        es.close();
        UTIL.shutdownMiniCluster();
    }

    @Test
    public void createTableCreatesIndexWithSettingsAndMapping() throws IOException {
        // The shard and replica pairs come after the defaults and replace nothing, since the
        // defaults hold no such keys.
        createIndexed("t_create", "idx_create", HBaseESConst.HBASE_INDEX_ES_SHARDS, "2",
                HBaseESConst.HBASE_INDEX_ES_REPLICAS, "0");
        // ES nests the settings under index name, then "settings", then "index", and returns the
        // numbers as strings.
        JsonObject settings = esJson("GET", "/idx_create/_settings", null)
                .getAsJsonObject("idx_create").getAsJsonObject("settings").getAsJsonObject("index");
        assertEquals("2", settings.get("number_of_shards").getAsString());
        assertEquals("0", settings.get("number_of_replicas").getAsString());

        // The mapping is expected under the type name "doc".
        JsonObject properties = esJson("GET", "/idx_create/_mapping", null).getAsJsonObject("idx_create")
                .getAsJsonObject("mappings").getAsJsonObject("doc").getAsJsonObject("properties");
        // The row key field is binary and stored, so a search can return it through stored_fields.
        JsonObject rowkey = properties.getAsJsonObject("rowkey");
        assertEquals("binary", rowkey.get("type").getAsString());
        assertTrue(rowkey.get("store").getAsBoolean());
        String[][] types = {{"title", "text"}, {"big", "long"}, {"num", "integer"}, {"small", "short"},
                {"tiny", "byte"}, {"dbl", "double"}, {"flt", "float"}, {"flag", "boolean"}};
        // Each schema type must map onto the ES type of the same name; the field name is the
        // failure message.
        for (String[] type : types) {
            assertEquals(type[0], type[1], properties.getAsJsonObject(type[0]).get("type").getAsString());
        }
        // The analyzer is expected to be kept on the text field and dropped from the long field,
        // although the schema gives it to both.
        assertEquals("whitespace", properties.getAsJsonObject("title").get("analyzer").getAsString());
        assertNull(properties.getAsJsonObject("big").get("analyzer"));

        // The JSON null analyzer and the missing shard and replica attributes must still create an
        // index, which then gets 5 shards and 1 replica.
        createIndexed("t_defaults", "idx_defaults", HBaseESConst.HBASE_INDEX_ES_SCHEMA,
                SCHEMA.replace("\"whitespace\"", "null"));
        settings = esJson("GET", "/idx_defaults/_settings", null)
                .getAsJsonObject("idx_defaults").getAsJsonObject("settings").getAsJsonObject("index");
        assertEquals("5", settings.get("number_of_shards").getAsString());
        assertEquals("1", settings.get("number_of_replicas").getAsString());
    }

    @Test
    public void createTableAttachesRegionObserver() throws IOException {
        createIndexed("t_attach", "idx_attach");
        // The master observer is expected to add the region observer to the table while creating
        // it.
        assertTrue(admin.getTableDescriptor(TableName.valueOf("t_attach"))
                .hasCoprocessor(ElasticSearchRegionObserver.class.getName()));
    }

    @Test
    public void putBecomesTypedDocument() throws IOException {
        createIndexed("t_put", "idx_put");
        try (Table table = UTIL.getConnection().getTable(TableName.valueOf("t_put"))) {
            // An 8-byte long for big, the width its long type needs.
            table.put(fullPut("r1", Bytes.toBytes(1234567890123L)));
            // A refresh makes the new document searchable at once; without it the search could
            // find no hits yet.
            esJson("POST", "/idx_put/_refresh", null);
            // Each pair holds a field and a JSON term. The title term "hello" works because the
            // whitespace analyzer splits "hello world". The numbers are the decoded cell values,
            // e.g. the 4 bytes of Bytes.toBytes(-42) must come back as the integer -42.
            String[][] terms = {{"title", "\"hello\""}, {"big", "1234567890123"}, {"num", "-42"},
                    {"small", "-2"}, {"tiny", "7"}, {"dbl", "2.5"}, {"flt", "1.5"}, {"flag", "true"}};
            for (String[] term : terms) {
                JsonObject hits = esJson("POST", "/idx_put/_search", "{\"stored_fields\":[\"rowkey\"],"
                        + "\"query\":{\"term\":{\"" + term[0] + "\":" + term[1] + "}}}").getAsJsonObject("hits");
                // Exactly one hit, so only r1 matches each term.
                assertEquals(term[0], 1, hits.get("total").getAsInt());
                // Binary stored fields come back base64-encoded, so the expected row key is the
                // base64 of the bytes of "r1".
                assertEquals(Base64.encodeBase64String(Bytes.toBytes("r1")), hits.getAsJsonArray("hits").get(0)
                        .getAsJsonObject().getAsJsonObject("fields").getAsJsonArray("rowkey").get(0).getAsString());
            }
            table.put(fullPut("r2", Bytes.toBytes(1234567890123L)));
            esJson("POST", "/idx_put/_refresh", null);
            // A second row key must add a document rather than replace r1's.
            assertEquals(2, esJson("GET", "/idx_put/_count", null).get("count").getAsInt());
        }
    }

    @Test
    public void putMissingColumnOrOfWrongWidthFails() throws IOException {
        createIndexed("t_miss", "idx_miss");
        // Only the title column is set; the seven other schema columns are absent.
        Put partial = new Put(Bytes.toBytes("r1"));
        partial.addColumn(CF, Bytes.toBytes("title"), Bytes.toBytes("only a title"));
        assertTrue(putFails("t_miss", partial).getMessage().contains("miss qualifier"));
        try (Table table = UTIL.getConnection().getTable(TableName.valueOf("t_miss"))) {
            // The row is still expected in HBase after the failed Put.
            assertTrue(table.get(new Get(Bytes.toBytes("r1"))).containsColumn(CF, Bytes.toBytes("title")));
        }

        // Bytes.toBytes(5) gives 4 bytes, but big is a long and needs 8, so the message must name
        // that field and type.
        String message = putFails("t_miss", fullPut("r2", Bytes.toBytes(5))).getMessage();
        assertTrue(message, message.contains("ES field[big] type[long]"));
    }

    @Test
    public void putRefusedByEsReportsTheDocument() throws IOException {
        createIndexed("t_closed", "idx_closed");
        // A closed index makes ES refuse the document.
        esJson("POST", "/idx_closed/_close", null);
        String message = putFails("t_closed", fullPut("r5", Bytes.toBytes(1234567890123L))).getMessage();
        // The message must carry the JSON body that was sent, with the short cell decoded to -2.
        assertTrue(message, message.contains("ES REST API body[{\"") && message.contains("\"small\":-2"));
    }

    @Test
    public void deleteTableDropsIndex() throws IOException {
        createIndexed("t_delete", "idx_delete");
        assertTrue(indexExists("idx_delete"));
        // HBase deletes only disabled tables.
        admin.disableTable(TableName.valueOf("t_delete"));
        admin.deleteTable(TableName.valueOf("t_delete"));
        // The index must already be gone when deleteTable returns.
        assertFalse(indexExists("idx_delete"));
    }

    @Test
    public void tableNotEnabledGetsNoIndex() throws IOException {
        // No enabled attribute at all.
        create("t_plain", HBaseESConst.HBASE_INDEX_ES_INDEXNAME, "idx_plain");
        // "TRUE" in capitals is expected not to enable indexing.
        createIndexed("t_upper", "idx_upper", HBaseESConst.HBASE_INDEX_ES_ENABLED, "TRUE");
        for (String name : new String[]{"plain", "upper"}) {
            assertFalse(indexExists("idx_" + name));
            assertFalse(admin.getTableDescriptor(TableName.valueOf("t_" + name))
                    .hasCoprocessor(ElasticSearchRegionObserver.class.getName()));
        }
    }

    @Test
    public void badAttributesFailTheCreate() throws IOException {
        // Each single override must make the create fail with DoNotRetryIOException. The cases
        // are: negative or zero shards; an empty or upper-case index name; an empty, non-JSON,
        // empty-array, object or number schema; an entry without hbaseQualifier; a qualifier
        // without a colon; a type outside ESDataType; an endpoint with no host or a non-numeric
        // port.
        String[][] cases = {
                {HBaseESConst.HBASE_INDEX_ES_SHARDS, "-1"},
                {HBaseESConst.HBASE_INDEX_ES_INDEXNAME, ""},
                {HBaseESConst.HBASE_INDEX_ES_INDEXNAME, "idx_Bad"},
                {HBaseESConst.HBASE_INDEX_ES_SCHEMA, ""},
                {HBaseESConst.HBASE_INDEX_ES_SCHEMA, "not json ["},
                {HBaseESConst.HBASE_INDEX_ES_SCHEMA, "[]"},
                {HBaseESConst.HBASE_INDEX_ES_SCHEMA, "{}"},
                {HBaseESConst.HBASE_INDEX_ES_SCHEMA, "[1]"},
                {HBaseESConst.HBASE_INDEX_ES_SCHEMA, SCHEMA.replace("\"hbaseQualifier\":\"f:num\"", "\"x\":1")},
                {HBaseESConst.HBASE_INDEX_ES_SCHEMA, SCHEMA.replace("f:num", "fnum")},
                {HBaseESConst.HBASE_INDEX_ES_SCHEMA, SCHEMA.replace("\"integer\"", "\"keyword\"")},
                {HBaseESConst.HBASE_INDEX_ES_ENDPOINT, ":9200"},
                {HBaseESConst.HBASE_INDEX_ES_ENDPOINT, "127.0.0.1:port"},
                {HBaseESConst.HBASE_INDEX_ES_SHARDS, "0"}};
        // Every case reuses t_bad and idx_bad. A failure must therefore leave neither behind, or
        // the next case would meet an existing table instead of its own bad attribute.
        for (String[] attribute : cases) {
            try {
                createIndexed("t_bad", "idx_bad", attribute);
                fail(attribute[0] + "=" + attribute[1] + " should fail the create");
            } catch (DoNotRetryIOException e) {
                assertFalse(admin.tableExists(TableName.valueOf("t_bad")));
                assertFalse(indexExists("idx_bad"));
            }
        }
        try {
            // Nothing listens on port 1 here, so only reaching ES fails.
            createIndexed("t_bad", "idx_bad", HBaseESConst.HBASE_INDEX_ES_ENDPOINT, "127.0.0.1:1");
            fail("a create whose endpoint has nothing listening should fail");
        } catch (IOException e) {
            assertFalse(admin.tableExists(TableName.valueOf("t_bad")));
        }
    }

    /** Lets postDeleteTable go on only once the delete procedure has removed the descriptor. */
    public static class WaitForDeleteProcedure extends BaseMasterObserver {
        /**
         * Checks every 100 ms, up to 100 times (about 10 s), while the descriptor still exists,
         * then returns in either case.
         */
        @Override
        public void postDeleteTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableName tableName)
                throws IOException {
            TableDescriptors descriptors = ctx.getEnvironment().getMasterServices().getTableDescriptors();
            for (int i = 0; i < 100 && descriptors.get(tableName) != null; i++) {
                Threads.sleep(100);
            }
        }
    }

    /** Creates table "name" with family f and the given attribute key/value pairs. */
    private static void create(String name, String... attributes) throws IOException {
        // Attributes are key/value pairs, so the array needs an even length; a trailing key with
        // no value would read past the end.
        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
        desc.addFamily(new HColumnDescriptor(CF));
        for (int i = 0; i < attributes.length; i += 2) {
            desc.setValue(attributes[i], attributes[i + 1]);
        }
        admin.createTable(desc);
    }

    private static void createIndexed(String name, String index, String... more) throws IOException {
        // Enabled, endpoint, index name and the full schema: the smallest set that gives a working
        // index.
        List<String> attributes = new ArrayList<>(Arrays.asList(HBaseESConst.HBASE_INDEX_ES_ENABLED, "true",
                HBaseESConst.HBASE_INDEX_ES_ENDPOINT, ENDPOINT, HBaseESConst.HBASE_INDEX_ES_INDEXNAME, index,
                HBaseESConst.HBASE_INDEX_ES_SCHEMA, SCHEMA));
        // a later pair of the same key overrides an earlier one
        attributes.addAll(Arrays.asList(more));
        create(name, attributes.toArray(new String[0]));
    }

    private static JsonObject esJson(String method, String path, String body) throws IOException {
        // A null body sends the request with no entity.
        StringEntity entity = body == null ? null : new StringEntity(body, ContentType.APPLICATION_JSON);
        // The empty parameter map is needed to reach the performRequest overload that takes an
        // entity.
        String text = EntityUtils.toString(es.performRequest(method, path, Collections.<String, String>emptyMap(),
                entity).getEntity());
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static boolean indexExists(String index) throws IOException {
        // True only on status 200.
        return es.performRequest("HEAD", "/" + index).getStatusLine().getStatusCode() == 200;
    }

    /**
     * The value widths match their types: a 2-byte short, one raw byte for tiny, one byte for the
     * boolean. Callers choose big so they can pass a wrong width.
     */
    private static Put fullPut(String row, byte[] big) {
        Put put = new Put(Bytes.toBytes(row));
        put.addColumn(CF, Bytes.toBytes("title"), Bytes.toBytes("hello world"));
        put.addColumn(CF, Bytes.toBytes("big"), big);
        put.addColumn(CF, Bytes.toBytes("num"), Bytes.toBytes(-42));
        put.addColumn(CF, Bytes.toBytes("small"), Bytes.toBytes((short) -2));
        put.addColumn(CF, Bytes.toBytes("tiny"), new byte[]{7});
        put.addColumn(CF, Bytes.toBytes("dbl"), Bytes.toBytes(2.5d));
        put.addColumn(CF, Bytes.toBytes("flt"), Bytes.toBytes(1.5f));
        put.addColumn(CF, Bytes.toBytes("flag"), Bytes.toBytes(true));
        return put;
    }

    private static Throwable putFails(String table, Put put) throws IOException {
        try (Table t = UTIL.getConnection().getTable(TableName.valueOf(table))) {
            t.put(put);
            fail("put should fail");
        } catch (RetriesExhaustedWithDetailsException e) {
            // a Put goes through the client's buffered mutator, which reports each failed action
            assertTrue(e.getCause(0).toString(), e.getCause(0) instanceof ESDocIndexException);
            return e.getCause(0);
        }
        // fail throws, so the method never reaches this line.
        return null;
    }
}
