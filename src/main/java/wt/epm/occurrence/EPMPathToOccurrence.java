package wt.epm.occurrence;

import wt.fc.WTReference;
import wt.occurrence.PathToOccurrence;
import wt.util.WTException;

public interface EPMPathToOccurrence extends PathToOccurrence {

    public WTReference getRoot() throws WTException;

    public String getUniqueNDId();

    public String[] getUniqueNDIdSequence();

    public long getComponentId();

    public long[] getComponentIdSequence();

    public boolean isSubstitute();

    public String getPathIDString();
}
