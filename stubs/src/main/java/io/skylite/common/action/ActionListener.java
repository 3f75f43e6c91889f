/* Stand-in for the host: the host's asynchronous callback. */
package io.skylite.common.action;

import java.util.function.Consumer;

public interface ActionListener<Response> {

    void onResponse(Response response);

    void onFailure(Exception e);

    /** A consumer of a response that may throw. */
    @FunctionalInterface
    interface CheckedConsumer<T> {
        void accept(T t) throws Exception;
    }

    /** What the response consumer throws goes to the failure consumer. */
    static <Response> ActionListener<Response> wrap(CheckedConsumer<? super Response> onResponse, Consumer<Exception> onFailure) {
        return new ActionListener<>() {
            @Override
            public void onResponse(Response response) {
                try {
                    onResponse.accept(response);
                } catch (Exception e) {
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                onFailure.accept(e);
            }
        };
    }
}
