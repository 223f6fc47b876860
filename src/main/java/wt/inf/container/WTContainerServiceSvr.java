package wt.inf.container;

public interface WTContainerServiceSvr {
}
