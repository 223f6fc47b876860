package wt.part;

public class WTPartDescribeLinkTypeInfo extends _WTPartDescribeLinkTypeInfo {

    static final long serialVersionUID = 1L;
}
