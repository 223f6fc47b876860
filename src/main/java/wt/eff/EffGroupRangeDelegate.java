package wt.eff;

import wt.util.WTPropertyVetoException;

public interface EffGroupRangeDelegate {

    public EffRange pairToRange(Class rangeClass, String string1, String string2) throws WTPropertyVetoException;

    public EffRange pairToRange(Class rangeClass, String string1, String string2, boolean validate) throws WTPropertyVetoException;

    public String[] rangeToPair(EffRange range);

    public boolean isLessThan(EffRange range1, EffRange range2);

    public boolean isAdjacentTo(EffRange range1, EffRange range2);
}
