package wt.inf.container;

import java.util.Iterator;

public interface ContainerIterator extends Iterator {

    public WTContainerRef nextContainerRef();

    public WTContainer nextContainer();
}
