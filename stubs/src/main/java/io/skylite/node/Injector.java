/*
 * Stand-in for the host: builds classes through their @Inject constructor, each argument a
 * component of its type or, failing that, another class built the same way (built once).
 */
package io.skylite.node;

import io.skylite.core.common.inject.Inject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class Injector {
    private final List<Object> components;

    public Injector(List<Object> components) {
        this.components = new ArrayList<>(components);
    }

    public synchronized <T> T get(Class<T> type) {
        for (Object component : components) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        for (Constructor<?> constructor : type.getConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class)) {
                Object[] arguments = new Object[constructor.getParameterCount()];
                for (int i = 0; i < arguments.length; i++) {
                    arguments[i] = get(constructor.getParameterTypes()[i]);
                }
                try {
                    T built = type.cast(constructor.newInstance(arguments));
                    components.add(built);
                    return built;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot build [" + type.getName() + "]", e);
                }
            }
        }
        throw new IllegalStateException("no component of type [" + type.getName() + "] and no @Inject constructor to build one");
    }
}
