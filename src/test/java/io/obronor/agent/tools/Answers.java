/*
 * Makes a tool's asynchronous answer blocking for tests. Either listener callback completes a
 * future, and the caller waits up to 30 seconds for it. The response is rendered with
 * String.valueOf, so a null response reads as "null".
 */
package io.obronor.agent.tools;

import io.skylite.common.action.ActionListener;
import io.skylite.ml.common.engine.tools.Tool;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Runs a tool and waits for what it answers; a failure is thrown. */
final class Answers {
    private Answers() {}

    static String of(Tool tool, Map<String, String> parameters) {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        tool.run(parameters, new ActionListener<Object>() {
            @Override
            public void onResponse(Object response) {
                answer.complete(response);
            }

            @Override
            public void onFailure(Exception e) {
                answer.completeExceptionally(e);
            }
        });
        try {
            return String.valueOf(answer.get(30, TimeUnit.SECONDS));
        } catch (Exception e) {
            // An ExecutionException is unwrapped to the tool's own exception; a timeout has no
            // cause and is wrapped as it is.
            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
        }
    }
}
