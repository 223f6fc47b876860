package wt.delta;

import java.io.Serializable;

import wt.util.WTException;

public interface DeltaManager extends Serializable {

    public ShadowManager getShadowManager();

    public DeltaListManager getDeltaListManager();

    public boolean contextExists(String name) throws WTException;

    public void deleteRegistration() throws WTException;
}
