/*
 * Gives the same index listing as CatIndexTool, as numbered CSV. run reads the optional 'indices'
 * parameter and lets CatIndexTool.rows fetch the names, document counts and mapped field counts.
 * It then writes one row per index under a header line. Errors become answer text, and the Factory
 * singleton keeps the client from init.
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.Map;

/**
 * Lists the cluster's indices, or those named, one numbered CSV row each with its document count
 * and how many fields it maps.
 */
@ToolAnnotation(ListIndexTool.TYPE)
public class ListIndexTool implements Tool {

    public static final String TYPE = "ListIndexTool";

    private static final String DEFAULT_DESCRIPTION = "Use this tool to get the list of indices with their document "
        + "counts, as CSV rows. Optionally give 'indices', a comma-separated list of names.";

    private String name = TYPE;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;
    private final Client client;

    ListIndexTool(final Client client) {
        this.client = client;
    }

    public String getType() { return TYPE; }
    public String getVersion() { return null; }
    @Override public String getName() { return name; }
    @Override public void setName(String name) { this.name = name; }
    @Override public String getDescription() { return description; }
    @Override public void setDescription(String description) { this.description = description; }
    @Override public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    @Override
    public boolean validate(final Map<String, String> parameters) {
        // Any non-null map passes, because 'indices' is optional.
        return parameters != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(final Map<String, String> parameters, final ActionListener<T> listener) {
        // Reuses CatIndexTool's parameter name, so both tools take 'indices'; null or blank lists
        // every non-dot index.
        String names = parameters.get(CatIndexTool.INDEX_PARAM);
        CatIndexTool.rows(client, names, ActionListener.wrap(rows -> {
            StringBuilder csv = new StringBuilder("row,index,docs.count,fields\n");
            // Rows are numbered from 1 in the order rows returns them; the second index could read
            // "2,logs,42,7".
            int row = 1;
            for (CatIndexTool.Row each : rows) {
                csv.append(row++).append(',').append(each.index()).append(',').append(each.documents()).append(',')
                    .append(each.fields()).append('\n');
            }
            listener.onResponse((T) csv.toString());
        }, e -> listener.onResponse((T) ("Could not list [" + names + "]: " + e.getMessage()))));
    }

    public static class Factory implements Tool.Factory<ListIndexTool> {
        private Client client;
        /**
         * One factory is shared, created on first getInstance under the class lock with a second
         * check inside.
         */
        private static Factory INSTANCE;

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (ListIndexTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /** The node answers for the whole cluster, so the indices are read through the client alone. */
        public void init(final Client client, final ClusterService clusterService) {
            // The cluster service argument is accepted but not kept.
            this.client = client;
        }

        @Override
        public ListIndexTool create(final Map<String, Object> params) {
            return new ListIndexTool(client);
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        @Override public String getDefaultVersion() { return null; }
    }
}
