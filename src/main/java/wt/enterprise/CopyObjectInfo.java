package wt.enterprise;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class CopyObjectInfo implements Serializable {

    static final long serialVersionUID = 1;

    private RevisionControlled original;
    private RevisionControlled copy;
    private CopyRules rules;

    public CopyObjectInfo(RevisionControlled original, RevisionControlled copy, CopyRules rules) {
        this.original = original;
        this.copy = copy;
        this.rules = rules;
    }

    public RevisionControlled getOriginal() {
        return original;
    }

    public RevisionControlled getCopy() {
        return copy;
    }

    public void setCopy(RevisionControlled copy) throws WTPropertyVetoException {
        this.copy = copy;
    }

    public CopyRules getRules() {
        return rules;
    }
}
