/*
 * Models one occurrence in an assembly structure as a chain of member links: each node holds a
 * reference to its link, that link's unique ND id, component id and transform, and a parent node
 * that leads toward the root. Sequence getters walk the parent chain and return values ordered
 * root-first. The static inflate helpers load the link objects, and then their child objects, in
 * one batch from a NavigationCache. getRoot finds the root object through the topmost link's role
 * A, using a lookup cache that lives in the current MethodContext. Serialization deflates the link
 * first, and the reader accepts two field layouts.
 */
package wt.epm.navigator.query;

import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.vecmath.Matrix4d;

import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.occurrence.EPMPathToOccurrenceIdEncoder;
import wt.epm.query.Query;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.Transform;
import wt.epm.util.EPMHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.method.MethodContext;
import wt.navigation.NavigationCache;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.vc.Iterated;

/**
 * Generated properties: parent, identifier, memberLink, uniqueNDId, componentId and transform.
 * subPathToOccurrence and pathID are read-only views of parent and identifier. The two listed
 * version ids are the ones handled by the readVersion methods below.
 */
@GenAsUnPersistable(
   properties={
      @GeneratedProperty(name="parent", type=wt.epm.navigator.query.PathOccurrence.class, accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE)),
      @GeneratedProperty(name="identifier", type=long.class, accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE)),
      @GeneratedProperty(name="memberLink", type=wt.fc.ObjectReference.class, accessors=@PropertyAccessors(setAccess=SetAccess.PRIVATE)),
      @GeneratedProperty(name="uniqueNDId", type=String.class, accessors=@PropertyAccessors(setAccess=SetAccess.PRIVATE)),
      @GeneratedProperty(name="componentId", type=long.class, accessors=@PropertyAccessors(setAccess=SetAccess.PRIVATE)),
      @GeneratedProperty(name="transform", type=wt.epm.structure.Transform.class, accessors=@PropertyAccessors(getAccess=GetAccess.PRIVATE))
   },
   derivedProperties={
      @DerivedProperty(name="subPathToOccurrence", derivedFrom="parent", getBody="return parent;", accessors=@PropertyAccessors(setAccess=SetAccess.PRIVATE)),
      @DerivedProperty(name="pathID", derivedFrom="identifier", getBody="return identifier;", accessors=@PropertyAccessors(setAccess=SetAccess.PRIVATE))
   },
   interfaces={
      EPMPathToOccurrence.class,
      Evolvable.class
   },
   serializable=Serialization.EVOLVABLE,
   versions={
      -576795034494711652L,
      3884595515806198310L
   }
)

public class PathOccurrence extends _PathOccurrence
{
    static final long serialVersionUID = 1L;

    private static final long DEFAULT_COMPONENT_ID = -1L;

    // A fresh Object used as the MethodContext key, so only this class can look up or replace the
    // cache stored under it.
    private static final Object CACHE_KEY = new Object();

    private static final int CACHE_STATISTICS_INTERVAL = 50;

    private static final EPMLogger logger = EPMLogger.getLogger(PathOccurrence.class);

    protected static PathOccurrence newPathOccurrence(PathOccurrence parent, EPMMemberLink link, long id)
            throws WTException
    {
        PathOccurrence pathOcc = new PathOccurrence();
        pathOcc.initialize(parent, link, id);
        return pathOcc;
    }

    // Copies the link's values instead of reading them lazily, so later calls work without the
    // link object loaded. A missing link identifier becomes -1, and a link without a transform
    // stores null, which getTransform turns into an identity matrix.
    protected void initialize(PathOccurrence parent2, EPMMemberLink link, long id)
            throws WTException
    {
        parent = parent2;
        identifier = id;
        memberLink = ObjectReference.newObjectReference(link);
        uniqueNDId = link.getUniqueNDId();
        componentId = (null == link.getIdentifier()) ? -1L : link.getIdentifier().longValue();
        transform = (link.hasTransform()) ? link.getTransform() : null;
    }

    // Pushes each ND id from this node up to the root, then pops them, so index 0 holds the root's
    // id and the last index holds this node's. A node with no parent gives a one-element array.
    public String[] getUniqueNDIdSequence()
    {
        Stack uniqueNDIdSequence = new Stack();
        PathOccurrence occ = this;
        while (occ != null) {
            uniqueNDIdSequence.push(occ.uniqueNDId);
            occ = occ.parent;
        }

        String[] retVal = new String[uniqueNDIdSequence.size()];
        for (int i = 0; i < retVal.length; i++) {
            retVal[i] = ((String)uniqueNDIdSequence.pop());
        }
        return retVal;
    }

