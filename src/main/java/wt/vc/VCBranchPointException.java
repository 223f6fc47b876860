package wt.vc;

import wt.fc.collections.WTSet;

public class VCBranchPointException extends VersionControlException {

    static final long serialVersionUID = 1;

    private final WTSet branchPointItersSet;

    public VCBranchPointException(String message, WTSet branchPointItersSet) {
        super(message);
        this.branchPointItersSet = branchPointItersSet;
    }

    public WTSet getBranchPointItersSet() {
        return branchPointItersSet;
    }
}
