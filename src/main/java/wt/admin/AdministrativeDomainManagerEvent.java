package wt.admin;

import java.io.Serializable;
import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * The event of the administrative domain manager or an administrable object.
 * This event identifies the event (operation), the domain references
 * and the target object or objects.
 * <BR><P>
 * The event's target may be a single object or a list of objects; the
 * domain references hold either a single reference for all targets or
 * one reference per target.
 */
public class AdministrativeDomainManagerEvent extends KeyedEvent implements Serializable {
    /**
     * Keys used below: "19" takes one argument, the parameter name. "18" takes two, the parameter
     * name and the rejected value.
     */
    private static final String RESOURCE =
        "wt.admin.adminResource";

    /**
     * Identifies the name of the administrative domain manager event class.
     */
    private static final String CLASSNAME =
        AdministrativeDomainManagerEvent.class.getName();


    /**
     * Designator for a pre-change domain event.
     */
    public static final String PRE_CHANGE_DOMAIN = "PRE_CHANGE_DOMAIN";

    /**
     * Designator for a post-change domain event.
     */
    public static final String POST_CHANGE_DOMAIN = "POST_CHANGE_DOMAIN";


    /**
     * Whether or not this change is committed (makes sense for post-change events only).
     */
    private boolean commitChange;

    /**
     * The domain references of the targets of this event.
     */
    private WTList domainRefs = null;

    /**
     * The size of the domain references array.
     */
    private int domainRefsSize;

    /**
     * Number of objects affected by this event.
     */
    private int eventTargetsSize;

    public WTList getDomainRefs() {
        return domainRefs;
    }

    /**
     * Replaces the list without checking its size against the targets. It also leaves
     * domainRefsSize unchanged, so getDomainRefsSize can then differ from getDomainRefs().size().
     */
    public void setDomainRefs(WTList domainRefs)
                       throws wt.util.WTPropertyVetoException {
        this.domainRefs = domainRefs;
    }


    /**
     * Constructs an administrative domain manager event wherein the domain and
     * target are specified.
     *
     * @param id the event identifier (see static fields of this interface)
     * @param tgt the target of this event
     * @param domain_ref the reference to the domain to which this target is assigned,
     *   should not be null.
     * @param commit true if the change was committed, false if it was rolled back.
     */
    public AdministrativeDomainManagerEvent(String id, Object tgt, AdminDomainRef domain_ref, boolean commit) throws WTException {
        // Java requires the super call first, so KeyedEvent receives tgt before it is checked for
        // null here.
        super(id , tgt);

        if (tgt == null) {
            throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER, new Object[] { "tgt" });
        }

