/*
 * Ties an ES index to the life of an HBase table whose descriptor sets hbase.index.es.enabled to
 * "true". Before creation, preCreateTable validates the descriptor's ES settings and JSON field
 * schema, sends a health request to every endpoint and creates the index; a throw from any step
 * aborts the table creation. After creation, postCreateTable adds ElasticSearchRegionObserver to
 * the table so its regions index each Put. On deletion, preDeleteTable stores the descriptor in
 * deletingTables and postDeleteTable reads the ES settings from it to delete the index, so the two
 * hooks must run in that order for the same table.
 */
package org.allenex.es;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.coprocessor.BaseMasterObserver;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.util.Strings;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

import static org.allenex.es.HBaseESConst.DOC_TYPE;
import static org.allenex.es.HBaseESConst.FIELD_ROWKEY;
import static org.allenex.es.HBaseESConst.HBASE_INDEX_ES_ENABLED;
import static org.allenex.es.HBaseESConst.HBASE_INDEX_ES_ENDPOINT;
import static org.allenex.es.HBaseESConst.HBASE_INDEX_ES_INDEXNAME;
import static org.allenex.es.HBaseESConst.HBASE_INDEX_ES_REPLICAS;
import static org.allenex.es.HBaseESConst.HBASE_INDEX_ES_SCHEMA;
import static org.allenex.es.HBaseESConst.HBASE_INDEX_ES_SHARDS;

public class ElasticSearchMasterObserver extends BaseMasterObserver {

    private static final Log LOG = LogFactory.getLog(ElasticSearchMasterObserver.class);

    // descriptors of the tables being deleted, kept by preDeleteTable for postDeleteTable
    private final Map<TableName, HTableDescriptor> deletingTables = new ConcurrentHashMap<>();

    @Override
    public void preCreateTable(ObserverContext<MasterCoprocessorEnvironment> ctx, HTableDescriptor desc,
                               HRegionInfo[] regions)
            throws IOException {
        // Each value is null when its key is absent from the descriptor; shards and replicas may
        // stay unset and fall back to defaults later.
        String esEnable = desc.getValue(HBASE_INDEX_ES_ENABLED);
        String index = desc.getValue(HBASE_INDEX_ES_INDEXNAME);
        String endpoints = desc.getValue(HBASE_INDEX_ES_ENDPOINT);
        String shards = desc.getValue(HBASE_INDEX_ES_SHARDS);
        String replicas = desc.getValue(HBASE_INDEX_ES_REPLICAS);
        String schema = desc.getValue(HBASE_INDEX_ES_SCHEMA);

        // Only the exact lower-case string "true" turns indexing on; "TRUE", "yes" or a missing
        // key leave table creation untouched.
        if (Strings.isEmpty(esEnable) || !esEnable.equals("true"))
            return;

        // The order runs from cheap string checks to schema parsing to network calls;
        // createESIndex re-parses the schema without catching parse errors, so it depends on
        // checkESSchema having passed first.
        preCheck(index, endpoints, shards, replicas, schema);
        checkESSchema(schema);
        checkESEndpoint(endpoints);
        createESIndex(index, endpoints, shards, replicas, schema);
    }

    private void preCheck(final String index, final String endpoints, final String shards,
                          final String replicas,final String schema) throws DoNotRetryIOException {
        //precheck the configurations
        if (!StringUtils.isEmpty(shards) && !StringUtils.isNumeric(shards)) {
            LOG.error("hbase.index.es.shards for ES should be positive numerical");
            throw new DoNotRetryIOException("hbase.index.es.shards for ES should be positive numerical");
        }

        if (!StringUtils.isEmpty(replicas) && !StringUtils.isNumeric(replicas)) {
            LOG.error("hbase.index.es.replicas for ES should be positive numerical");
            throw new DoNotRetryIOException("hbase.index.es.replicas for ES should be positive numerical");
        }

        if (Strings.isEmpty(index)) {
            LOG.error("index name for ES is empty");
            throw new DoNotRetryIOException("index name for ES is empty");
        }
        if (Strings.isEmpty(endpoints)) {
            LOG.error("endpoint for accessing ES is empty");
            throw new DoNotRetryIOException("endpoint for accessing ES is empty");
        }

        if (Strings.isEmpty(schema)) {
            LOG.error("ES field define is empty");
            throw new DoNotRetryIOException("ES field define is empty");
        }

        // Only ASCII upper-case letters are detected: "myindex" passes, "myIndex" is rejected.
        if (StringUtils.containsAny(index, "ABCDEFGHIJKLMNOPQRSTUVWXYZ")) {
            LOG.error("index name for ES should be lower case");
            throw new DoNotRetryIOException("index name for ES should be lower case");
        }
    }

