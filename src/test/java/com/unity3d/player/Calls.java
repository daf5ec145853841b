package com.unity3d.player;

import com.renralin.bluetooth.ByteUtils;

import java.lang.reflect.Proxy;
import java.util.List;

/** Plays Unity's side of a callback interface: each call is recorded as "method arg arg". */
public final class Calls {
    private Calls() {
    }

    public static <T> T record(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                call.append(' ').append(arg instanceof byte[] ? ByteUtils.byteToString((byte[]) arg) : arg);
            }
            calls.add(call.toString());
            return null;
        }));
    }
}
