package io.obronor.agent.tools;

import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.util.Map;

/**
 * Renders an aggregation result as the JSON object the tools hand the model.
 *
 * <p>The aggregations are written out as JSON with the default parameters and
 * then parsed back into a plain map.
 */
final class Aggregations {

    private Aggregations() {}

    /**
     * Returns the response's aggregations as a {@code Map}.
     *
     * @param response a response that asked for aggregations
     * @return the aggregation tree keyed by aggregation name; empty when the
     *         response carries none
     * @throws Exception if rendering or reparsing the tree fails
     */
    static Map<String, Object> rendered(final SearchResponse response) throws Exception {
        if (response.getAggregations() == null) {
            return Map.of();
        }

        final XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject();
        response.getAggregations().toXContentInternal(builder, ToXContent.EMPTY_PARAMS);
        builder.endObject();

        try (
                XContentParser parser = MediaTypeRegistry.JSON.xContent()
                        .createParser(NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, builder.toString())
        ) {
            return parser.map();
        }
    }
}
