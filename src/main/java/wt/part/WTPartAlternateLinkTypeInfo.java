package wt.part;

public class WTPartAlternateLinkTypeInfo extends _WTPartAlternateLinkTypeInfo {

    static final long serialVersionUID = 1L;
}
