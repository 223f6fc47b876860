package wt.method;

public final class MethodServerWaiter {

    private MethodServerWaiter() {
    }

    public static void waitUntilReady() {
        MethodServerImpl.waitUntilReady();
    }
}
