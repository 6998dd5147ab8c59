/*
 * Mirrors each HBase Put on a region into an ES document. postOpen reads the table descriptor and
 * fills the shared fields: a high-level REST client, a map from ES field name to its type and
 * HBase column, the index name and the table name. postPut then converts the Put into a JSON
 * document with buildData and sends it as an index request, while postClose closes the client, so
 * postPut depends on postOpen having run first. The descriptor's ES settings are used as given,
 * relying on the checks the master observer made when the table was created. Any indexing failure
 * is raised as ESDocIndexException.
 */
package org.allenex.es;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;

import static org.allenex.es.HBaseESConst.DOC_TYPE;
import static org.allenex.es.HBaseESConst.FIELD_ROWKEY;
import static org.allenex.es.HBaseESConst.HBASE_INDEX_ES_ENDPOINT;
import static org.allenex.es.HBaseESConst.HBASE_INDEX_ES_INDEXNAME;
import static org.allenex.es.HBaseESConst.HBASE_INDEX_ES_SCHEMA;

public class ElasticSearchRegionObserver extends BaseRegionObserver {

    public ElasticSearchRegionObserver() {
        super();
    }

    private static final Log LOG = LogFactory.getLog(ElasticSearchRegionObserver.class);

    /**
     * Created in postOpen and closed in postClose; each region's observer instance holds its own
     * client.
     */
    private RestHighLevelClient client = null;

    /**
     * Maps ES field name to (ES type, "family:qualifier"), for example "title" to ("text",
     * "f:title").
     */
    private Map<String, Pair<String, String>> fieldMap = null;

    private String ESIndex = null;

    private String tableName = null;

    @Override
    public void postOpen(ObserverContext<RegionCoprocessorEnvironment> c) {
        HTableDescriptor desc = c.getEnvironment().getRegion().getTableDesc();

        String endpoints = desc.getValue(HBASE_INDEX_ES_ENDPOINT);
        // Same host[:port] parsing as HBaseESUtils.getESHost: "es1:9201,es2" gives es1 on 9201 and
        // es2 on the default 9200.
        String[] endpointList = endpoints.split(",");
        HttpHost[] hosts = new HttpHost[endpointList.length];
        int i = 0;
        for (String endpoint : endpointList) {
            String[] ipPort = endpoint.split(":");
            int port = ipPort.length > 1 ? Integer.parseInt(ipPort[1]) : 9200;
            hosts[i++] = new HttpHost(ipPort[0], port, "http");
        }

        client = new RestHighLevelClient(RestClient.builder(hosts));

        String schema = desc.getValue(HBASE_INDEX_ES_SCHEMA);
        JsonArray fields = new JsonParser().parse(schema).getAsJsonArray();
        // A name that appears twice in the schema keeps only its last entry, since put replaces
        // the earlier pair.
        fieldMap = new HashMap<>(fields.size());
        for (int j = 0; j < fields.size(); j++) {
            JsonObject field = fields.get(j).getAsJsonObject();
            String fieldName = field.get("name").getAsString();
            String fieldType = field.get("type").getAsString();
            String fieldQualifier = field.get("hbaseQualifier").getAsString();
            Pair<String, String> pair = new Pair<>(fieldType, fieldQualifier);
            fieldMap.put(fieldName, pair);
        }

        ESIndex = desc.getValue(HBASE_INDEX_ES_INDEXNAME);

        tableName = desc.getTableName().getNameAsString();
    }

    @Override
    public void postClose(ObserverContext<RegionCoprocessorEnvironment> c, boolean abortRequested) {
        try {
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            LOG.warn("close restClient failure!");
        }
    }

