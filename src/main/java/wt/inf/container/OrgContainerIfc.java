package wt.inf.container;

public interface OrgContainerIfc {
}
