package wt.org;

public class UserPrefixAndSuffix extends _UserPrefixAndSuffix {

    static final long serialVersionUID = 1;

    public static final UserPrefixAndSuffix PREFIX = toUserPrefixAndSuffix("PREFIX");
    public static final UserPrefixAndSuffix SUFFIX = toUserPrefixAndSuffix("SUFFIX");
}