    @Override
    public void postPut(ObserverContext<RegionCoprocessorEnvironment> c, Put put, WALEdit edit,
                        Durability durability) throws ESDocIndexException {

        String doc = "";
        try {
            XContentBuilder builder = buildData(put);
            // doc is captured before sending so every error message can include the request body;
            // it stays "" when buildData itself throws.
            doc = builder.string();
            // No document id is set, so ES generates one and each Put adds a new document rather
            // than replacing the one for the same row.
            IndexRequest indexRequest = new IndexRequest(ESIndex, DOC_TYPE).source(builder);
            IndexResponse indexResponse = client.index(indexRequest, new Header[0]);
            // CREATED and UPDATED both count as success; any other result is treated as a failed
            // write.
            if (indexResponse.getResult() != DocWriteResponse.Result.CREATED
                    && indexResponse.getResult() != DocWriteResponse.Result.UPDATED) {
                String errorInfo = String.format("POST document failure, tableName:[%s], rowkey:[%s], " +
                                "ES index[%s], ES REST API body[%s]", tableName, Bytes.toString(put.getRow()), ESIndex, doc);
                LOG.error(errorInfo);
                throw new ESDocIndexException(errorInfo);
            }
        } catch (ElasticsearchException ese) {
            String errorInfo =String.format("POST document failure, tableName:[%s], rowkey:[%s], " +
                    "ES index[%s], ES REST API body[%s]", tableName, Bytes.toString(put.getRow()), ESIndex, doc);
            LOG.error(errorInfo,ese);
            throw new ESDocIndexException(errorInfo, ese);
        } catch (IOException ioe) {
            String errorInfo =String.format("POST document failure, tableName:[%s], rowkey:[%s], " +
                    "ES index[%s], ES REST API body[%s]", tableName, Bytes.toString(put.getRow()), ESIndex, doc);
            LOG.error(errorInfo, ioe);
            throw new ESDocIndexException(errorInfo, ioe);
        }
    }

    /**
     * Every field of the schema must be present in the Put exactly once, so a Put lacking any
     * mapped column fails the whole document. For fields title ("text", "f:title") and views
     * ("long", "f:views"), a Put with f:title = "hi" and f:views = Bytes.toBytes(42L) gives
     * {"title":"hi","views":42,"rowkey":<row bytes>}; field order follows HashMap iteration, not
     * schema order.
     */
    private XContentBuilder buildData(Put put) throws IOException {
        byte[] rowkey = put.getRow();

        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject();
        for (String fieldName : fieldMap.keySet()) {
            Pair<String, String> pair = fieldMap.get(fieldName);
            if (pair == null) {
                throw new ESDocIndexException("field mapping of hbase-es exception");
            }
            String type = pair.getFirst();
            String qualifier = pair.getSecond();
            String[] CFQualifier = qualifier.split(":");
            if (CFQualifier.length != 2) {
                throw new ESDocIndexException("schema broken exception:"+ pair.getSecond());
            }
            List<Cell> cells = put.get(Bytes.toBytes(CFQualifier[0]), Bytes.toBytes(CFQualifier[1]));
            // Zero cells, or more than one for the same column, both reject the Put.
            if (cells.size() != 1) {
                throw new ESDocIndexException("PUT operation miss qualifier[" + qualifier + "]");
            }

            // The Bytes decoders read fixed-width big-endian values, so the cell must be written
            // with the matching Bytes.toBytes overload: a long needs 8 bytes, an int 4 and a
            // boolean 1; a wrong length throws and is wrapped by the catch below, and "byte" takes
            // only the first byte.
            byte[] cellValue = CellUtil.cloneValue(cells.get(0));
            try {
                if (type.equals(ESDataType.TEXT.getType())) {
                    builder.field(fieldName, Bytes.toString(cellValue));
                } else if (type.equals(ESDataType.LONG.getType())) {
                    builder.field(fieldName, Bytes.toLong(cellValue));
                } else if (type.equals(ESDataType.INTEGER.getType())) {
                    builder.field(fieldName, Bytes.toInt(cellValue));
                } else if (type.equals(ESDataType.SHORT.getType())) {
                    builder.field(fieldName, Bytes.toShort(cellValue));
                } else if (type.equals(ESDataType.BYTE.getType())) {
                    builder.field(fieldName, cellValue[0]);
                } else if (type.equals(ESDataType.DOUBLE.getType())) {
                    builder.field(fieldName, Bytes.toDouble(cellValue));
                } else if (type.equals(ESDataType.FLOAT.getType())) {
                    builder.field(fieldName, Bytes.toFloat(cellValue));
                } else if (type.equals(ESDataType.BOOLEAN.getType())) {
                    builder.field(fieldName, Bytes.toBoolean(cellValue));
                } else {
                    LOG.error("unknown type["+type+"]");
                    throw new ESDocIndexException("unknown type["+type+"]");
                }
            } catch (Exception e) {
                String errInfo = String.format("cell value of hbase qualifier[%s] cast into ES field[%s] type[%s] exception",
                        qualifier, fieldName, type);
                LOG.error(errInfo, e);
                throw new ESDocIndexException(errInfo, e);
            }
        }
        // The row key is written as raw bytes, matching the binary, stored rowkey field in the
        // mapping that the master observer creates.
        builder.field(FIELD_ROWKEY, rowkey);
        builder.endObject();
        return builder;
    }
}
