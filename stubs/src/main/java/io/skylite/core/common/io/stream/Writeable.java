/* Stand-in for the host: how a request is read from the wire. */
package io.skylite.core.common.io.stream;

import java.io.IOException;

public interface Writeable {

    interface Reader<T> {
        T read(StreamInput in) throws IOException;
    }
}
