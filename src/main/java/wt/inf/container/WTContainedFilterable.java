package wt.inf.container;

public interface WTContainedFilterable extends WTContained {
}
