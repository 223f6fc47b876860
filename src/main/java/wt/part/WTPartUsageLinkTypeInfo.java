package wt.part;

public class WTPartUsageLinkTypeInfo extends _WTPartUsageLinkTypeInfo {

    static final long serialVersionUID = 1L;
}
