/*
 * Checked exception for failures while mirroring an HBase write into ES; extending
 * DoNotRetryIOException tells the HBase client not to retry the call.
 */
package org.allenex.es;

import org.apache.hadoop.hbase.DoNotRetryIOException;

public class ESDocIndexException extends DoNotRetryIOException{
    public ESDocIndexException() {
        super();
    }

    public ESDocIndexException(String message) {
        super(message);
    }

    public ESDocIndexException(String message, Throwable cause) {
        super(message, cause);
    }

    public ESDocIndexException(Throwable cause) {
        super(cause);
    }
}
