package wt.folder;

import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public interface CabinetBased extends Persistable {

    public String getName();

    public default String getFolderPath() {
        try {
            return FolderHelper.getFolderPath(this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public default String getLocation() {
        try {
            return FolderHelper.getLocation(this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public default CabinetReference getCabinetReference() {
        try {
            return FolderHelper.getCabinetReference(this);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }
}
