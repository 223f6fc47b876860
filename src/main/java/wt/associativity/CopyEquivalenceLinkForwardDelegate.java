package wt.associativity;

import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.vc.Iterated;

public interface CopyEquivalenceLinkForwardDelegate {

    public WTCollection copyEquivalenceLinkForward(Iterated previous, Iterated current, WTCollection links, boolean upstreamOnly,
            boolean downstreamOnly) throws WTException;
}
