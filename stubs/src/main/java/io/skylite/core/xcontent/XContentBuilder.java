/* Stand-in for the host: builds JSON text, handing on to Jackson's generator. */
package io.skylite.core.xcontent;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class XContentBuilder implements Closeable {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private final StringWriter out = new StringWriter();
    private final JsonGenerator generator;

    public XContentBuilder() {
        try {
            generator = MAPPER.getFactory().createGenerator(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public XContentBuilder startObject() throws IOException {
        generator.writeStartObject();
        return this;
    }

    public XContentBuilder startObject(String name) throws IOException {
        generator.writeFieldName(name);
        return startObject();
    }

    public XContentBuilder endObject() throws IOException {
        generator.writeEndObject();
        return this;
    }

    public XContentBuilder startArray() throws IOException {
        generator.writeStartArray();
        return this;
    }

    public XContentBuilder startArray(String name) throws IOException {
        generator.writeFieldName(name);
        return startArray();
    }

    public XContentBuilder endArray() throws IOException {
        generator.writeEndArray();
        return this;
    }

    public XContentBuilder field(String name, Object value) throws IOException {
        generator.writeFieldName(name);
        return value(value);
    }

    public XContentBuilder array(String name, String... values) throws IOException {
        return field(name, values);
    }

    public XContentBuilder array(String name, double... values) throws IOException {
        return field(name, values);
    }

    public XContentBuilder value(Object value) throws IOException {
        MAPPER.writeValue(generator, value);
        return this;
    }

    public XContentBuilder map(Map<String, ?> map) throws IOException {
        return value(map);
    }

    @Override
    public void close() throws IOException {
        generator.close();
    }

    /** The JSON written so far. */
    @Override
    public String toString() {
        try {
            generator.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
