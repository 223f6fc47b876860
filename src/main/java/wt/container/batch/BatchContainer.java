package wt.container.batch;

public interface BatchContainer {
}
