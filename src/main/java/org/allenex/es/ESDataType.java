package org.allenex.es;

/**
 * The ES mapping types a schema field may name; each is one that
 * ElasticSearchRegionObserver.buildData converts a cell into.
 */
public enum ESDataType {
    TEXT("text"),
    LONG("long"),
    INTEGER("integer"),
    SHORT("short"),
    BYTE("byte"),
    DOUBLE("double"),
    FLOAT("float"),
    BOOLEAN("boolean");

    private final String type;

    ESDataType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
