package wt.sandbox;

import wt.fc.ObjectReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.util.WTPropertyVetoException;

public interface Interoperable extends WTContained, wt.locks.Lockable {

    public static final String INTEROP_INFO = "interopInfo";

    public InteropInfo getInteropInfo();

    public void setInteropInfo(InteropInfo interopInfo) throws WTPropertyVetoException;

    public WTContainerRef getContainerReference();

    public ObjectReference getMasterReference();
}
