package wt.eff;

import java.io.Serializable;

import wt.fc.ObjectMappable;
import wt.util.WTPropertyVetoException;

public interface EffRange extends ObjectMappable {

    public Serializable getStart();

    public void setStart(Serializable start) throws WTPropertyVetoException;

    public Serializable getEnd();

    public void setEnd(Serializable end) throws WTPropertyVetoException;
}
