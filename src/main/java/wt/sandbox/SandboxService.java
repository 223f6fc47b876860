package wt.sandbox;

import wt.fc.Persistable;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.vc.Versioned;

@RemoteInterface
public interface SandboxService {

    public boolean isWorkingCopy(Persistable object) throws WTException;

    public Versioned getWorkingCopyOf(Versioned original) throws WTException;

    public Versioned getWorkingCopyOf(Versioned original, WTContainerRef sandbox) throws WTException;

    public Versioned getOriginalCopyOf(Versioned workingCopy) throws WTException;

    public SandboxBaseline getSandboxBaseline(WTContainerRef container) throws WTException;

    public void addToSandboxBaseline(wt.fc.collections.WTCollection objects, WTContainerRef container) throws WTException;

    public void addToSandboxBaseline(wt.fc.collections.WTCollection objects, WTContainerRef container, boolean checkAccess) throws WTException;

    public wt.fc.collections.WTSet getSubsetCheckedOutToSandbox(wt.fc.collections.WTCollection objects, WTContainerRef sandbox) throws WTException;

    public wt.fc.collections.WTSet getSubsetSupersededInSandbox(wt.fc.collections.WTCollection objects, WTContainerRef sandbox) throws WTException;

    public wt.fc.collections.WTSet getSandboxWorkingCopySubset(wt.fc.collections.WTCollection objects, boolean excludeTerminal) throws WTException;

    public java.util.Map checkout(wt.fc.collections.WTCollection objects, WTContainerRef sandbox, wt.folder.Folder folder, String note, boolean checkAccess) throws WTException, wt.util.WTPropertyVetoException;

    public java.util.Map checkin(wt.fc.collections.WTKeyedMap objectsToInitialCheckinData, String note, wt.fc.collections.WTCollection objectsToDeprecate, boolean checkAccess) throws WTException, wt.util.WTPropertyVetoException;

    public java.util.Set undoCheckout(wt.fc.collections.WTSet objects, boolean checkAccess) throws WTException, wt.util.WTPropertyVetoException;

    public void removeObjects(wt.fc.collections.WTSet objects, boolean checkAccess) throws WTException;
}
