package com.infoengine.jmx.ipc;

import wt.util.CallRegistrar;

public final class IeCallRegistrar {

    public static final CallRegistrar jndiRegistrar = new CallRegistrar();

    private IeCallRegistrar() {
    }

    public static long getJNDICallsForThread() {
        return jndiRegistrar.getCallsForThread();
    }

    public static long getJNDICallsForThread(Thread thread) {
        return jndiRegistrar.getCallsForThread(thread);
    }

    public static long getElapsedJNDINanosForThread() {
        return jndiRegistrar.getElapsedNanosForThread();
    }

    public static long getElapsedJNDINanosForThread(Thread thread) {
        return jndiRegistrar.getElapsedNanosForThread(thread);
    }
}
