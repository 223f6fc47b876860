package wt.folder;

import wt.inf.container.WTContained;

public interface Folder extends WTContained {

    public static final String NAME = "name";

    public String getName();

    public String getFolderPath();

}
