package wt.inf.container;

public class ClassicContainerNotFoundException extends WTContainerException {

    static final long serialVersionUID = 1;

    private static final String RESOURCE = "wt.inf.container.containerResource";

    public ClassicContainerNotFoundException() {
        super(RESOURCE, containerResource.CLASSIC_CONTAINER_NOT_FOUND, new Object[] { "" });
    }
}
