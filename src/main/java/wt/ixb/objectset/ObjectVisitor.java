package wt.ixb.objectset;

import wt.fc.Persistable;
import wt.util.WTException;

public interface ObjectVisitor {
   public boolean visit(Persistable object) throws WTException;
}
