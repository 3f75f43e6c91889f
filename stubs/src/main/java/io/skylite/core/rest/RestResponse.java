/* Stand-in for the host: an HTTP answer: a status and a JSON body (none when empty). */
package io.skylite.core.rest;

import io.skylite.core.StatusException;
import io.skylite.core.common.Strings;

import java.util.Map;

public record RestResponse(int status, String content) {

    /** A failure with its status: a StatusException's own, 400 for a bad argument, 500 otherwise. */
    public static RestResponse error(Exception e) {
        int status = e instanceof StatusException s ? s.status() : e instanceof IllegalArgumentException ? 400 : 500;
        return new RestResponse(status, Strings.toJson(Map.of("error", Map.of("reason", String.valueOf(e.getMessage())), "status", status)));
    }
}
