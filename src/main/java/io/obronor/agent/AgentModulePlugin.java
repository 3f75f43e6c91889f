/*
 * Plugs the agent and MCP features into the host node as an action, extensible and system-index
 * plugin. loadExtensions gathers tool factories and a conversation store from other plugins.
 * createComponents then initialises the built-in tool factory singletons and merges them with the
 * external ones into one name-keyed registry. On that registry it builds the agent executor, the
 * conversation memory and the MCP helper objects. getActions and getRestHandlers expose these
 * features over transport and REST, with the REST side reading the registry and feature setting
 * that createComponents stored in fields, and close stops the shared stateless MCP server.
 */
package io.obronor.agent;

import io.obronor.agent.action.agents.DeleteAgentTransportAction;
import io.obronor.agent.action.agents.GetAgentTransportAction;
import io.obronor.agent.action.agents.TransportRegisterAgentAction;
import io.obronor.agent.action.agents.TransportSearchAgentAction;
import io.obronor.agent.action.execute.TransportMLAgentExecuteAction;
import io.obronor.agent.action.mcpserver.McpStatelessServerHolder;
import io.obronor.agent.action.mcpserver.McpToolsHelper;
import io.obronor.agent.action.mcpserver.TransportMcpServerAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsListAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsRegisterAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsRegisterOnNodesAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsRemoveAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsRemoveOnNodesAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsUpdateAction;
import io.obronor.agent.action.mcpserver.TransportMcpToolsUpdateOnNodesAction;
import io.obronor.agent.action.tools.GetToolTransportAction;
import io.obronor.agent.action.tools.ListToolsTransportAction;
import io.obronor.agent.rest.RestMLDeleteAgentAction;
import io.obronor.agent.rest.RestMLGetAgentAction;
import io.obronor.agent.rest.RestMLGetToolAction;
import io.obronor.agent.rest.RestMLListToolsAction;
import io.obronor.agent.rest.RestMLRegisterAgentAction;
import io.obronor.agent.rest.RestMLSearchAgentAction;
import io.obronor.agent.rest.mcpserver.RestMLMcpToolsListAction;
import io.obronor.agent.rest.mcpserver.RestMLMcpToolsRegisterAction;
import io.obronor.agent.rest.mcpserver.RestMLMcpToolsRemoveAction;
import io.obronor.agent.rest.mcpserver.RestMLMcpToolsUpdateAction;
import io.obronor.agent.rest.mcpserver.RestMcpServerAction;
import io.obronor.agent.rest.mcpserver.ToolFactoryWrapper;
import io.obronor.agent.runners.MLAgentExecutor;
import io.obronor.agent.tools.AgentTool;
import io.obronor.agent.tools.CatIndexTool;
import io.obronor.agent.tools.ChangeDetectionTool;
import io.obronor.agent.tools.CheckAnalysisTool;
import io.obronor.agent.tools.ConceptSearchTool;
import io.obronor.agent.tools.ConnectorTool;
import io.obronor.agent.tools.ContourTool;
import io.obronor.agent.tools.ConvexHullTool;
import io.obronor.agent.tools.GeoLayerTool;
import io.obronor.agent.tools.GeoLineTool;
import io.obronor.agent.tools.IndexMappingTool;
import io.obronor.agent.tools.ListIndexTool;
import io.obronor.agent.tools.MLModelTool;
import io.obronor.agent.tools.McpSseTool;
import io.obronor.agent.tools.PlanTool;
import io.obronor.agent.tools.QueryPlanningTool;
import io.obronor.agent.tools.RAGTool;
import io.obronor.agent.tools.ReadFromScratchPadTool;
import io.obronor.agent.tools.ReportTool;
import io.obronor.agent.tools.ReprojectImageryTool;
import io.obronor.agent.tools.RouteTool;
import io.obronor.agent.tools.SearchIndexTool;
import io.obronor.agent.tools.SimilarImageryTool;
import io.obronor.agent.tools.TemporalCoverageTool;
import io.obronor.agent.tools.VectorDBTool;
import io.obronor.agent.tools.VisualizationsTool;
import io.obronor.agent.tools.WriteToScratchPadTool;
import io.obronor.agent.transport.mcpserver.action.MLMcpServerAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsListAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterOnNodesAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRemoveAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRemoveOnNodesAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsUpdateAction;
import io.obronor.agent.transport.mcpserver.action.MLMcpToolsUpdateOnNodesAction;
import io.obronor.ml.common.MLCommonsExtension;
import io.obronor.ml.common.conversation.ConversationMetaIndex;
import io.obronor.ml.common.engine.memory.ConversationIndexMemory;
import io.obronor.ml.common.engine.memory.ConversationStore;
import io.obronor.ml.common.engine.memory.ConversationStoreExtension;
import io.obronor.ml.common.engine.memory.MLMemoryManager;
import io.obronor.ml.common.engine.systemindices.MLIndicesHandler;
import io.obronor.ml.common.model.AgentModelsSearcher;
import io.obronor.plugins.ActionPlugin;
import io.obronor.plugins.ExtensiblePlugin;
import io.obronor.plugins.Plugin;
import io.obronor.plugins.SystemIndexPlugin;
import io.skylite.core.client.Client;
import io.skylite.core.client.metadata.MetadataClient;
import io.skylite.core.client.metadata.MetadataClientFactory;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.env.Environment;
import io.skylite.core.env.NodeEnvironment;
import io.skylite.core.indices.SystemIndexDescriptor;
import io.skylite.core.repositories.RepositoriesService;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.script.ScriptService;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.ml.common.engine.memory.Memory;
import io.skylite.ml.common.engine.tools.AgentExtension;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;
import io.skylite.ml.common.engine.tools.WithModelTool;
import io.skylite.ml.common.settings.MLCommonsSettings;
import io.skylite.ml.common.settings.MLFeatureEnabledSetting;
import io.skylite.ml.common.transport.agent.MLAgentDeleteAction;
import io.skylite.ml.common.transport.agent.MLAgentExecuteAction;
import io.skylite.ml.common.transport.agent.MLAgentGetAction;
import io.skylite.ml.common.transport.agent.MLRegisterAgentAction;
import io.skylite.ml.common.transport.agent.MLSearchAgentAction;
import io.skylite.ml.common.transport.tools.MLGetToolAction;
import io.skylite.ml.common.transport.tools.MLListToolsAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import io.skylite.core.rest.RestController;
import io.skylite.core.watcher.ResourceWatcherService;

