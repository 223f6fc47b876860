package wt.change2;

import wt.eff.EffRecordable;

public interface ReportedAgainstIfc extends EffRecordable {
}
