package wt.rmi;

import wt.util.CallRegistrar;

public final class RMICallRegistrar {

    public static final CallRegistrar registrar = new CallRegistrar();

    private RMICallRegistrar() {
    }
}
