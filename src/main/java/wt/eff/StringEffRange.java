package wt.eff;

public class StringEffRange extends _StringEffRange {

    static final long serialVersionUID = 1;

    public static StringEffRange newStringEffRange() {
        return new StringEffRange();
    }
}
