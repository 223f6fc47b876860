package wt.folder;

import wt.inf.container.WTContained;

public interface Folder extends CabinetBased, WTContained {

    public static final String NAME = "name";

    public String getName();

    public String getFolderPath();

    public String getContainerDisplayName();

}
