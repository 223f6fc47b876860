package wt.folder;

import wt.fc.Persistable;

public interface CabinetBased extends Persistable {

    public String getName();

    public String getFolderPath();

    public String getLocation();

    public CabinetReference getCabinetReference();
}
