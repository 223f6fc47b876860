package wt.method;

public class PingServer implements RemoteAccess {

    public static void ping() {
    }

    public static boolean streamingSupported() {
        return MethodArgs.BUFFER_RESULT;
    }
}
