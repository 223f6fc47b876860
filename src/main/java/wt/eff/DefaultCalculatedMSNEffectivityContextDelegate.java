package wt.eff;

import wt.change2.ChangeAction;
import wt.change2.ChangeHelper2;
import wt.change2.WTChangeDirective;
import wt.fc.QueryResult;
import wt.part.WTPartUsageLink;
import wt.util.WTException;

public class DefaultCalculatedMSNEffectivityContextDelegate implements CalculatedMSNEffectivityContextDelegate {

    public EffContext getContext(CalculatedEffRecordable recordable) throws WTException {
        if (recordable instanceof ChangeAction)
            return ((ChangeAction) recordable).getAddressedPartMaster();
        if (recordable instanceof WTPartUsageLink)
            return (EffContext) ((WTPartUsageLink) recordable).getUsedBy().getMaster();
        if (recordable instanceof WTChangeDirective) {
            QueryResult impacted = ChangeHelper2.service.getImpactedItems((WTChangeDirective) recordable);
            if (impacted.hasMoreElements())
                return (EffContext) impacted.nextElement();
        }
        return null;
    }
}
