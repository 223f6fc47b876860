package wt.eff.form;

import wt.eff.EffContext;
import wt.eff.EffRange;
import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface EffForm {

    EffRange getRange();

    void setRange(EffRange range) throws WTPropertyVetoException;

    EffContext getEffContext();

    ObjectReference getEffContextReference();

    void setEffContext(EffContext effContext) throws WTPropertyVetoException, WTException;

    void setEffContextReference(ObjectReference effContextReference) throws WTPropertyVetoException;
}
