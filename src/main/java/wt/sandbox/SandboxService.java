package wt.sandbox;

import wt.fc.Persistable;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.vc.Versioned;

public interface SandboxService {

    public boolean isWorkingCopy(Persistable object) throws WTException;

    public Versioned getWorkingCopyOf(Versioned original) throws WTException;

    public Versioned getOriginalCopyOf(Versioned workingCopy) throws WTException;

    public SandboxBaseline getSandboxBaseline(WTContainerRef container) throws WTException;
}
