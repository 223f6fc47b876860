package wt.change2;

import wt.eff.EffRecordable;

public interface ChangeRecordIfc extends EffRecordable {

    Changeable2 getChangeableIfc();

    ChangeActivityIfc getChangeActivityIfc();
}
