package io.obronor.agent.action.mcpserver;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpStatelessServerHandler;
import io.modelcontextprotocol.server.McpStatelessSyncServer;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpStatelessServerTransport;
import io.skylite.core.client.Client;
import io.skylite.core.threadpool.ThreadPool;

import reactor.core.publisher.Mono;

/**
 * Holds the node's stateless MCP server and the handler its messages are given to. There is one
 * per node: a new holder replaces the server the last one built, and {@link #shutdown()} closes it.
 */
public class McpStatelessServerHolder {
    private static McpStatelessSyncServer server;
    private static McpStatelessServerHandler handler;

    private final McpToolsHelper mcpToolsHelper;

    public McpStatelessServerHolder(final McpToolsHelper mcpToolsHelper, final Client client, final ThreadPool threadPool) {
        this.mcpToolsHelper = mcpToolsHelper;
        synchronized (McpStatelessServerHolder.class) {
            shutdown();
            // The transport is this node's REST endpoint, which hands each message to the handler.
            server = McpServer.sync(new McpStatelessServerTransport() {
                @Override
                public void setMcpHandler(final McpStatelessServerHandler mcpHandler) {
                    handler = mcpHandler;
                }

                @Override
                public Mono<Void> closeGracefully() {
                    return Mono.empty();
                }
            }).serverInfo("obronor-agent-mcp-server", "1.0.0")
                .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
                .build();
        }
    }

    public McpToolsHelper getMcpToolsHelper() {
        return mcpToolsHelper;
    }

    public static synchronized McpStatelessSyncServer getMcpStatelessSyncServer() {
        if (server == null) {
            throw new IllegalStateException("The MCP server has been shut down");
        }
        return server;
    }

    public static synchronized McpStatelessServerHandler getHandler() {
        getMcpStatelessSyncServer();
        return handler;
    }

    /** Closes the server, if one is running. */
    public static synchronized void shutdown() {
        if (server != null) {
            server.close();
            server = null;
            handler = null;
        }
    }
}
