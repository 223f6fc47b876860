package wt.ixb.objectset;

import wt.fc.Persistable;
import wt.util.WTException;

public interface ObjectSetFilter extends ObjectSetHandler {
   public boolean isFiltered(Persistable object) throws WTException;
}
