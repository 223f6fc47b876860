package wt.epm.download;

import wt.fc.Persistable;
import wt.util.WTException;

public interface EPMNDPersistable {

    public Persistable getPersistable() throws WTException;
}