/**
 * Keeps state across the plugin lifecycle callbacks: fields written in loadExtensions and
 * createComponents are read later by createComponents and getRestHandlers, so these methods depend
 * on being called in that order.
 */
public class AgentModulePlugin extends Plugin implements ActionPlugin, ExtensiblePlugin, SystemIndexPlugin {
    private static final Logger log = LogManager.getLogger(AgentModulePlugin.class);

    /**
     * Merged registry from tool type name to factory, built-ins first and external ones after, so
     * an external factory with the same name replaces the built-in. This same map object is handed
     * to the executor, the MCP wrapper and several REST handlers.
     */
    private Map<String, Tool.Factory<?>> toolFactories;
    /**
     * Created in createComponents from the cluster service and node settings; getRestHandlers
     * passes it to most handlers, so it is still null if handlers are built before components.
     */
    private MLFeatureEnabledSetting mlFeatureEnabledSetting;
    /**
     * Kept so getRestHandlers, which has no cluster service parameter, can give it to the MCP
     * register, remove and update handlers.
     */
    private ClusterService clusterService;
    // Populated by loadExtensions() from extension plugins.
    Map<String, Tool.Factory<?>> externalToolFactories;
    // Populated by loadExtensions() from extension plugins.
    ConversationStore externalConversationStore;

