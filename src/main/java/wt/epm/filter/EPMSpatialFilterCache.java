package wt.epm.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Matrix4d;

import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.occurrence.EPMPathToOccurrence;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * What the spatial filter keeps across the levels of a navigation: the placement of each occurrence reached, the
 * bounds of the iterations met and which of them have no representation, the proximity object's bounds with and
 * without the clearance, and the context whose preference enables spatial filtering. Stored, it keeps the
 * placements, the context and the proximity criteria; bounds are found again.
 */
public class EPMSpatialFilterCache implements EPMRuleCache
{
    private static final long serialVersionUID = 1L;

    private Map<EPMPathToOccurrence, Matrix4d> placements = new HashMap<EPMPathToOccurrence, Matrix4d>();
    private Map<ObjectIdentifier, BoundsWithOctree> bounds = new HashMap<ObjectIdentifier, BoundsWithOctree>();
    private WTHashSet repInfoKnown = new WTHashSet();
    private WTContainerRef context;
    private String[] uniqueNdIdSeq;
    private double clearance;
    private boolean initialized;
    private BoundsWithOctree origenalProximityBounds;
    private BoundsWithOctree expandedProximityBounds;
    private long cumulativeTimeInFilter;

    public EPMSpatialFilterCache()
    {
    }

    /**
     * @return the placement of the occurrence; the identity for the root (no occurrence)
     */
    public Matrix4d get(EPMPathToOccurrence path)
    {
        if (path == null) {
            Matrix4d identity = new Matrix4d();
            identity.setIdentity();
            return identity;
        }
        return placements.get(path);
    }

    public void put(EPMPathToOccurrence path, Matrix4d placement)
    {
        placements.put(path, placement);
    }

    /**
     * @return those of the iterations whose representation was not looked for yet
     */
    public WTCollection getIterationsWithNoRepInfo(WTCollection iterations)
    {
        WTHashSet unknown = new WTHashSet(iterations);
        unknown.removeAll(repInfoKnown);
        return unknown;
    }

    /**
     * Records that the representations of the iterations were looked for, whether or not one was found.
     */
    public void setNoRepInfo(Collection withRepresentation, WTCollection iterations)
    {
        repInfoKnown.addAll(iterations);
    }

    public void addItr2Rep(Iterated iterated, BoundsWithOctree iteratedBounds)
    {
        bounds.put(PersistenceHelper.getObjectIdentifier(iterated), iteratedBounds);
    }

    /**
     * @return the bounds found for the iteration's representation; null when none were
     */
    public BoundsWithOctree getRepresentation(Iterated iterated)
    {
        BoundsWithOctree found = bounds.get(PersistenceHelper.getObjectIdentifier(iterated));
        return found == null ? null : new BoundsWithOctree(found.getBounds(), found.getOctree(), found.getTransform());
    }

    public WTContainerRef getContext()
    {
        return context;
    }

    public void setContext(WTContainerRef context)
    {
        this.context = context;
    }

    public String[] getUniqueNdIdSeq()
    {
        return uniqueNdIdSeq;
    }

    public void setUniqueNdIdSeq(String[] uniqueNdIdSeq)
    {
        this.uniqueNdIdSeq = uniqueNdIdSeq;
    }

    public double getClearance()
    {
        return clearance;
    }

    public void setClearance(double clearance)
    {
        this.clearance = clearance;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    public BoundsWithOctree getOrigenalProximityBounds()
    {
        return origenalProximityBounds;
    }

    public void setOrigenalProximityBounds(BoundingBox box, BoundingBox[] octree, Matrix4d transform)
    {
        origenalProximityBounds = new BoundsWithOctree(box, octree, transform);
    }

    public BoundsWithOctree getExpandedProximityBounds()
    {
        return expandedProximityBounds;
    }

    public void setExpandedProximityBounds(BoundingBox box, BoundingBox[] octree, Matrix4d transform)
    {
        expandedProximityBounds = new BoundsWithOctree(box, octree, transform);
    }

    public void addCumulativeTimeInFilter(long time)
    {
        cumulativeTimeInFilter += time;
    }

    public long getCumulativeTimeInFilter()
    {
        return cumulativeTimeInFilter;
    }

    /**
     * Drops the placements and the proximity object's bounds found under the changed rule.
     */
    public void resetCacheForRemark(Long ruleObid, EPMDefinitionRule defRule) throws WTException
    {
        placements.clear();
        initialized = false;
        origenalProximityBounds = null;
        expandedProximityBounds = null;
        cumulativeTimeInFilter = 0L;
    }

    public void writeExternal(ObjectOutput output) throws IOException
    {
        output.writeObject(placements);
        output.writeObject(context);
        output.writeObject(uniqueNdIdSeq);
        output.writeDouble(clearance);
    }

    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        placements = (Map<EPMPathToOccurrence, Matrix4d>) input.readObject();
        context = (WTContainerRef) input.readObject();
        uniqueNdIdSeq = (String[]) input.readObject();
        clearance = input.readDouble();
    }
}
