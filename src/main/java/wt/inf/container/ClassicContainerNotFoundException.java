package wt.inf.container;

public class ClassicContainerNotFoundException extends WTContainerException {

    static final long serialVersionUID = 1;

    private static final String RESOURCE = "wt.inf.container.containerResource";

    public ClassicContainerNotFoundException() {
        super(RESOURCE, "26", new Object[] { "" });
    }
}