    /**
     * Binds each transport action type to the class that executes it: the agent and tool actions
     * first, then the MCP tool register, list, update and remove actions with their on-nodes
     * companions, and the MCP server action. Arrays.asList yields a fixed-size list.
     */
    @Override
    public List<ActionHandler> getActions() {
        return Arrays
                .asList(
                        new ActionPlugin.ActionHandler<>(MLAgentExecuteAction.INSTANCE, TransportMLAgentExecuteAction.class),
                        new ActionPlugin.ActionHandler<>(MLRegisterAgentAction.INSTANCE, TransportRegisterAgentAction.class),
                        new ActionPlugin.ActionHandler<>(MLSearchAgentAction.INSTANCE, TransportSearchAgentAction.class),
                        new ActionPlugin.ActionHandler<>(MLAgentGetAction.INSTANCE, GetAgentTransportAction.class),
                        new ActionPlugin.ActionHandler<>(MLAgentDeleteAction.INSTANCE, DeleteAgentTransportAction.class),
                        new ActionPlugin.ActionHandler<>(MLListToolsAction.INSTANCE, ListToolsTransportAction.class),
                        new ActionPlugin.ActionHandler<>(MLGetToolAction.INSTANCE, GetToolTransportAction.class),
                        new ActionHandler<>(MLMcpToolsRegisterAction.INSTANCE, TransportMcpToolsRegisterAction.class),
                        new ActionHandler<>(MLMcpToolsRegisterOnNodesAction.INSTANCE, TransportMcpToolsRegisterOnNodesAction.class),
                        new ActionHandler<>(MLMcpToolsListAction.INSTANCE, TransportMcpToolsListAction.class),
                        new ActionHandler<>(MLMcpToolsUpdateAction.INSTANCE, TransportMcpToolsUpdateAction.class),
                        new ActionHandler<>(MLMcpToolsUpdateOnNodesAction.INSTANCE, TransportMcpToolsUpdateOnNodesAction.class),
                        new ActionHandler<>(MLMcpToolsRemoveAction.INSTANCE, TransportMcpToolsRemoveAction.class),
                        new ActionHandler<>(MLMcpToolsRemoveOnNodesAction.INSTANCE, TransportMcpToolsRemoveOnNodesAction.class),
                        new ActionHandler<>(MLMcpServerAction.INSTANCE, TransportMcpServerAction.class)
                );
    }

