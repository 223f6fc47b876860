package wt.wrmf.transport;

public interface Pipe {
}