    // Uses the same stack reversal as getUniqueNDIdSequence, so the array is root-first. For
    // example, a root with component id 5 and a child with 7 gives [5, 7] when called on the
    // child.
    public long[] getComponentIdSequence()
    {
        Stack componentIdSequence = new Stack();
        PathOccurrence occ = this;
        while (occ != null) {
            componentIdSequence.push(new Long(occ.componentId));
            occ = occ.parent;
        }

        long[] retVal = new long[componentIdSequence.size()];
        for (int i = 0; i < retVal.length; i++) {
            retVal[i] = ((Long)componentIdSequence.pop()).longValue();
        }
        return retVal;
    }

    public String getOccID()
    {
        return getUniqueNDId();
    }

    public String[] getOccIDSequence()
    {
        return getUniqueNDIdSequence();
    }

    // Encodes the whole root-first ND id sequence, not just this node's id, so two occurrences of
    // the same link under different parents get different path strings.
    public String getPathIDString()
    {
        return EPMPathToOccurrenceIdEncoder.toPathIDString(getUniqueNDIdSequence());
    }

    public Matrix4d getTransform()
    {
        return (null == this.transform) ? identityMatrix() : this.transform.toMatrix4d();
    }

    private static Matrix4d identityMatrix()
    {
        Matrix4d result = new Matrix4d();
        result.setIdentity();
        return result;
    }

    // The root object is the role A side of the topmost link in the chain, so the parent pointers
    // are followed to the node with no parent first.
    public WTReference getRoot()
            throws WTException
    {
        PathOccurrence occ = this;
        while (occ.parent != null) {
            occ = occ.parent;
        }

        return getRoleAObjectRef(occ.memberLink);
    }

    // Gives one cache per MethodContext and creates it on first use. Outside a method context it
    // returns null, and callers must then load the link object instead.
    private static Cache getCache()
    {
        MethodContext ctx = MethodContext.getContext();
        if (ctx != null) {
            Cache cache = (Cache)ctx.get(CACHE_KEY);
            if (null == cache) {
                cache = new Cache();
                ctx.put(CACHE_KEY, cache);
                logger.debug("Cache not found: Constructing new cache.");
            }
            return cache;
        }

        logger.debug("No Method Context Found: Unable to construct cache.");
        return null;
    }

    // Tries three sources in order: an already loaded link object, the context cache (which can
    // answer without loading the link), and finally getObject, which loads the link.
    private static WTReference getRoleAObjectRef(ObjectReference memberLink) throws WTException
    {
        if (memberLink.isObjectInflated()) {
            return ((ObjectToObjectLink)memberLink.getObject()).getRoleAObjectRef();
        }

        Cache cache = getCache();
        if (cache != null) {
            return cache.getRoleAObjectRef((ObjectIdentifier)memberLink.getKey());
        }

        return ((ObjectToObjectLink)memberLink.getObject()).getRoleAObjectRef();
    }

    public boolean isSubstitute()
    {
        return false;
    }

    public boolean isInflated()
    {
        return this.memberLink.isObjectInflated();
    }

