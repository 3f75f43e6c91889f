/* Stand-in for the host: where a REST handler sends its answer. */
package io.skylite.core.rest;

public interface RestChannel {
    void sendResponse(RestResponse response);
}
