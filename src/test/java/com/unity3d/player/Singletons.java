package com.unity3d.player;

import java.lang.reflect.Field;

/** Forgets a singleton between tests, as a new app process would. */
public final class Singletons {
    private Singletons() {
    }

    public static void forget(Class<?> type, String... fields) throws ReflectiveOperationException {
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
