package wt.associativity;

import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public class DefaultCopyEquivalenceLinkForwardDelegate implements CopyEquivalenceLinkForwardDelegate {

    public WTCollection copyEquivalenceLinkForward(Iterated previous, Iterated current, WTCollection links, boolean upstreamOnly,
            boolean downstreamOnly) throws WTException {
        WTCollection copies = new WTArrayList();
        try {
            if (!downstreamOnly) {
                QueryResult asUpstream = PersistenceHelper.manager.navigate(previous, EquivalenceLink.DOWNSTREAM_ROLE, EquivalenceLink.class, false);
                while (asUpstream.hasMoreElements()) {
                    EquivalenceLink link = (EquivalenceLink) asUpstream.nextElement();
                    if (links == null || links.contains(link)) {
                        copies.add(copy(link, current, (Iterated) link.getDownstream()));
                    }
                }
            }
            if (!upstreamOnly) {
                QueryResult asDownstream = PersistenceHelper.manager.navigate(previous, EquivalenceLink.UPSTREAM_ROLE, EquivalenceLink.class, false);
                while (asDownstream.hasMoreElements()) {
                    EquivalenceLink link = (EquivalenceLink) asDownstream.nextElement();
                    if (links == null || links.contains(link)) {
                        copies.add(copy(link, (Iterated) link.getUpstream(), current));
                    }
                }
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return copies;
    }

    private EquivalenceLink copy(EquivalenceLink link, Iterated upstream, Iterated downstream) throws WTException, WTPropertyVetoException {
        EquivalenceLink copy = EquivalenceLink.newEquivalenceLink(upstream, downstream);
        copy.setUpstreamContextRef(link.getUpstreamContextRef());
        copy.setDownstreamContextRef(link.getDownstreamContextRef());
        copy.setIsConsumable(link.getIsConsumable());
        return (EquivalenceLink) PersistenceHelper.manager.store(copy);
    }
}
