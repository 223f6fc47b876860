package wt.facade.ixb.verification;

import java.util.List;
import java.util.Map;

import wt.util.WTException;

public interface VerificationDataCollectorIfc {
    public void accumulateVerificationData(Map<String, List<VerificationData>> dataMap) throws WTException;
}