    /**
     * The schema must be a non-empty JSON array of objects, each carrying name, type and
     * hbaseQualifier, for example [{"name":"title","type":"text","hbaseQualifier":"f:title"}]; the
     * first bad entry stops the check.
     */
    private void checkESSchema(final String schema) throws IOException {
        //check schema definition
        JsonArray fields = null;
        try {
            fields = new JsonParser().parse(schema).getAsJsonArray();
        } catch (JsonSyntaxException | IllegalStateException jse) {
            LOG.error("gson parse schema exception," + jse);
            throw new DoNotRetryIOException("gson parse schema exception", jse);
        }
        // An empty array "[]" is rejected here, since an index needs at least one mapped field.
        if (fields == null || fields.size() < 1) {
            LOG.error("schema definition is empty");
            throw new DoNotRetryIOException("schema definition is empty");
        }
        for (int i = 0; i < fields.size(); i++) {
            if (!fields.get(i).isJsonObject()) {
                String errInfo = String.format("field[%s] of the schema is not a JSON object", fields.get(i));
                LOG.error(errInfo);
                throw new DoNotRetryIOException(errInfo);
            }
            // a missing key, or one that is not a string, number or boolean, counts as empty
            JsonObject field = fields.get(i).getAsJsonObject();
            String fieldName = field.get("name") instanceof JsonPrimitive ? field.get("name").getAsString() : null;
            String fieldType = field.get("type") instanceof JsonPrimitive ? field.get("type").getAsString() : null;
            String fieldQualifier= field.get("hbaseQualifier") instanceof JsonPrimitive
                    ? field.get("hbaseQualifier").getAsString() : null;
            if (Strings.isEmpty(fieldName) || Strings.isEmpty(fieldType) || Strings.isEmpty(fieldQualifier)) {
                String errInfo = String.format("name[%s], type[%s] or hbaseQualifier[%s] is empty",
                        fieldName, fieldType, fieldQualifier);
                LOG.error(errInfo);
                throw new DoNotRetryIOException(errInfo);
            }
            // The qualifier must split into exactly family and column: "f:title" gives two parts,
            // while "f" or "f:a:b" give one or three and are rejected.
            String[] qualifierInfo = fieldQualifier.split(":");
            if (qualifierInfo.length != 2 ) {
                String errInfo = String.format("hbaseQualifier[%s] for field[%s] is illegal, should be like [f:q]",
                        fieldQualifier, fieldName);
                LOG.error(errInfo);
                throw new DoNotRetryIOException(errInfo);
            }
            // Type names are compared case-sensitively, so "Text" fails if ESDataType lists
            // "text".
            if (!isTypeLegal(fieldType)) {
                String errInfo = String.format("type[%s] for field[%s] is illegal",
                        fieldType, fieldName);
                LOG.error(errInfo);
                throw new DoNotRetryIOException(errInfo);
            }
        }
    }

