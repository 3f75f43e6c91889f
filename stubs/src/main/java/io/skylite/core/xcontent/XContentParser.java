/* Stand-in for the host: reads JSON text, handing on to Jackson; text that is not JSON is refused. */
package io.skylite.core.xcontent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XContentParser implements Closeable {
    private static final ObjectReader READER = XContentBuilder.MAPPER.reader()
        .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private final String text;

    XContentParser(String text) {
        this.text = text;
    }

    public Map<String, Object> map() throws IOException {
        return mapOrdered();
    }

    public Map<String, Object> mapOrdered() throws IOException {
        return READER.forType(new TypeReference<LinkedHashMap<String, Object>>() {}).readValue(text);
    }

    public List<Object> list() throws IOException {
        return READER.forType(new TypeReference<List<Object>>() {}).readValue(text);
    }

    @Override
    public void close() {}
}
