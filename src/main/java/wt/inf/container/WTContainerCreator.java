package wt.inf.container;

import wt.util.WTException;

public interface WTContainerCreator {

    public WTContainer create(WTContainerCreateRequest request) throws WTException;

    public WTContainer migrate(WTContainerCreateRequest request) throws WTException;
}