    /**
     * Linear scan over every ESDataType constant comparing getType() with equals; returns false
     * when none matches.
     */
    private boolean isTypeLegal(String type) {
        for (ESDataType c : ESDataType.values()) {
            if (c.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Endpoints are a comma-separated list of host[:port]; each one gets its own short-lived
     * client and a GET on /_cat/health/, and the first failing endpoint stops the check.
     */
    private void checkESEndpoint(final String endpoints) throws IOException {
        //check that every endpoint answers a health request through the REST client
        String[] endpointList = endpoints.split(",");
        for (String endpoint : endpointList) {
            int port = 9200; //default port
            String[] ipPort = endpoint.split(":");

            // split never returns an empty array for these inputs, so the isEmpty test is what
            // catches a missing host: "a,,b" yields an empty middle endpoint and ":9200" yields an
            // empty host part.
            if (ipPort.length < 1 || Strings.isEmpty(ipPort[0])) {
                String errorInfo ="ip address is empty of endpoint[" + endpoint + "]";
                LOG.error(errorInfo);
                throw new DoNotRetryIOException(errorInfo);
            }

            // Only the part after the first colon is read as the port; any later parts are
            // ignored.
            if (ipPort.length > 1) {
                try {
                    port = Integer.parseInt(ipPort[1]);
                } catch (NumberFormatException nfe) {
                    LOG.error("the port is not numerical");
                    throw new DoNotRetryIOException(nfe);
                }
            }

            RestClient restClient = null;
            try {
                restClient = RestClient.builder(new HttpHost(ipPort[0], port, "http")).build();
                Response response = restClient.performRequest("GET", "/_cat/health/", new Header[0]);
                // This IOException is caught by the catch below and rewrapped, so callers see the
                // generic message with it as the cause; failures from this method are plain
                // IOException, not DoNotRetryIOException.
                if (response.getStatusLine().getStatusCode() != 200) {
                    String errInfo ="Accessing ES by endpoint[" + endpoint + "] failure, " + response.toString();
                    LOG.error(errInfo);
                    throw new IOException(errInfo);
                }
            } catch (Exception e) {
                String errInfo = "Accessing ES by endpoint[" + endpoint + "] failure";
                LOG.error(errInfo, e);
                throw new IOException(errInfo, e);
            } finally {
                // Closing in finally releases the client whether the probe succeeded or threw.
                if (restClient != null) {
                    restClient.close();
                }
            }
        }
    }

    /**
     * Builds the create-index body from the descriptor settings and sends it with PUT /<index> to
     * all configured hosts; defaults are 5 shards and 1 replica, and parseInt relies on preCheck
     * having allowed digits only.
     */
    private void createESIndex(final String index, final String endpoints, final String shards,
                               final String replicas, final String schema) throws IOException {

        // ElasticSearch index definition
        int shardsNum = 5; //default value 5
        if (!(Strings.isEmpty(shards))) {
            shardsNum = Integer.parseInt(shards);
        }
        int replicasNum = 1; //default value 1
        if (!(Strings.isEmpty(replicas))) {
            replicasNum = Integer.parseInt(replicas);
        }
        JsonObject indexSettings = new JsonObject();
        indexSettings.addProperty("number_of_shards", shardsNum);
        indexSettings.addProperty("number_of_replicas", replicasNum);
        // checkESSchema already confirmed an array of objects with string name and type, so these
        // calls are expected to succeed.
        JsonArray fields = new JsonParser().parse(schema).getAsJsonArray();
        StringBuilder fieldBuilder = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            JsonObject field = fields.get(i).getAsJsonObject();
            String fieldName = field.get("name").getAsString();
            String fieldType = field.get("type").getAsString();
            // analyzer is optional; get returns null when the key is absent, which fails the
            // instanceof test below.
            JsonElement analyzer = field.get("analyzer");

            //an analyzer is only applied to text fields
            fieldBuilder.append("\"").append(fieldName).append("\":{\"type\":\"").append(fieldType).append("\"");
            if (fieldType.equals("text") && analyzer instanceof JsonPrimitive
                    && !StringUtils.isEmpty(analyzer.getAsString())) {
                fieldBuilder.append(",\"analyzer\":\"").append(analyzer.getAsString()).append("\"");
            }
            fieldBuilder.append("}");
            if (i < fields.size() - 1) {
                fieldBuilder.append(",");
            }
        }

        // _source is disabled, only the rowkey is stored
        String mapping = "{" +
                "    \"" + DOC_TYPE + "\": {" +
                "       \"_source\": {\"enabled\": false }," +
                "      \"properties\": {" +
                "         \"" + FIELD_ROWKEY + "\": { \"type\": \"binary\", \"store\": \"true\"}," +
                "          %s" +
                "      }" +
                "    }" +
                "  }";
        String mappingStr = String.format(mapping, fieldBuilder.toString());
        JsonObject indexMappings = new JsonParser().parse(mappingStr).getAsJsonObject();
        JsonObject indexInfo = new JsonObject();
        indexInfo.add("settings", indexSettings);
        indexInfo.add("mappings", indexMappings);

        // create the index with a PUT request through the low-level REST client
        HttpHost[] hosts = HBaseESUtils.getESHost(endpoints);
        RestClient restClient = RestClient.builder(hosts).build();

        // The final body has the form
        // {"settings":{"number_of_shards":5,"number_of_replicas":1},"mappings":{...}}.
        StringEntity body = new StringEntity(indexInfo.toString(), ContentType.APPLICATION_JSON);

        try {
            Response response = restClient.performRequest("PUT", "/" + index, Collections.<String, String>emptyMap(),
                    body, new Header[0]);
            // The low-level client reports non-2xx statuses, such as an index that already exists,
            // by throwing ResponseException, which reaches the catch below; this test rejects any
            // other status besides 200.
            if (response.getStatusLine().getStatusCode() != 200) {
                LOG.info("the index info is:" + indexInfo.toString());
                LOG.error("Could not create ES index for table:" + index);
                throw new DoNotRetryIOException("Could not create ES index for table:" + index);
            }
        } catch (Exception e) {
            LOG.info("the index info is:" + indexInfo.toString());
            LOG.error("Could not create ES index for table:" + index, e);
            throw new DoNotRetryIOException("Could not create ES index for table:" + index, e);
        } finally {
            if (restClient != null) {
                restClient.close();
            }
        }
    }

    /**
     * Runs only for tables that preCreateTable accepted, since a throw there stops creation before
     * this hook.
     */
    @Override
    public void postCreateTable(ObserverContext<MasterCoprocessorEnvironment> ctx, HTableDescriptor desc,
                                HRegionInfo[] regions)
            throws IOException {

        String esEnable = desc.getValue(HBASE_INDEX_ES_ENABLED);
        if (Strings.isEmpty(esEnable) || !esEnable.equals("true")) {
            return;
        }

        // the table passed the checks at master side, so deploy
        // ElasticSearchRegionObserver on it
        try (Admin admin = ctx.getEnvironment().getMasterServices().getConnection().getAdmin()) {
            desc.addCoprocessor(ElasticSearchRegionObserver.class.getName());
            admin.modifyTable(desc.getTableName(), desc);
        }
        LOG.info("end postCreateTable for ES");
    }

    /**
     * Keeps the descriptor, which the delete procedure may remove before postDeleteTable runs.
     */
    @Override
    public void preDeleteTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableName tableName)
            throws IOException {
        // The descriptor is read here because the delete procedure may remove it before
        // postDeleteTable runs; nothing is stored when the lookup returns null.
        HTableDescriptor desc = ctx.getEnvironment().getMasterServices().getTableDescriptors().get(tableName);
        if (desc != null) {
            deletingTables.put(tableName, desc);
        }
    }

    /**
     * Runs after the table is gone, with the descriptor that preDeleteTable kept. A failure to drop
     * the ES index is reported as DoNotRetryIOException, but the table deletion itself stands.
     */
    @Override
    public void postDeleteTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableName tableName)
            throws IOException {
        // remove both fetches the descriptor and keeps deletingTables from growing across deletes,
        // including for tables without ES indexing.
        HTableDescriptor desc = deletingTables.remove(tableName);
        String esEnable = desc.getValue(HBASE_INDEX_ES_ENABLED);
        String index = desc.getValue(HBASE_INDEX_ES_INDEXNAME);
        String endpoints = desc.getValue(HBASE_INDEX_ES_ENDPOINT);
        if (Strings.isEmpty(esEnable) || !esEnable.equals("true")) {
            return;
        }

        HttpHost[] hosts = HBaseESUtils.getESHost(endpoints);
        try (RestClient restClient = RestClient.builder(hosts).build()) {
            Response response = restClient.performRequest("DELETE", "/" + index, new Header[]{});
            int status = response.getStatusLine().getStatusCode();
            // Any 2xx status counts as success here, unlike index creation, which requires exactly
            // 200.
            if (status < 200 || status >= 300) {
                String errMsg = "delete ES index[" + index + "] failure, " + response.toString();
                LOG.error(errMsg);
                throw new DoNotRetryIOException(errMsg);
            }

        } catch(Exception e) {
            String errMsg = "delete ES index[" + index + "] failure";
            LOG.error(errMsg, e);
            throw new DoNotRetryIOException(errMsg, e);
        }
    }
}
