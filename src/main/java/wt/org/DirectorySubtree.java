package wt.org;

import java.io.Serializable;

public class DirectorySubtree implements Serializable {

    static final long serialVersionUID = 1;

    private final DirectoryContextProvider contextProvider;

    public DirectorySubtree(DirectoryContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    public DirectoryContextProvider getContextProvider() {
        return contextProvider;
    }
}
