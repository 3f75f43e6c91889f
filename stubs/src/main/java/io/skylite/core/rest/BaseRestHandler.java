/*
 * Stand-in for the host: a REST handler that reads its request first and then answers on the
 * channel; what reading throws is answered as an error.
 */
package io.skylite.core.rest;

import io.skylite.core.client.Client;

public abstract class BaseRestHandler implements RestHandler {

    /** What answers the channel once the request is read. */
    @FunctionalInterface
    public interface RestChannelConsumer {
        void accept(RestChannel channel) throws Exception;
    }

    protected abstract RestChannelConsumer prepareRequest(RestRequest request, Client client) throws Exception;

    @Override
    public final void handleRequest(RestRequest request, RestChannel channel, Client client) {
        try {
            prepareRequest(request, client).accept(channel);
        } catch (Exception e) {
            channel.sendResponse(RestResponse.error(e));
        }
    }
}
