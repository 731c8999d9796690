// Stands in for the device's OpenGL ES 1.x: a GL10 for the run and the tests to hand to the renderers
// (nothing drives a GLSurfaceView under Robolectric). Every call answers with a default and draws
// nothing; glGenTextures hands out fresh names.
package com.pelvalia.stubs.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Answers the GL10 calls of a proxy.
 */
public final class StubGL10 implements InvocationHandler {

    private int nextName = 1;

    private StubGL10() {
    }

    /**
     * A new GL10 whose calls do nothing.
     */
    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                new StubGL10());
    }

    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.equals("glGenTextures")) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                names[(Integer) args[2] + i] = nextName++;
            }
            return null;
        }
        if (name.equals("equals")) {
            return proxy == args[0];
        }
        if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        if (name.equals("toString")) {
            return "StubGL10";
        }
        // Every name answers an empty string in this stub, where a real GL10 gives the driver's
        // vendor, renderer, version or extensions string.
        if (name.equals("glGetString")) {
            return "";
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == float.class) {
            return 0.0f;
        }
        return null;
    }
}
