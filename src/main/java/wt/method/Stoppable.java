package wt.method;

public interface Stoppable {

    void stop();
}
