package wt.part;

public class WTPartTypeInfo extends _WTPartTypeInfo {

    static final long serialVersionUID = 1L;
}
