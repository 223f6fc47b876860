package wt.inf.sharing;

import wt.fc.BinaryLink;
import wt.fc.QueryKey;
import wt.util.WTException;
import wt.vc.Iterated;

public interface StructureSharingDelegate {

    void processCheckIn(Iterated object) throws WTException;

    void processDeleteLink(Class linkClass, QueryKey aId, QueryKey bId) throws WTException;

    void processCreateLink(BinaryLink link) throws WTException;
}