        if (domain_ref == null) {
            throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER, new Object[] { "domain_ref" });
        } else {
            // A single reference is still stored as a one-element list, so getDomainRef and
            // toSingleObjectEvents handle every constructor's result the same way.
            WTArrayList domainReferences = new WTArrayList(1);

            domainReferences.add(domain_ref);
            domainRefs = domainReferences;
            domainRefsSize = 1;
            eventTargetsSize = 1;
        }

        commitChange = commit;
    }


    /**
     * Constructs an administrative domain manager event wherein the domain and
     * target are specified.
     *
     * @param mgr the administrative manager from which the event originated
     * @param id the event identifier (see static fields of this interface)
     * @param tgt the target of this event
     * @param domain_ref the reference to the domain to which this target is assigned,
     *   should not be null.
     * @param commit true if the change was committed, false if it was rolled back.
     */
    public AdministrativeDomainManagerEvent(AdministrativeDomainManager mgr,
        String id, Object tgt, AdminDomainRef domain_ref, boolean commit) throws WTException {
        super(id , tgt);

        if (tgt == null) {
            throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER, new Object[] { "tgt" });
        }

        if (domain_ref == null) {
            throw new WTInvalidParameterException(null, RESOURCE, adminResource.NULL_PARAMETER, new Object[] { "domain_ref" });
        } else {
            WTArrayList domainReferences = new WTArrayList(1);

            domainReferences.add(domain_ref);
            domainRefs = domainReferences;
            domainRefsSize = 1;
            eventTargetsSize = 1;
        }

        commitChange = commit;
    }



    /**
     * One domain reference is shared by all targets, so domainRefsSize is 1 while eventTargetsSize
     * is targets.size(). An empty target list throws key "18".
     */
    public AdministrativeDomainManagerEvent(String id, WTList targets, AdminDomainRef domain_ref, boolean commit)  throws wt.util.WTException {
        super(id, targets);
        if (targets == null) {
            throw new wt.util.WTInvalidParameterException(null,
                    RESOURCE,
                    adminResource.NULL_PARAMETER,
                    new Object[] {"targets"});
        } else if (targets.size() == 0) {
            throw new wt.util.WTInvalidParameterException(null, RESOURCE,
                adminResource.INVALID_PARAMETER, new Object[] {
                                "targets.size()", "0" });
        }

        if (domain_ref == null) {
            throw new wt.util.WTInvalidParameterException(null, RESOURCE,
                adminResource.NULL_PARAMETER,
                new Object[] { "domain_ref" });
        } else {
            WTArrayList domainReferences = new WTArrayList(1);
            domainReferences.add(domain_ref);
            domainRefs = domainReferences;
            domainRefsSize = 1;
            eventTargetsSize = targets.size();
        }

        commitChange = commit;
    }

    /**
     * domain_refs must hold either one reference for all targets, or exactly one per target in
     * target order. For example, 3 targets accept 1 or 3 references, while 2 references throw key
     * "18".
     */
    public AdministrativeDomainManagerEvent(String id, WTList targets, WTList domain_refs, boolean commit)  throws wt.util.WTException {
        super(id, targets);
        if (targets == null) {
            throw new wt.util.WTInvalidParameterException(null,
                    RESOURCE,
                    adminResource.NULL_PARAMETER,
                    new Object[] {"targets"});
        }

        eventTargetsSize = targets.size();
        if (eventTargetsSize == 0) {
            throw new wt.util.WTInvalidParameterException(null, RESOURCE,
                adminResource.INVALID_PARAMETER, new Object[] {
                                "targets.size()", new Integer(eventTargetsSize) });
        }
        if (domain_refs == null) {
            throw new wt.util.WTInvalidParameterException(null,
                    RESOURCE,
                   adminResource.NULL_PARAMETER,
                    new Object[] {"domain_refs"});
        }
        domainRefsSize = domain_refs.size();
        if ((domainRefsSize != 1) && (domainRefsSize != eventTargetsSize)) {
            throw new wt.util.WTInvalidParameterException(null,
                    RESOURCE,
                    adminResource.INVALID_PARAMETER,
                    new Object[] {"domain_refs.size()", new Integer(domainRefsSize)});
        }

        commitChange = commit;

        // domain_refs is never empty here, because a size of 0 fails the check above. Only the
        // first element's exact class is compared. If it is AdminDomainRef, the caller's list is
        // kept as given. Otherwise, including for a subclass, every entry is rebuilt as an
        // AdminDomainRef from its object identifier, preserving order.
        Iterator iter = domain_refs.referenceIterator();
        Object obj = iter.next();
        String className = obj.getClass().getName();
        if (className.equals(AdminDomainRef.class.getName())) {
            domainRefs = domain_refs;
        } else {
            int size = domain_refs.size();
            WTArrayList refs = new WTArrayList(size);
            Iterator ids = domain_refs.queryKeyIterator();
            for (int i = 0; i < size; i++) {
               AdminDomainRef ref = AdminDomainRef.newAdminDomainRef((ObjectIdentifier) ids.next());
               refs.add(ref);
            }
            domainRefs = refs;
        }
    }

    /**
     * Generates an alternate key for this event object.
     *
     * @param event_type the type of this event
     */
    public static String generateEventKey(String event_type) {
        return generateEventKey(AdministrativeDomainManagerEvent.class.getName(), event_type);
    }

    /**
     * Returns the reference to the domain affected by this event. If this
     * event was constructed with multiple domain refs, or if there are
     * no domain refs, then this method returns null.
     *
     * @return the reference to the domain affected by this event
     *
     * @see #getDomainRefs()
     */
    public AdminDomainRef getDomainRef() {
        AdminDomainRef domain_ref = null;

        if ((domainRefs != null) && (domainRefs.size() == 1)) {
            domain_ref = (AdminDomainRef) domainRefs.get(0);
        }

        return domain_ref;
    }


    /**
     * Returns the domain reference at a given position.
     *
     * @param idx is the position in the domain references
     * @return the domain reference at the position specified, or null if
     *   there are no domain refs or the index is out of range.
     */
    public AdminDomainRef getDomainRef(int idx) {
        AdminDomainRef domain_ref = null;

        if ((domainRefs != null) && (idx >= 0) && (idx < domainRefs.size())) {
            domain_ref = (AdminDomainRef) domainRefs.get(idx);
        }

        return domain_ref;
    }

    /**
     * Gets the size of the array of domain refs contained in the event.
     */
    public int getDomainRefsSize() {
        return domainRefsSize;
    }

    /**
     * Returns the object at a given position in the target array.
     * @param idx is the position in the target array
     * @return the object at the position in the array specified.
     * null if the event target is not a list or if the
     * index specified is out of range.
     */
    public Object getEventTarget(int idx) {
        Object obj = null;

        Object eventTargets = getEventTarget();
        if (eventTargets instanceof WTList) {
            WTList targets = (WTList) eventTargets;
            if ((idx >= 0) && (idx < targets.size())) {
                obj = targets.get(idx);
            }
        }

        return obj;
    }

    /**
     * Gets the size of the array of event targets contained in the event.
     */
    public int getEventTargetsSize() {
        return eventTargetsSize;
    }

    /**
     * Whether or not this event was committed.
     * Applies to post-change events.
     *
     * @return true if committed, else false
     */
    public boolean isChangeCommitted() {
        return commitChange;
        }

    /**
     * Wraps the single target in a one-element list. When this event holds several references,
     * getDomainRef() is null and the constructor throws. That exception is dropped, so the method
     * then returns null and callers must handle it.
     */
    public KeyedEvent toMultiObjectEvent() {
        KeyedEvent keyed = null;
        WTArrayList ar = new WTArrayList(1);
        Object object = getEventTarget();
        ar.add(object);

        try {
            keyed = new AdministrativeDomainManagerEvent(this.getEventType(), ar, getDomainRef(), commitChange);
        } catch (WTException e) {
            // nothing to do here
        }

        return keyed;
    }

    /**
     * The event target must be a WTCollection. This builds one event per target in iteration
     * order. A single reference is shared by every event. Otherwise the n-th reference is paired
     * with the n-th target, which relies on the equal counts enforced by the list constructor.
     */
    public KeyedEvent[] toSingleObjectEvents()
    throws WTException {
        int size = ((WTCollection)this.getEventTarget()).size();
        int numOfDomains = domainRefs.size();
        KeyedEvent[] keyed = new KeyedEvent[size];
        AdminDomainRef domain = null;
        Iterator domains = domainRefs.referenceIterator();
        Iterator objects = ((WTCollection)this.getEventTarget()).persistableIterator();

        if (numOfDomains == 1) {
            domain = (AdminDomainRef)domains.next();
        }
        for (int i=0; i<size; i++) {
            try {
                if (domain == null) {
                    keyed[i] = new AdministrativeDomainManagerEvent(this.getEventType(), objects.next(), (AdminDomainRef)domains.next(), commitChange);
                } else {
                    keyed[i] = new AdministrativeDomainManagerEvent(this.getEventType(), objects.next(), domain, commitChange);
                }
            } catch (WTException e) {
                throw e;
            }
        }

        return keyed;
    }

}
