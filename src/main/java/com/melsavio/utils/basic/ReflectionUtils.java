/*
 * Calls a static method by class name and method name through reflection.
 */
package com.melsavio.utils.basic;

public class ReflectionUtils {

    /**
     * Calls the public static method whose parameter types are the classes of the given arguments.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args)
            throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getClass();
        }
        // A null receiver works only for static methods; lookup and invocation failures reach the
        // caller.
        return Class.forName(className).getMethod(methodName, types).invoke(null, args);
    }
}
