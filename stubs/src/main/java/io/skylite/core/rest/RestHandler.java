/* Stand-in for the host: a REST endpoint, served at its routes. */
package io.skylite.core.rest;

import io.skylite.core.client.Client;

import java.util.List;

public interface RestHandler {

    /** A method and a path; {name} in the path is a parameter. */
    record Route(String method, String path) {}

    List<Route> routes();

    void handleRequest(RestRequest request, RestChannel channel, Client client) throws Exception;
}
