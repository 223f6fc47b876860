package wt.method;

public class ServerLoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public final MethodServer method_server;

    public ServerLoadException(MethodServer method_server) {
        super(String.valueOf(method_server));
        this.method_server = method_server;
    }
}
