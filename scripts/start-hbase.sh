#!/usr/bin/env bash
# Builds the jar and runs standalone HBase 1.7.2 in the foreground with ElasticSearchMasterObserver
# loaded as a master coprocessor. Clients reach it through ZooKeeper on localhost:2181. Its data
# lives under HBASE_DIR. Elasticsearch must answer at the endpoint a table names (start-es.sh).
set -euo pipefail
HBASE_DIR=${HBASE_DIR:-/tmp/hbase-es-standalone}
cd "$(dirname "$0")/.."

mvn -B -q package -DskipTests
# compile scope here takes provided too: hbase-server and what it needs
mvn -B -q dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
mkdir -p "$HBASE_DIR"
exec java -cp "$(ls target/hbase-es-*.jar):$(cat target/classpath.txt)" org.apache.hadoop.hbase.master.HMaster \
    -Dhbase.coprocessor.master.classes=org.allenex.es.ElasticSearchMasterObserver \
    -Dhbase.rootdir="file://$HBASE_DIR/hbase" -Dhbase.tmp.dir="$HBASE_DIR/tmp" \
    -Dhbase.zookeeper.property.dataDir="$HBASE_DIR/zookeeper" start
