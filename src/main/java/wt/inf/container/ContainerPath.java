package wt.inf.container;

import java.io.Serializable;

import wt.util.WTException;

public class ContainerPath implements Serializable {

    static final long serialVersionUID = 1;

    private final String path;

    public ContainerPath(WTContainerRef containerRef) throws WTException {
        this.path = ContainerPathHelper.getPath(containerRef);
    }

    public String getExternalForm() {
        return path;
    }

    public String toString() {
        return path;
    }
}
