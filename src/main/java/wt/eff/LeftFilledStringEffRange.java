package wt.eff;

import wt.util.WTPropertyVetoException;

public class LeftFilledStringEffRange extends StringEffRange {

    static final long serialVersionUID = 1;

    public static LeftFilledStringEffRange newLeftFilledStringEffRange() {
        return new LeftFilledStringEffRange();
    }

    public static LeftFilledStringEffRange newLeftFilledStringEffRange(String start, String end) throws WTPropertyVetoException {
        LeftFilledStringEffRange range = new LeftFilledStringEffRange();
        range.setStart(start);
        range.setEnd(end);
        return range;
    }

    public String getConceptualClassname() {
        return LeftFilledStringEffRange.class.getName();
    }
}
