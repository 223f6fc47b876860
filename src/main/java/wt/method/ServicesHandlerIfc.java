package wt.method;

public interface ServicesHandlerIfc {

    void start() throws Exception;

    void stop() throws Exception;
}
