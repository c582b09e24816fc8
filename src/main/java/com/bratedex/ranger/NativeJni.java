/*
 * Loads the native ranger-jni library once, when the class is initialized, after trying c++_shared
 * and ignoring any failure there. A single shared instance then forwards a category string and
 * data string to the native Call through call.
 */
package com.bratedex.ranger;

/**
 * Puente a la libreria nativa ranger-jni.
 */
public final class NativeJni {

    private static volatile NativeJni instance;
    private static volatile boolean loaded = false;
    public static volatile String loadError;

    static {
        // Cargamos libc++_shared primero; si falta, se ignora.
        try { System.loadLibrary("c++_shared"); } catch (Throwable ignored) { }
        try {
            System.loadLibrary("ranger-jni");
            loaded = true;
        } catch (Throwable t) {
            // When loading fails, loaded stays false and this text records why.
            loadError = t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    private NativeJni() {}

    public static NativeJni get() {
        // Double-checked locking: instance is volatile, so a thread that sees it non-null also
        // sees a fully built object, and the lock is only taken while it is still null.
        if (instance == null) {
            synchronized (NativeJni.class) {
                if (instance == null) instance = new NativeJni();
            }
        }
        return instance;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Punto unificado de invocacion a la libreria nativa.
     */
    public String call(String catE, String data) {
        return Call(catE, data);
    }

    /**
     * Check isLoaded() before calling: without a successful load, this throws
     * UnsatisfiedLinkError.
     */
    private native String Call(String catE, String data);
}
