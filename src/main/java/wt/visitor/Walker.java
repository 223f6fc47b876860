package wt.visitor;

public interface Walker {
}
