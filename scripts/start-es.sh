#!/usr/bin/env bash
# Starts Elasticsearch 6.2.4 on 127.0.0.1:9200 in the background and waits until it answers.
# Does nothing when ES already answers there. ES refuses to run as root, so as root it runs as
# the plain user $ES_USER (created if missing). ES_DIR must be a folder that user can reach.
set -euo pipefail
ES_VERSION=6.2.4
ES_DIR=${ES_DIR:-/tmp/hbase-es}
ES_USER=${ES_USER:-elasticsearch}
ES_URL=http://127.0.0.1:9200
HOME_DIR=$ES_DIR/elasticsearch-$ES_VERSION
cd "$(dirname "$0")/.."

if curl -sf "$ES_URL/_cat/health" > /dev/null; then
    echo "Elasticsearch already answers at $ES_URL"
    exit 0
fi

if [ ! -d "$HOME_DIR" ]; then
    mkdir -p "$ES_DIR"
    mvn -B -q dependency:copy -DoutputDirectory="$ES_DIR" \
        -Dartifact=org.elasticsearch.distribution.zip:elasticsearch:$ES_VERSION:zip
    (cd "$ES_DIR" && jar xf elasticsearch-$ES_VERSION.zip && rm elasticsearch-$ES_VERSION.zip)
    chmod +x "$HOME_DIR"/bin/*
    # Java 17 has no CMS collector; G1 and a small heap serve instead.
    sed -i -e '/CMSInitiatingOccupancy/d' -e 's/-XX:+UseConcMarkSweepGC/-XX:+UseG1GC/' \
        -e 's/^-Xms1g/-Xms512m/' -e 's/^-Xmx1g/-Xmx512m/' "$HOME_DIR/config/jvm.options"
fi

RUN=(bash -c)
if [ "$(id -u)" = 0 ]; then
    id "$ES_USER" > /dev/null 2>&1 || useradd --system --shell /bin/bash "$ES_USER"
    chown -R "$ES_USER" "$ES_DIR"
    chmod a+rx "$ES_DIR"
    RUN=(su -s /bin/bash "$ES_USER" -c)
fi
"${RUN[@]}" "JAVA_HOME='${JAVA_HOME:-}' '$HOME_DIR/bin/elasticsearch' -d -p '$HOME_DIR/es.pid' \
    -Enetwork.host=127.0.0.1 -Ehttp.port=9200 -Ediscovery.type=single-node"

for _ in $(seq 1 120); do
    if curl -sf "$ES_URL/_cat/health" > /dev/null; then
        echo "Elasticsearch answers at $ES_URL"
        exit 0
    fi
    sleep 1
done
echo "Elasticsearch did not answer at $ES_URL; see $HOME_DIR/logs" >&2
exit 1
