/* Stand-in for the host: an HTTP request, with the path parameters its route named. */
package io.skylite.core.rest;

import java.util.Map;

public record RestRequest(String method, String path, Map<String, String> params, String content) {

    public String param(String name) {
        return params.get(name);
    }

    public boolean hasContent() {
        return content != null && !content.isBlank();
    }
}
