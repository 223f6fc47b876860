package wt.epm.util;

import wt.conflict.ConflictException;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.util.WTMessage;

public interface EPMOverridableAction {

    public void addElement(Persistable persistable, WTMessage message);

    public void validateAction(WTCollection elements) throws ConflictException, WTException;

    public void overrideAction(WTCollection elements) throws WTException;
}
