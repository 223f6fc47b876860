package wt.org;

import java.io.Serializable;

public class DirectoryService implements Serializable {

    static final long serialVersionUID = 1;

    private final String name;
    private final String searchBase;
    private final String searchScope;

    public DirectoryService(String name, String searchBase, String searchScope) {
        this.name = name;
        this.searchBase = searchBase;
        this.searchScope = searchScope;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + searchBase + ", " + searchScope + ")";
    }
}