    // Deflating first keeps the loaded link object out of the serialized stream, so only the
    // reference key is written. writeExternal may only throw IOException, so a WTException from
    // deflate is wrapped in a runtime exception.
    public void writeExternal(ObjectOutput output)
            throws IOException
    {
        try
        {
            this.memberLink.deflate();
        } catch (WTException op) {
            throw new WTRuntimeException(op);
        }
        super.writeExternal(output);
    }

    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append("PathOcc: ").append(getDescription()).append(' ').append(EPMLogHelper.toString(this.memberLink));
        return b.toString();
    }

    // Builds three parts: component ids joined by '-', then identifiers, then ND ids joined by
    // ','. Each part is root-first. For example, a child with id 2 under a root with id 1 lists
    // "ids: 1,2".
    protected String getDescription()
    {
        StringBuilder builder = new StringBuilder();
        long[] componentIdSequence = getComponentIdSequence();
        for (int i = 0; i < componentIdSequence.length; i++) {
            if (i > 0) {
                builder.append('-');
            }
            builder.append(componentIdSequence[i]);
        }

        List ids = new ArrayList();
        PathOccurrence occ = this;
        while (occ != null) {
            ids.add(new Long(occ.identifier));
            occ = occ.parent;
        }

        builder.append(" ids: ");
        // The ids list was filled leaf-first, so reading it backwards prints it root-first like
        // the other two parts.
        for (int i = ids.size() - 1; i >= 0; i--) {
            builder.append(ids.get(i));
            if (i > 0) {
                builder.append(',');
            }

        }

        String[] ndIds = getUniqueNDIdSequence();
        builder.append(" ND ids: ");
        for (int i = 0; i < ndIds.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(ndIds[i]);
        }

        return builder.toString();
    }

    // Gathers the keys of links that are not yet loaded, fetches them all in one call, and
    // attaches each result by id. Occurrences whose link the cache does not return stay unloaded.
    // When every link is already loaded, no fetch is made.
    public static void inflate(Collection<PathOccurrence> occurrences, NavigationCache cache) throws WTException
    {
        Set linkIds = new HashSet(occurrences.size());
        for (PathOccurrence occ : occurrences) {
            if (!occ.isInflated()) {
                linkIds.add((ObjectIdentifier)occ.getMemberLink().getKey());
            }
        }

        if (linkIds.isEmpty()) {
            return;
        }

        // indexById maps each returned object to its identifier, so each occurrence can find its
        // link by key whatever order the fetch returns them in.
        Map inflated = EPMHelper.indexById(cache.getCachedObjects(linkIds));
        for (PathOccurrence occ : occurrences) {
            if (!occ.isInflated()) {
                ObjectIdentifier id = (ObjectIdentifier)occ.getMemberLink().getKey();
                if (inflated.containsKey(id)) {
                    occ.getMemberLink().setObject((Persistable)inflated.get(id));
                }
            }
        }
    }

    // Loads the links first, so that reading each link's role B id usually needs no separate
    // fetch. The child ids go into a set, so children shared between occurrences are fetched once.
    public static Map<ObjectReference, Persistable> inflateChildNodes(Collection<PathOccurrence> occurrences, NavigationCache cache)
            throws WTException
    {
        inflate(occurrences, cache);
        Set childIds = new HashSet(occurrences.size());
        for (PathOccurrence occ : occurrences) {
            EPMMemberLink link = (EPMMemberLink)occ.getMemberLink().getObject();
            childIds.add((ObjectIdentifier)link.getRoleBObjectRef().getKey());
        }

        Collection children = cache.getCachedObjects(childIds);
        Map retVal = new HashMap();
        for (Object o : children) {
            // Versioned children are keyed by their master reference, so several iterations of one
            // master leave a single entry, the last one seen. Other children are keyed by a
            // reference to the object itself.
            if ((o instanceof Iterated))
                retVal.put(((Iterated)o).getMasterReference(), (Persistable)o);
            else {
                retVal.put(ObjectReference.newObjectReference((Persistable)o), (Persistable)o);
            }
        }

        return retVal;
    }

    // Uses only the link, which matches equals: equal occurrences always have equal links, even
    // when their parent chains are not compared here.
    public int hashCode()
    {
        return this.memberLink.hashCode();
    }

    public boolean equals(Object arg)
    {
        if (arg == this) {
            return true;
        }
        if (arg == null) {
            return false;
        }
        if (arg.getClass() != getClass()) {
            return false;
        }
        PathOccurrence other = (PathOccurrence)arg;
        // Two occurrences are equal when their member links are equal and their parent chains are
        // equal, compared recursively up to the root. When this parent is null, the other parent
        // must be null too.
        if (this.memberLink.equals(other.getMemberLink())) {
            if (this.parent == null)
                return other.getSubPathToOccurrence() == null;
            if (this.parent.equals(other.getSubPathToOccurrence())) {
                return true;
            }
        }
        return false;
    }

    // Reads the fields in the order this serial version wrote them: identifier, memberLink,
    // componentId, parent, transform, uniqueNDId. Reading them in any other order would put values
    // into the wrong fields.
    boolean readVersion_576795034494711652L(ObjectInput input, long serialVersionId, boolean fieldsOnly)
            throws IOException, ClassNotFoundException
    {
        this.identifier = input.readLong();
        this.memberLink = ((ObjectReference)input.readObject());
        this.componentId = input.readLong();
        this.parent = ((PathOccurrence)input.readObject());
        this.transform = ((Transform)input.readObject());
        this.uniqueNDId = ((String)input.readObject());
        return true;
    }

    // This layout differs only in the order of the first three fields, with componentId first and
    // then identifier and memberLink. The object fields follow in the same order as the other
    // version.
    boolean readVersion3884595515806198310L(ObjectInput input, long serialVersionId, boolean fieldsOnly)
            throws IOException, ClassNotFoundException
    {
        this.componentId = input.readLong();
        this.identifier = input.readLong();
        this.memberLink = ((ObjectReference)input.readObject());
        this.parent = ((PathOccurrence)input.readObject());
        this.transform = ((Transform)input.readObject());
        this.uniqueNDId = ((String)input.readObject());
        return true;
    }

    // Per-method-context cache of member link ids to their role A references.
    private static class Cache
    {
        /**
         * Maps a link identifier to the role A reference of that link. One miss can fill entries
         * for many sibling links, so keys are added in bulk.
         */
        private Map<ObjectIdentifier, ObjectReference> linkToRoleA = new HashMap();
        private int hits = 0;
        private int misses = 0;

        /**
         * On a miss, the link's own role A is queried, and then every link of the same class with
         * that role A is cached. Later siblings under the same parent are then hits.
         */
        public ObjectReference getRoleAObjectRef(ObjectIdentifier arg) throws WTException
        {
            ObjectReference retVal = (ObjectReference)this.linkToRoleA.get(arg);
            if (retVal != null)
                ++this.hits;
            else {
                retVal = queryRoleAObjectRef(arg);
                cacheLinkIDs(retVal, arg.getClassname());
                ++this.misses;
            }
            // Logs hit and miss counts on every 50th lookup, counting hits and misses together.
            if (0 == (this.hits + this.misses) % 50) {
                PathOccurrence.logger.debug("Cache statistics: %1d hits  %2d misses", Integer.valueOf(this.hits), Integer.valueOf(this.misses));
            }

            return retVal;
        }

        /**
         * Reads only the role A class name and id columns from the link's table, with
         * authorization off, so the link object is never loaded. It expects the query to return at
         * least one row.
         */
        private ObjectReference queryRoleAObjectRef(ObjectIdentifier linkId) throws WTException
        {
            StringBuilder q = new StringBuilder();
            q.append("SELECT link.aclass, link.aid FROM ").append(linkId.getClassname()).append(" link ").append("WHERE link.id = :link_id ");
            Query query = new Query(q.toString());
            query.setParam("link_id", Long.valueOf(linkId.getId()));
            query.setUseAuthorization(false);
            Object[] result = (Object[])query.executeList().get(0);
            return constructObjectReference((String)result[0], (Number)result[1]);
        }

        private ObjectReference constructObjectReference(String classname, Number id) throws WTException
        {
            ObjectIdentifier objId = constructObjectIdentifier(classname, id);
            return objId != null ? ObjectReference.newObjectReference(objId) : null;
        }

        /**
         * A null or zero id gives null, not an identifier. A class name that cannot be loaded is
         * wrapped in a WTException.
         */
        private ObjectIdentifier constructObjectIdentifier(String classname, Number id)
                throws WTException
        {
            if ((null != id) && (0L != id.longValue())) {
                try {
                    return ObjectIdentifier.newObjectIdentifier(Class.forName(classname), id.longValue());
                } catch (ClassNotFoundException ex) {
                    throw new WTException(ex);
                }
            }
            return null;
        }

        /**
         * Finds all links in the same table that share the given role A id and maps each of them
         * to the same reference. Entries already present are overwritten with that reference. The
         * elapsed time is logged only when debug logging is on.
         */
        private void cacheLinkIDs(ObjectReference roleARef, String classname) throws WTException
        {
            long begin = System.currentTimeMillis();
            StringBuilder q = new StringBuilder();
            q.append("SELECT link.id link_id FROM ").append(classname).append(" link ").append("WHERE link.aid = :roleA_id ");
            Query query = new Query(q.toString());
            query.setParam("roleA_id", Long.valueOf(((ObjectIdentifier)roleARef.getKey()).getId()));
            query.setUseAuthorization(false);
            List result = query.executeList("link_id");
            for (Number linkId : (List<Number>)result) {
                this.linkToRoleA.put(constructObjectIdentifier(classname, linkId), roleARef);
            }
            if (PathOccurrence.logger.isDebugEnabled())
                PathOccurrence.logger.debug("Cached %1d %2s object identifers for %3s in %4d ms.", Integer.valueOf(result.size()), WTStringUtilities.tail(classname, '.'), EPMLogHelper.toString(roleARef), Long.valueOf(System.currentTimeMillis() - begin));
        }
    }
}