    /**
     * Builds the runtime objects in a fixed order: feature setting and metadata client,
     * initialised built-in tool factories, the merged tool registry, the model keys those tools
     * use, conversation memory, and finally the executor and MCP helpers that take the registry
     * and memory map.
     */
    @Override
    public Collection<Object> createComponents(
            final Client client,
            final ClusterService clusterService,
            final ThreadPool threadPool,
            final ResourceWatcherService resourceWatcherService,
            final ScriptService scriptService,
            final NamedXContentRegistry xContentRegistry,
            final Environment environment,
            final NodeEnvironment nodeEnvironment,
            final NamedWriteableRegistry namedWriteableRegistry,
            final IndexNameExpressionResolver indexNameExpressionResolver,
            final Supplier<RepositoriesService> repositoriesServiceSupplier
    ) {
        this.clusterService = clusterService;
        // The node settings feed the feature setting and every metadata client option chosen
        // below.
        Settings settings = environment.settings();
        this.mlFeatureEnabledSetting = new MLFeatureEnabledSetting(clusterService, settings);
        // With multi-tenancy enabled, the client gets the remote metadata type, endpoint, region
        // and service name from settings, plus tenant_aware set to true and a tenant_id entry.
        // When it is disabled, an empty map is passed. The last argument is the generic executor
        // of the client's thread pool.
        MetadataClient metadataClient = MetadataClientFactory.createSdkClient(
                client,
                xContentRegistry,
                MLCommonsSettings.ML_COMMONS_MULTI_TENANCY_ENABLED.get(settings)
                        ? Map.ofEntries(Map.entry("remote_metadata_type", MLCommonsSettings.REMOTE_METADATA_TYPE.get(settings)),
                        Map.entry("remote_metadata_endpoint", MLCommonsSettings.REMOTE_METADATA_ENDPOINT.get(settings)),
                        Map.entry("remote_metadata_region", MLCommonsSettings.REMOTE_METADATA_REGION.get(settings)),
                        Map.entry("remote_metadata_service_name", MLCommonsSettings.REMOTE_METADATA_SERVICE_NAME.get(settings)),
                        Map.entry("tenant_aware", "true"),
                        Map.entry("tenant_id", "tenant_id"))
                        : Collections.emptyMap(),
                client.threadPool().executor("generic")
        );
        // Used only by the conversation memory factory below.
        MLIndicesHandler mlIndicesHandler = new MLIndicesHandler(clusterService, client);

        // A fresh map on each call, so a repeated createComponents rebuilds the registry instead
        // of adding to an old one.
        toolFactories = new HashMap<>();

        // Each factory is a singleton, and these calls initialise it in place.
        // builtInToolFactories() then hands out the same instances, so this block must run before
        // the putAll of builtInToolFactories() below, or the registry would hold uninitialised factories.
        MLModelTool.Factory.getInstance().init(client);
        AgentTool.Factory.getInstance().init(client);
        CatIndexTool.Factory.getInstance().init(client, clusterService);
        IndexMappingTool.Factory.getInstance().init(client);
        ListIndexTool.Factory.getInstance().init(client, clusterService);
        SearchIndexTool.Factory.getInstance().init(client, xContentRegistry);
        VisualizationsTool.Factory.getInstance().init(client);
        GeoLayerTool.Factory.getInstance().init(client, xContentRegistry);
        RouteTool.Factory.getInstance().init(client);
        ContourTool.Factory.getInstance().init(client, xContentRegistry);
        GeoLineTool.Factory.getInstance().init(client, xContentRegistry);
        TemporalCoverageTool.Factory.getInstance().init(client, xContentRegistry);
        ChangeDetectionTool.Factory.getInstance().init(client, xContentRegistry);
        SimilarImageryTool.Factory.getInstance().init(client);
        ReportTool.Factory.getInstance().init();
        ReprojectImageryTool.Factory.getInstance().init(client);
        ConceptSearchTool.Factory.getInstance().init(client);
        ConnectorTool.Factory.getInstance().init(client);
        VectorDBTool.Factory.getInstance().init(client);
        RAGTool.Factory.getInstance().init(client);
        QueryPlanningTool.Factory.getInstance().init(client, xContentRegistry);
        WriteToScratchPadTool.Factory.getInstance().init();
        ReadFromScratchPadTool.Factory.getInstance().init();
        CheckAnalysisTool.Factory.getInstance().init();
        McpSseTool.Factory.getInstance().init();
        ConvexHullTool.Factory.getInstance().init(client, xContentRegistry);
        PlanTool.Factory.getInstance().init(client);

        // Built-ins go in first so that external factories put afterwards win on a name clash; for
        // example, an extension tool annotated with the name RAGTool would replace the built-in
        // RAGTool factory here.
        toolFactories.putAll(builtInToolFactories());
        // Null when loadExtensions never ran; then only the built-in tools are registered.
        if (externalToolFactories != null) {
            toolFactories.putAll(externalToolFactories);
        }

        // A set, so a model key shared by several tools is collected once.
        Set<String> agentModelKeys = new HashSet<>();
        // Runs over the merged registry, so model keys from external factories are gathered too;
        // factories that do not implement WithModelTool.Factory add nothing.
        for (Tool.Factory<?> toolFactory : toolFactories.values()) {
            if (toolFactory instanceof WithModelTool.Factory) {
                agentModelKeys.addAll(((WithModelTool.Factory) toolFactory).getAllModelKeys());
            }
        }
        // Hands the collected keys to the static AgentModelsSearcher; this has to come after the
        // merge above, or external tools' keys would be left out.
        AgentModelsSearcher.registerModelKeys(agentModelKeys);

        MLMemoryManager memoryManager = new MLMemoryManager(client, clusterService, new ConversationMetaIndex(client, clusterService));
        // A store supplied by an extension replaces the one the manager was built with; with no
        // contributor, the manager is left as constructed with the ConversationMetaIndex.
        if (externalConversationStore != null) {
            memoryManager.setConversationStore(externalConversationStore);
        }
        Map<String, Memory.Factory> memoryFactoryMap = new HashMap<>();
        ConversationIndexMemory.Factory conversationIndexMemoryFactory = new ConversationIndexMemory.Factory();
        // The factory is initialised with the client, index handler and memory manager before it
        // goes into the map the executor receives.
        conversationIndexMemoryFactory.init(client, mlIndicesHandler, memoryManager);
        // ConversationIndexMemory.TYPE is the memory type name that agents use to select this
        // factory. It is the only memory factory registered here.
        memoryFactoryMap.put(ConversationIndexMemory.TYPE, conversationIndexMemoryFactory);

        // Receives the registry and memory map built above, with the tenancy flag read through the
        // feature setting rather than straight from settings.
        MLAgentExecutor agentExecutor = new MLAgentExecutor(
                client,
                metadataClient,
                settings,
                clusterService,
                xContentRegistry,
                toolFactories,
                memoryFactoryMap,
                mlFeatureEnabledSetting.isMultiTenancyEnabled()
        );
        // Wraps the same registry map object the executor holds; the wrapper is shared with the
        // MCP helper below and also returned as a component.
        ToolFactoryWrapper toolFactoryWrapper = new ToolFactoryWrapper(toolFactories);
        McpToolsHelper mcpToolsHelper = new McpToolsHelper(client, toolFactoryWrapper);
        // The stateless MCP server holder takes the helper, so the helper has to be built first.
        McpStatelessServerHolder statelessServerHolder = new McpStatelessServerHolder(mcpToolsHelper, client, threadPool);
        // These four objects are what the host receives as this plugin's components.
        return Arrays.asList(agentExecutor, toolFactoryWrapper, mcpToolsHelper, statelessServerHolder);
    }

