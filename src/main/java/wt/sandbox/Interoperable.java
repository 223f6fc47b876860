package wt.sandbox;

import wt.inf.container.WTContainerRef;
import wt.util.WTPropertyVetoException;

public interface Interoperable {

    public static final String INTEROP_INFO = "interopInfo";

    public InteropInfo getInteropInfo();

    public void setInteropInfo(InteropInfo interopInfo) throws WTPropertyVetoException;

    public WTContainerRef getContainerReference();
}
