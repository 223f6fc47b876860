package wt.jmx.core.mbeans;

public interface ContextListener<T> {

    void started(T context);

    void completed(T context);
}
