package wt.supersede;

public class SupersedeGroupTypeInfo extends _SupersedeGroupTypeInfo {

    static final long serialVersionUID = 1L;
}
