/* Stand-in for the host: the listener helper, the same wrap as ActionListener's. */
package io.skylite.core.action;

import io.skylite.common.action.ActionListener;

import java.util.function.Consumer;

public final class ActionListenerHelper {
    private ActionListenerHelper() {}

    public static <T> ActionListener<T> wrap(ActionListener.CheckedConsumer<? super T> onResponse, Consumer<Exception> onFailure) {
        return ActionListener.wrap(onResponse, onFailure);
    }
}