    /**
     * Builds one REST handler per endpoint from fields set in createComponents: agent handlers
     * need only the feature setting, tool list and get handlers read the registry, and the MCP
     * register, remove and update handlers also take the cluster service.
     */
    @Override
    public List<RestHandler> getRestHandlers(
            final Settings settings,
            final RestController restController,
            final ClusterSettings clusterSettings,
            final IndexScopedSettings indexScopedSettings,
            final SettingsFilter settingsFilter,
            final IndexNameExpressionResolver indexNameExpressionResolver,
            final Supplier<DiscoveryNodes> nodesInCluster
    ) {
        RestMLRegisterAgentAction restMLRegisterAgentAction = new RestMLRegisterAgentAction(mlFeatureEnabledSetting);
        RestMLGetAgentAction restMLGetAgentAction = new RestMLGetAgentAction(mlFeatureEnabledSetting);
        RestMLDeleteAgentAction restMLDeleteAgentAction = new RestMLDeleteAgentAction(mlFeatureEnabledSetting);
        RestMLSearchAgentAction restMLSearchAgentAction = new RestMLSearchAgentAction(mlFeatureEnabledSetting);
        // Receives the merged registry map, which holds both built-in and external tools.
        RestMLListToolsAction restMLListToolsAction = new RestMLListToolsAction(toolFactories);
        RestMLGetToolAction restMLGetToolAction = new RestMLGetToolAction(toolFactories);
        // Unlike the remove and update handlers, registration also receives the registry of tool
        // factories.
        RestMLMcpToolsRegisterAction restMLRegisterMcpToolsAction = new RestMLMcpToolsRegisterAction(
                toolFactories,
                clusterService,
                mlFeatureEnabledSetting
        );
        RestMLMcpToolsRemoveAction restMLRemoveMcpToolsAction = new RestMLMcpToolsRemoveAction(clusterService, mlFeatureEnabledSetting);
        RestMLMcpToolsListAction restMLListMcpToolsAction = new RestMLMcpToolsListAction(mlFeatureEnabledSetting);
        RestMLMcpToolsUpdateAction restMLMcpToolsUpdateAction = new RestMLMcpToolsUpdateAction(clusterService, mlFeatureEnabledSetting);
        RestMcpServerAction restMcpServerAction = new RestMcpServerAction(mlFeatureEnabledSetting);

        return Arrays
                .asList(
                        restMLRegisterAgentAction,
                        restMLGetAgentAction,
                        restMLDeleteAgentAction,
                        restMLSearchAgentAction,
                        restMLListToolsAction,
                        restMLGetToolAction,
                        restMLRegisterMcpToolsAction,
                        restMLRemoveMcpToolsAction,
                        restMLListMcpToolsAction,
                        restMLMcpToolsUpdateAction,
                        restMcpServerAction
                );
    }

