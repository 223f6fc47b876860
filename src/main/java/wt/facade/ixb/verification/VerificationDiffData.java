package wt.facade.ixb.verification;

public class VerificationDiffData {
    private final String attributeName;
    private final Object diffs;

    public VerificationDiffData(String attributeName, Object diffs) {
        this.attributeName = attributeName;
        this.diffs = diffs;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Object getDiffs() {
        return diffs;
    }
}
