package wt.vc;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.org.WTPrincipalReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface Iterated extends Persistable {

    public static final String MASTER_REFERENCE = "masterReference";
    public static final String ITERATION_INFO = "iterationInfo";

    public Mastered getMaster();

    public void setMaster(Mastered master) throws WTPropertyVetoException, WTException;

    public ObjectReference getMasterReference();

    public void setMasterReference(ObjectReference masterReference) throws WTPropertyVetoException;

    public IterationInfo getIterationInfo();

    public void setIterationInfo(IterationInfo iterationInfo) throws WTPropertyVetoException;

    public long getBranchIdentifier();

    public boolean isLatestIteration();

    public default ControlBranch getControlBranch() throws WTException {
        return VersionControlServerHelper.getControlBranch(this);
    }

    public default WTPrincipalReference getCreator() {
        IterationInfo info = getIterationInfo();
        return (info == null) ? null : info.getCreator();
    }

    public default WTPrincipalReference getModifier() {
        IterationInfo info = getIterationInfo();
        return (info == null) ? null : info.getModifier();
    }

    public default IterationIdentifier getIterationIdentifier() {
        IterationInfo info = getIterationInfo();
        return (info == null) ? null : info.getIdentifier();
    }
}