    /**
     * Collects tool factories and a conversation store from other plugins into fields that
     * createComponents uses later; any factory without its annotation stops loading with an
     * exception.
     */
    @Override
    public void loadExtensions(ExtensionLoader loader) {
        // Reset on every call, so factories from an earlier scan are dropped.
        externalToolFactories = new HashMap<>();
        // Tool factories come from AgentExtension contributors as well as MLCommonsExtension ones.
        List<MLCommonsExtension> legacy = loader.loadExtensions(MLCommonsExtension.class);
        // AgentExtension contributors come first and the MLCommonsExtension ones are appended;
        // since later puts overwrite earlier ones, when two contributors annotate a tool with the
        // same name, the one later in this list wins.
        List<AgentExtension> toolContributors = new ArrayList<>(loader.loadExtensions(AgentExtension.class));
        // This compiles because MLCommonsExtension is a subtype of AgentExtension; it is also
        // added to the store list below, so it is a ConversationStoreExtension as well.
        toolContributors.addAll(legacy);
        for (AgentExtension extension : toolContributors) {
            for (Tool.Factory<? extends Tool> toolFactory : extension.getToolFactories()) {
                // The tool name comes from the ToolAnnotation on the class that declares the
                // factory, so each factory has to be a member class of an annotated tool class.
                ToolAnnotation toolAnnotation = toolFactory.getClass().getDeclaringClass().getAnnotation(ToolAnnotation.class);
                if (toolAnnotation == null) {
                    // A single unannotated factory aborts the whole load, and the message names
                    // the enclosing tool class.
                    throw new IllegalArgumentException(
                            "Missing ToolAnnotation for Tool " + toolFactory.getClass().getDeclaringClass().getSimpleName()
                    );
                }
                // Keys by the annotation value, not the class name; this key is what
                // createComponents later merges over the built-in names.
                externalToolFactories.put(toolAnnotation.value(), toolFactory);
            }
        }

        // Use the first non-null conversation store contributed by an extension.
        List<ConversationStoreExtension> storeContributors = new ArrayList<>(loader.loadExtensions(ConversationStoreExtension.class));
        // MLCommonsExtension contributors again come after the plain ConversationStoreExtension
        // ones, so a store from a plain ConversationStoreExtension takes precedence.
        storeContributors.addAll(legacy);
        // Extensions returning null are skipped; if all of them do, externalConversationStore
        // keeps its previous value, which is null unless an earlier call set it, because this
        // field is not reset at the start of the method.
        for (ConversationStoreExtension extension : storeContributors) {
            ConversationStore store = extension.getConversationStore();
            if (store != null) {
                externalConversationStore = store;
                break;
            }
        }
    }

