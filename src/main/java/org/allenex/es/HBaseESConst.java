/*
 * Names shared by the observers: the table descriptor keys that configure ES indexing, plus the
 * document type and the rowkey field name used both in the index mapping and in each indexed
 * document.
 */
package org.allenex.es;

public class HBaseESConst {
    public final static String HBASE_INDEX_ES_ENABLED = "hbase.index.es.enabled";
    public final static String HBASE_INDEX_ES_ENDPOINT = "hbase.index.es.endpoint";
    public final static String HBASE_INDEX_ES_INDEXNAME = "hbase.index.es.indexname";
    public final static String HBASE_INDEX_ES_SHARDS = "hbase.index.es.shards";
    public final static String HBASE_INDEX_ES_REPLICAS = "hbase.index.es.replicas";
    public final static String HBASE_INDEX_ES_SCHEMA = "hbase.index.es.schema";

    //doc
    public final static String DOC_TYPE = "doc";
    public final static String FIELD_ROWKEY = "rowkey";
    public final static String STORED_FIELD = "stored_fields";

}
