package wt.inf.container;

public class ContainerPathException extends WTContainerException {

    static final long serialVersionUID = 1;

    public ContainerPathException(String resource, String key, Object[] args) {
        super(resource, key, args);
    }
}
