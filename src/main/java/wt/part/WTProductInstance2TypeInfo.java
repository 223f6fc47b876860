package wt.part;

public class WTProductInstance2TypeInfo extends _WTProductInstance2TypeInfo {

    static final long serialVersionUID = 1L;
}
