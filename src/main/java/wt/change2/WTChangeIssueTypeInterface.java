package wt.change2;

public interface WTChangeIssueTypeInterface {

    public WTChangeIssueTypeInfo getTypeInfoWTChangeIssue();

    public void setTypeInfoWTChangeIssue(WTChangeIssueTypeInfo typeInfoWTChangeIssue);
}