    /**
     * Declares the three system indices this module owns, the agent index, the MCP session
     * management index and the MCP tools index, each with a description, in a new list on every
     * call.
     */
    @Override
    public Collection<SystemIndexDescriptor> getSystemIndexDescriptors(Settings settings) {
        List<SystemIndexDescriptor> systemIndexDescriptors = new ArrayList<>();
        systemIndexDescriptors.add(new SystemIndexDescriptor(".plugins-ml-agent", "Obronor Agent Index"));
        systemIndexDescriptors.add(new SystemIndexDescriptor(".plugins-ml-mcp-session-management", "Obronor MCP session management Index"));
        systemIndexDescriptors.add(new SystemIndexDescriptor(".plugins-ml-mcp-tools", "Obronor MCP tools Index"));

        return systemIndexDescriptors;
    }

    @Override
    public void close() throws IOException {
        // Calls the static shutdown on the holder class, not a method on the instance built in
        // createComponents.
        McpStatelessServerHolder.shutdown();
    }

    /**
     * Built-in tool factories keyed by tool type name.
     */
    static Map<String, Tool.Factory<?>> builtInToolFactories() {
        // Returns a new map on each call, but the values are the factory singletons, the same
        // objects createComponents initialised. The keys are literal tool type names and are not
        // always the class name.
        Map<String, Tool.Factory<?>> toolFactories = new HashMap<>();
        toolFactories.put("MLModelTool", MLModelTool.Factory.getInstance());
        toolFactories.put("AgentTool", AgentTool.Factory.getInstance());
        toolFactories.put("CatIndexTool", CatIndexTool.Factory.getInstance());
        toolFactories.put("IndexMappingTool", IndexMappingTool.Factory.getInstance());
        toolFactories.put("ListIndexTool", ListIndexTool.Factory.getInstance());
        toolFactories.put("SearchIndexTool", SearchIndexTool.Factory.getInstance());
        // The key VisualizationTool differs from the class name VisualizationsTool; lookups in the
        // registry use the key.
        toolFactories.put("VisualizationTool", VisualizationsTool.Factory.getInstance());
        toolFactories.put("GeoLayerTool", GeoLayerTool.Factory.getInstance());
        toolFactories.put("RouteTool", RouteTool.Factory.getInstance());
        toolFactories.put("ContourTool", ContourTool.Factory.getInstance());
        toolFactories.put("GeoLineTool", GeoLineTool.Factory.getInstance());
        toolFactories.put("TemporalCoverageTool", TemporalCoverageTool.Factory.getInstance());
        toolFactories.put("ChangeDetectionTool", ChangeDetectionTool.Factory.getInstance());
        toolFactories.put("SimilarImageryTool", SimilarImageryTool.Factory.getInstance());
        toolFactories.put("ReportTool", ReportTool.Factory.getInstance());
        toolFactories.put("ReprojectImageryTool", ReprojectImageryTool.Factory.getInstance());
        toolFactories.put("ConceptSearchTool", ConceptSearchTool.Factory.getInstance());
        toolFactories.put("ConnectorTool", ConnectorTool.Factory.getInstance());
        toolFactories.put("VectorDBTool", VectorDBTool.Factory.getInstance());
        toolFactories.put("RAGTool", RAGTool.Factory.getInstance());
        toolFactories.put("QueryPlanningTool", QueryPlanningTool.Factory.getInstance());
        toolFactories.put("WriteToScratchPadTool", WriteToScratchPadTool.Factory.getInstance());
        toolFactories.put("ReadFromScratchPadTool", ReadFromScratchPadTool.Factory.getInstance());
        toolFactories.put("CheckAnalysisTool", CheckAnalysisTool.Factory.getInstance());
        toolFactories.put("McpSseTool", McpSseTool.Factory.getInstance());
        toolFactories.put("ConvexHullTool", ConvexHullTool.Factory.getInstance());
        toolFactories.put("PlanTool", PlanTool.Factory.getInstance());
        return toolFactories;
    }
}
