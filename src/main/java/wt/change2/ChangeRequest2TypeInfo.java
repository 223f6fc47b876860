package wt.change2;

public class ChangeRequest2TypeInfo extends _ChangeRequest2TypeInfo {

    static final long serialVersionUID = 1L;
}
