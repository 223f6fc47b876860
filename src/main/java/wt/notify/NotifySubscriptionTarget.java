package wt.notify;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Method;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.WTStringMap;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.log4j.LogR;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.config.LatestConfigSpec;

/**
 * A subscription target holds information about a subscription criterion.  This criterion specifies the target
 * object that, when altered in the way specified by the <code>event</code> attribute, implies a subscription firing
 * so that a notification can be sent.
 * <P>
 * Subscripton targets fall into two categories, instance-based and type-based.  An object's target or targets must either
 * be instance-based or type-based; they cannot be both.  Depending on the category, there is information pertaining
 * to that category which needs to be stored.  Type-based targets
 * must have a target type that is one of the following:  <code>wt.folder.Folder</code> or <code>wt.inf.container.WTContainer</code>.
 * Instance-based targets can be any object other than a <code>Folder</code> or <code>WTContainer</code>.  All other
 * properties are the same for both categories.
 * <P>
 * Examples of type based subscriptions:
 * <UL>
 * <LI>Objects in a folder have a state change</LI>
 * <LI>Objects in a folder added to a lifecycle state</LI>
 * <LI>Objects in a folder removed from a lifecycle state</LI>
 * <LI>Objects in a folder moved to a life cycle state</LI>
 * <LI>New objects (any object type) added under the container and folder subscribable events</LI>
 * </UL>
 *
 */
@GenAsPersistable(superClass = WTObject.class,
        properties = {
        @GeneratedProperty(name = "event", type = String.class,
        supportedAPI = SupportedAPI.PUBLIC,
        javaDoc = "The event that is subscribed to for the target object. When the event occurs for the target this subscription fires."),

                @GeneratedProperty(name = "targetType", type = String.class,
        supportedAPI = SupportedAPI.PUBLIC,
        javaDoc = "The target object type subscribed to. Target object type only applies for subscription targets (the targetRef) that are folder objects or container objects.",
        constraints = @PropertyConstraints(upperLimit = 220)),

                @GeneratedProperty(name = "targetRef", type = ObjectReference.class,
        supportedAPI = SupportedAPI.PUBLIC,
        javaDoc = "The reference to the subscription target object.  Three different types of references can be stored.  If the target object is <code>Iterated</code>, the <code>ObjectReference</code> will reference a <code>ControlBranch</code>.  If the object is <code>Versioned</code> and the <code>subscribeAllVersions</code> attribure is true, the <code>ObjectReference</code> will reference the target object's <code>Master</code>; if <code>subscribeAllVersions</code> is false the <code>ObjectReference</code> will reference a <code>ControlBranch</code>. Otherwise, the reference will be to the target object itself.",
        accessors = @PropertyAccessors(getAccess=GetAccess.PRIVATE)),

                @GeneratedProperty(name = "targetRefType", type = int.class,
        initialValue = "NotifySubscriptionTarget.REFTYPE_UNSPECIFIED",
        accessors = @PropertyAccessors(getAccess=GetAccess.PRIVATE)),

                @GeneratedProperty(name = "attributeValueMap", type = WTStringMap.class,
        supportedAPI = SupportedAPI.PUBLIC,
        javaDoc = "If a subscription is to apply only when the target object has one or more of its attributes set to a specific value, the attributeValueMap contains these attributes and their corresponding values. This map maps String attribute names to their corresponding String value. When the subscribed to event occurs for the target object, the subscription won't fire unless these attributes and values match the current values for the target object's corresponding attributes. For example, a subscription could be created for a State Change where the target object's State attribute value has to be Released for the subscription to fire.",
        constraints = @PropertyConstraints(upperLimit = 4000)),

                @GeneratedProperty(name="includeSubfolders", type=boolean.class,
        initialValue="false",
        javaDoc="If the target object is a folder, indicates whether the subscription should also apply its subfolders. True means the subscription should apply to the subfolders. If not specified, the default value is false"),

                @GeneratedProperty(name = "subscribeAllVersions", type=boolean.class,
        initialValue="false",
        supportedAPI = SupportedAPI.PUBLIC,
        javaDoc = "If the target object is a versioned object, indicates whether the subscription should apply to 1) all iterations of all versions or 2) only to iterations of a single version. True means the subscription applies to all iterations of all versions. If notspecified, the default value is false."),

                @GeneratedProperty(name = "applyToLatestIterationOnly", type=boolean.class,
        initialValue="false",
        javaDoc="If the target object is an iterated object, indicates whether the subscription should apply only to the latest iterationfor the target object. True means the subscription only applies to the latest iteration. If not specified, the default is false.")
            },
                    foreignKeys = {
            @GeneratedForeignKey(name = "NotifySubscriptionTargetLink",
                    foreignKeyRole = @ForeignKeyRole(name = "subscription", type = NotificationSubscription.class,
                            constraints = @PropertyConstraints(required=true)),
                    myRole = @MyRole(name = NotifySubscriptionTargetLink.TARGET_ROLE,
                            cardinality = Cardinality.ONE_TO_MANY,
                            cascade = true
                    )
            )
                    },
                    serializable = Serialization.EXTERNALIZABLE_BASIC,
                    tableProperties = @TableProperties(
                            compositeIndex1 = "subscriptionReference.key.id",
                            compositeIndex2 = "targetRef.key.id + event",
                            compositeIndex3 = "event",
                            compositeIndex4 = "targetRef.key.id + subscriptionReference.key.id")
                    )
                    public class NotifySubscriptionTarget extends _NotifySubscriptionTarget {

    /**
     * Signifies that targetRef will be null.  Use this to specify the targetRefType when there is no target reference.
     */
    static public final int REFTYPE_UNSPECIFIED = 0;

    /**
     * Signifies that the ObjectReference is a standard ObjectReference.
     */
    static public final int REFTYPE_OBJECT_REFERENCE = 10;

    /**
     * Signifies that the ObjectReference is to a Mastered object.
     */
    static public final int REFTYPE_MASTER_REFERENCE = 20;

    /**
     * Signifies that the ObjectReference is to a ControlBranch object.
     */
    static public final int REFTYPE_CONTROL_BRANCH_REFERENCE = 30;


    static final long serialVersionUID = 1;

    // Holds the resolved target returned by getTargetObjectReference. It is not one of the
    // generated properties. Both target setters reset it to null, so it never outlives the
    // targetRef it was resolved from.
    private ObjectReference cachedTargetObjectReference;

    static public final String ALL_TYPES = "ALL_TYPES";
    // These are the fully qualified names of Folder and WTContainer.
    // isTypeBasedSubscriptionTarget(String) resolves them through TypedUtility.getPersistedType.
    static public final String FOLDER_TYPE = "wt.folder.Folder";
    static public final String WTCONTAINER_TYPE = "wt.inf.container.WTContainer";

    private static final Logger NOTIFY_LOGGER = LogR.getLogger ("wt.notify.Notification");

    // Factory methods

    /**
     * Creates and returns an instance-based subscription target with the given event and target and filter criterion.
     * Instance based subscription targets must not be targets for <code>Folder</code> or <code>WTContainer</code> objects.
     * @param event the event that is subscribed to for the target object.  When the event occurs for the target this subscription fires.
     * @param target the target object; it is only used to decide whether <code>applyToLatestIterationOnly</code> applies.
     * @param targetRef the reference to the target object whose <code>event</code> will cause the target to fire a subscription.  Three different types of references can be presented:<br>
     * If the target object is <code>Iterated</code>, the <code>ObjectReference</code> must
     * reference the objects <code>ControlBranch</code>.<br>
     * If the object is <code>Versioned</code> and <code>subscribeAllVersions</code> is true, the <code>ObjectReference</code>
     * must reference the objects <code>Master</code>; if <code>subscribeAllVersions</code> is false the <code>ObjectReference</code>
     * must reference the object's <code>ControlBranch</code>.<br>
     * Otherwise, the reference should be to the target object itself.<br>
     * <code>null</code> is only allowed together with <code>REFTYPE_UNSPECIFIED</code>.
     * @param targetRefType the type of reference passed as the target object.  Target object reference types are one of the following constants:<br>
     * <code>NotifySubscriptionTarget.REFTYPE_OBJECT_REFERENCE</code><br>
     * Indicates the target object is not of type <code>Iterated</code> or <code>Versioned</code>.<br>
     * <code>NotifySubscriptionTarget.REFTYPE_MASTER_REFERENCE</code><br>
     * Indicates the target object is <code>Versioned</code> and a new subscription for all versions is active
     * (<code>subscribeAllVersions</code> is true).<br>
     * <code>NotifySubscriptionTarget.REFTYPE_CONTROL_BRANCH_REFERENCE</code><br>
     * Indicates the target object is <code>Iterated</code> or is <code>Versioned</code> but a new subscription
     * for all versions is not active (<code>subscribeAllVersions</code> is false).
     * @param subscribeAllVersions if the target object is versioned, indicates whether the subscription should apply to all iterations of
     * all versions or only to iterations of a single version.  <code>true</code> means the subscription should apply to all iterations of all versions
     * @param attributeValueMap the <code>WTStringMap</code> specifying the names of attributes required to have certain values
     * for <code>event</code> for the target object for the target to fire a subscription.  This map maps
     * <code>String</code> attribute names to their corresponding <code>String</code> values.  If an
     * empty or null map name is passed, then the subscription will fire when the <code>event</code>
     * occurs for the target object no matter what values its attributes have.  If the given map
     * is non-empty, the subscription will only fire if the map's attributes and their values match
     * those from the target object.
     * @param applyToLatestIterationOnly if the object is <code>Iterated</code>, indicates whether the subscription should apply only to the latest iteration
     * for the target object.  true means the subscription only applies to the latest iteration.
     * @return an Instance-based subscription target with the given and target and filter criterion.
     * @exception wt.util.WTException
     */
    public static NotifySubscriptionTarget newNotifySubscriptionTarget_InstanceBased (String event,
            Notifiable target, ObjectReference targetRef, int targetRefType, boolean subscribeAllVersions, WTStringMap attributeValueMap,
            boolean applyToLatestIterationOnly)
                    throws WTException {

        NotifySubscriptionTarget subscriptionTarget = new NotifySubscriptionTarget ();
        subscriptionTarget.initialize ();

        try{
            // Go through mutators instead of setting atts directly so validation and defaults can occur.
            subscriptionTarget.setEvent (event);
            // targetRef may be null, in which case targetRefType must be REFTYPE_UNSPECIFIED
            subscriptionTarget.setTargetRef_InstanceBased (targetRef, targetRefType);
            // A null or empty map makes this target non-discriminating. hasAttributes() is then
            // false, and attributeValuesMatch returns true for any non-null delegate.
            subscriptionTarget.setAttributeValueMap (attributeValueMap);
            // subscribeAllVersions is stored as given and is not checked against targetRefType
            // here. Callers keep the pairing themselves: true goes with REFTYPE_MASTER_REFERENCE,
            // and false with REFTYPE_CONTROL_BRANCH_REFERENCE for versioned targets.
            subscriptionTarget.setSubscribeAllVersions (subscribeAllVersions);
            // If target is an Iterated object, then applyToLatestIterationOnly, else false.
            applyToLatestIterationOnly = (target instanceof Iterated) ? applyToLatestIterationOnly : false;
            // target is used only for this decision. A null target is not Iterated, so the flag is
            // stored as false.
            subscriptionTarget.setApplyToLatestIterationOnly (applyToLatestIterationOnly);
        }
        catch (WTPropertyVetoException e) {
            // A veto from any setter reaches the caller as a WTException wrapping it, and the
            // partly filled target is not returned.
            System.out.println ("***** newNotifySubscriptionTarget_InstanceBased() caught exception: " + e);
            e.printStackTrace ();
            throw new WTException (e);
        }

        return subscriptionTarget;
    }


    /**
     * Creates and returns a Type-based subscription target with the given event, and target and filter criterion.
     * Only Folder or WTContainer subscription targets are type based.
     * @param event the event that is subscribed to for the target object.  When the event occurs for the target this subscription fires.
     * @param targetType the type of the target object who's event will cause the target to fire a subscription.  Type-based
     * subscription targets must have a target type that is one of the following:<br>
     * <code>wt.folder.Folder</code><br>
     * <code>wt.inf.container.WTContainer</code>
     * @param folderOrContainerRef the folder or container target object whose event will cause the target to fire a subscription.
     * @param attributeValueMap the <code>WTStringMap</code> specifying the names of attributes required to have certain values
     * for <code>event</code> for the target object for the target to fire a subscription.  This map maps
     * <code>String</code> attribute names to their corresponding <code>String</code> values.  If an
     * empty or null map name is passed, then the subscription will fire when the <code>event</code>
     * occurs for the target object no matter what values its attributes have.  If the given map
     * is non-empty, the subscription will only fire if the map's attributes and their values match
     * those from the target object.
     * @return a Type-based subscription target with the given event, and target and filter criterion.
     * @exception WTException
     */
    public static NotifySubscriptionTarget newNotifySubscriptionTarget_TypeBased (String event,
            String targetType, ObjectReference folderOrContainerRef, WTStringMap attributeValueMap)
                    throws WTException {

        NotifySubscriptionTarget subscriptionTarget = new NotifySubscriptionTarget ();
        subscriptionTarget.initialize ();

        try{
            subscriptionTarget.setEvent (event);
            // Validation only demands a non-empty targetType when the reference is non-null.
            // targetRefType becomes REFTYPE_OBJECT_REFERENCE. includeSubfolders and the other
            // flags keep their initial values, so callers set them afterwards.
            subscriptionTarget.setTargetRef_TypeBased (folderOrContainerRef, targetType);
            // The same null or empty rule applies as in the instance-based factory.
            subscriptionTarget.setAttributeValueMap (attributeValueMap);
        }
        catch (WTPropertyVetoException e) {
            System.out.println ("***** newNotifySubscriptionTarget_TypeBased() caught exception: " + e);
            e.printStackTrace ();
            throw new WTException (e);
        }

        return subscriptionTarget;
    }


    /**
     *  Returns the ObjectReference to the target of the subscription.  If this is an instance-based subscription target
     * then this ObjectReference will be the ObjectReference to the Object that is the target; if this is a type-based
     * subscription target then this ObjectReference will the the ObjectReference to the folder or container that is the
     * root of the subfolder tree or container for which the subscription applies.
     * @return the ObjectReference to the target of the subscription
     */
    public ObjectReference getTargetRef(){
        // This is the stored reference as is. For REFTYPE_MASTER_REFERENCE or
        // REFTYPE_CONTROL_BRANCH_REFERENCE it points at the master or the control branch, not at
        // an iteration. getTargetObjectReference resolves it to the current object.
        return targetRef;
    }

    /**
     * Returns the type of target object reference that <code>targetRef</code> holds.  For type-based
     * subscription targets this returns <code>REFTYPE_OBJECT_REFERENCE</code>.
     * @see #setTargetRef_InstanceBased
     */
    public int getTargetRefType() {
        // The REFTYPE_ constants (0, 10, 20, 30) are the values kept in this persisted property,
        // so existing numbers keep their meaning in stored rows and must not be renumbered.
        return targetRefType;
    }

    /**
     * Sets <code>targetRef</code> and <code>targetRefType</code> to the given <code>ObjectReference</code> and type while
     * validating their combination.  It is assumed <code>ObjectReference</code> identifies an instance-based target.
     * It will clear the target type and the cached target object reference.
     *
     * @param reference the <code>ObjectReference</code> to the subscription target.  Three different types of <code>ObjectReference</code>s can be passed:<br>
     * If the target object is <code>Iterated</code>, the <code>ObjectReference</code> must
     * reference the objects <code>ControlBranch</code>.<br>
     * If the object is <code>Versioned</code> and a new subscription for all versions is active,
     * the <code>ObjectReference</code> must reference the <code>Master</code>; if a new subscription
     * for all versions does not apply to the target then the <code>ObjectReference</code> must
     * reference the object's <code>ControlBranch</code>.<br>
     * Otherwise, the reference should be to the target object itself.<br>
     * <code>null</code> is only allowed with <code>REFTYPE_UNSPECIFIED</code>; otherwise an exception will be thrown.
     * @param refType type of the target reference.  Constants defined in this class can be used for this parameter:<br>
     * <code>REFTYPE_UNSPECIFIED</code>, <code>REFTYPE_OBJECT_REFERENCE</code>, <code>REFTYPE_MASTER_REFERENCE</code>, <code>REFTYPE_CONTROL_BRANCH_REFERENCE</code>
     * @exception WTPropertyVetoException
     */
    public void setTargetRef_InstanceBased (ObjectReference reference, int refType)
            throws WTPropertyVetoException {

        // Validation runs before any field is written, so a veto leaves targetRef, targetRefType
        // and targetType unchanged.
        targetRefValidate_InstanceBased (reference, refType);

        // reference is OK, so set the attributes
        targetRef = reference;
        targetRefType = refType;
        // Clear out targetType.  If not cleared for TypeBased targets, both targetType and targetRef will be non-null and
        // will conflict.
        targetType = null;
        // The cached value was resolved from the previous targetRef and refType.
        cachedTargetObjectReference = null;
    }

    /**
     * Sets <code>targetRef</code> and <code>targetType</code> to the given <code>ObjectReference</code> and type while
     * validating their combination.  It is assumed <code>ObjectReference</code> identifies a type-based target.
     * It will clear the cached target object reference.
     *
     * @param reference the <code>ObjectReference</code> to the folder or container that is the subscription target.<br>
     * @param type type of the target reference.  The target reference type should be one of the following:<br>
     * <code>wt.folder.Folder</code><br>
     * <code>wt.inf.container.WTContainer</code><br>
     * @exception WTPropertyVetoException
     */
    public void setTargetRef_TypeBased (ObjectReference reference, String type)
            throws WTPropertyVetoException {

        // Validation runs first, so a veto leaves every field unchanged.
        targetRefValidate_TypeBased (reference, type);

        // reference is OK so set targetRefType accordingly and set the other attributes
        targetRef = reference;
        // Type-based targets always reference the folder or container itself, so
        // getTargetObjectReference returns targetRef for them without any master or branch lookup.
        targetRefType = REFTYPE_OBJECT_REFERENCE;
        setTargetType (type);
        cachedTargetObjectReference = null;
    }


    /**
     * Constructs and returns a key object representing this subscription target.  A <code>TypeBasedKey</code> is
     * returned when a target type is set, otherwise an <code>InstanceBasedKey</code>.
     *
     * @param independentOfProductId If true then an "independent of product" key will be returned; if false a
     * PDM specific key is returned.
     *
     * @exception WTException
     * @see SubscriptionTargetKey
     * @see InstanceBasedKey
     * @see TypeBasedKey
     */
    public SubscriptionTargetKey getKey (boolean independentOfProductId) throws WTException {
        SubscriptionTargetKey key = null;

        // A null or empty targetType means instance-based. Type-based keys are built from
        // targetType; instance-based keys are built from targetRefType instead.
        if (targetType != null && targetType.length () != 0) {
            key = TypeBasedKey.newTypeBasedKey (event, targetType, targetRef, attributeValueMap, independentOfProductId);
        }
        else {
            key = InstanceBasedKey.newInstanceBasedKey (event, targetRef, targetRefType, attributeValueMap, independentOfProductId);
        }
        return key;
    }


    /**
     *  Returns the ObjectReference to the target object of the subscription.  If targetRef refers to a
     * ControlBranch, the latest iteration is returned; if it refers to a Master, the latest iteration of the
     * latest version is returned; otherwise targetRef itself is returned.  The result is cached.
     * <P>
     * The current session's "isAccessEnforced" flag is temporarily turned off so that the latest iteration
     * can be found regardless of access restrictions.  The original state of "isAccessEnforced" for the
     * session is saved and restored by this method.
     *
     * @return the ObjectReference to the target of the subscription, or <code>null</code> if there is none
     */
    public ObjectReference getTargetObjectReference ()
            throws WTException {

        // Only a non-null result is cached. When resolution yields null (no targetRef, a deleted
        // master, a branch without iterations), every call repeats the lookup.
        if (cachedTargetObjectReference != null) {
            return cachedTargetObjectReference;
        }

        ObjectReference targetObjectReference = null;
        // With no targetRef, the method returns before the session access flag is touched.
        if (targetRef == null) {
            return targetObjectReference;
        }

        boolean prevIsEnforced = false;
        try {
            // setAccessEnforced(false) returns the previous setting, and the finally block puts it
            // back. Enforcement is therefore off only for the lookups below, even when one of them
            // throws.
            prevIsEnforced = SessionServerHelper.manager.setAccessEnforced (false);

            if (targetRefType == REFTYPE_CONTROL_BRANCH_REFERENCE) {
                // The key of a control-branch reference carries the branch id. The latest
                // iteration on that branch is the target, and null means the branch has none.
                ObjectIdentifier cbOid = (ObjectIdentifier) targetRef.getKey ();
                Iterated iteratedTarget = VersionControlServerHelper.getLatestIteration (cbOid.getId ());

                if (iteratedTarget != null) {
                    targetObjectReference = ObjectReference.newObjectReference (iteratedTarget);
                }
            }
            else if (targetRefType == REFTYPE_MASTER_REFERENCE) {
                Mastered mastered = null;

                // An uninflated reference is restored from its key. A master deleted since the
                // subscription was stored yields no target rather than an error.
                if (!targetRef.isObjectInflated ()) {
                    try {
                        mastered = (Mastered) PersistenceServerHelper.manager.restore ((ObjectIdentifier) targetRef.getKey ());
                    }
                    catch (ObjectNoLongerExistsException ex) {
                        // The master no longer exists; there is no target object.
                        mastered = null;
                    }
                }
                else {
                    mastered = (Mastered) targetRef.getObject ();
                }

                if (mastered != null) {
                    // All versions of the master pass through LatestConfigSpec, and the first
                    // element of that result becomes the target. An empty result at either step
                    // leaves the target null.
                    QueryResult versionsResult = VersionControlHelper.service.allVersionsOf (mastered);

                    if (versionsResult != null && versionsResult.size () > 0) {
                        QueryResult latestVersionResult = (new LatestConfigSpec()).process (versionsResult);

                        if (latestVersionResult != null && latestVersionResult.size () > 0) {
                            targetObjectReference = ObjectReference.newObjectReference ((Persistable) latestVersionResult.nextElement ());
                        }
                    }
                }
            }
            else {
                // Any other targetRefType, including REFTYPE_OBJECT_REFERENCE used by type-based
                // targets, returns targetRef as stored.
                targetObjectReference = targetRef;
            }
        }
        finally {
            // This must stay in the finally block so the caller's enforcement setting is restored
            // on every path.
            SessionServerHelper.manager.setAccessEnforced (prevIsEnforced);
        }

        cachedTargetObjectReference = targetObjectReference;

        return targetObjectReference;
    }


    /**
     * Return <code>true</code> if this subscription target has at least one attribute.  Namely
     * at least one attribute name, whose value the subscribed to event for the target object
     * must match before the subscription is considered to be "triggered."
     * <P>
     * Subscriptions with no attribute/value names are sometimes referred to as "non discriminating"
     * subscriptions.  That is, any change of the subscribed to event will trigger the subscription.
     * <P>
     * Note that is that the target object could have any number of attributes other than the ones
     * specified by this subscription target; the "attributes" of interest are those that are named
     * and whose values must match for the subscription to be considered triggered.  The values of
     * untracked attributes are not considered during event notification.
     *
     * @return <code>true</code> if this subscription target has at least one attribute name and associated value.
     * @see #getAttributeNames
     * @see #getAttributeValue
     */
    public boolean hasAttributes () {
        // A null map and an empty map are treated alike.
        boolean hasAttributes = (attributeValueMap != null) && !attributeValueMap.isEmpty ();
        return hasAttributes;
    }


    /**
     * Return an enumeration over the attribute names for this subscription target.
     * <P>
     * Note that the attributes to be tracked for a subscription target have no relation to
     * other attributes the target object may have.  Only changes to the "tracked" ones
     * affect a subscription.
     * <P>
     * @return an enumeration over the attribute names for this subscription target.
     * @see #getAttributeValue
     * @see #hasAttributes
     */
    public Enumeration getAttributeNames () {
        // An empty enumeration is returned instead of null, so callers can loop without a null
        // check.
        return (attributeValueMap==null) ? new EnumeratorVector() : attributeValueMap.keys ();
    }

    /**
     * Get the value of the given attribute associated with this subscription target.
     * @param name the name of attribute whose value is to be returned
     * @return the value for the given attribute name for this subscription target.
     * @see #getAttributeNames
     * @see #hasAttributes
     */
    public String getAttributeValue (String name) {
        // The result is null both when there is no map and when the name is not in the map.
        return (attributeValueMap==null)?null:attributeValueMap.get (name);
    }


    /**
     * Returns <code>true</code> if this subscription target's attributes all match the
     * attributes of the target object of this subscription.  If this subscription target does
     * not have any attribute/value pairs then <code>true</code> is returned, which means no
     * attributes need to be tested.  If the given target is <code>null</code>, <code>false</code>
     * is returned.
     * <P>
     * Note that the target object can have any number and values of attributes, but the
     * ones of that matter are the attributes tracked for this subscription
     * (<code>hasAttributes()</code> returns <code>true</code>).  If a tracked attribute
     * does not exists on the object, <code>false</code> is returned.
     *
     * @param targetObject the delegate for the object that is the target of the event being
     * posted
     * @return <code>true</code> if this subscription target's attributes all match the attributes
     * of the target of this subscription.
     * @see #hasAttributes
     */
    public boolean attributeValuesMatch (StandardEventNotificationDelegate targetObject)
            throws WTException {

        if (NOTIFY_LOGGER.isDebugEnabled()) {
            NOTIFY_LOGGER.debug ("attributeValuesMatch - IN: " + targetObject);
        }
        if (targetObject == null) {
            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug ("attributeValuesMatch - OUT - no input targetObject: false");
            }
            return false;
        }

        // With nothing to compare, any non-null delegate matches.
        if (!hasAttributes ()) {
            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug ("attributeValuesMatch - OUT - no subscription attribute values: true");
            }
            return true;
        }

        boolean attributesMatch = true;
        // The getter is looked up on the delegate's runtime class, using the getter name derived
        // from each attribute name. getMethod finds only public methods, inherited ones included.
        Class targetClass = targetObject.getClass ();
        Method af = null;

        for (Enumeration attNames = getAttributeNames (); attNames.hasMoreElements ();) {
            String nextAttName = (String) attNames.nextElement ();
            String nextAttValue = getAttributeValue (nextAttName);

            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug ("attributeValuesMatch - this.name: " + nextAttName + "; this.value: " + nextAttValue);
            }

            try {
                if (NOTIFY_LOGGER.isDebugEnabled()) {
                    NOTIFY_LOGGER.debug ("attributeValuesMatch - targetObject Class: " + targetClass);
                    NOTIFY_LOGGER.debug ("attributeValuesMatch - get method: " + WTStringUtilities.getterName (nextAttName));
                }
                af = targetClass.getMethod (WTStringUtilities.getterName (nextAttName), (Class[]) null);
            }
            catch (NoSuchMethodException e) {
                // A tracked attribute with no public getter on the delegate counts as a mismatch,
                // not an error.
                attributesMatch = false;
                if (NOTIFY_LOGGER.isDebugEnabled()) {
                    NOTIFY_LOGGER.debug ("attributeValuesMatch - delegate get method NOT found");
                }
                break;
            }

            Object o = null;
            try {
                // Any failure while calling the getter, including an exception thrown by the
                // getter itself, becomes a WTException rather than a mismatch.
                o = af.invoke (targetObject, (Object[]) null);
                if (NOTIFY_LOGGER.isDebugEnabled()) {
                    NOTIFY_LOGGER.debug ("attributeValuesMatch - target attribute value: " + o);
                }
            }
            catch (Exception e) {
                throw new WTException (e);
            }


            // Both nextAttValue and o must be non-null in order to check
            // their values.
            if ((nextAttValue != null) && (o != null)) {
                // The comparison uses the string form and is case-sensitive. For example, a stored
                // "10" matches a getter returning Integer 10, because its toString() is "10".
                if (!nextAttValue.equals (o.toString ())) {
                    if (NOTIFY_LOGGER.isDebugEnabled()) {
                        NOTIFY_LOGGER.debug ("attributeValuesMatch - false: " + nextAttName);
                    }
                    attributesMatch = false;
                    // The loop stops at the first mismatch, so the getters of the remaining
                    // attributes are not called.
                    break;
                }
            }
            else if (!((nextAttValue == null) && (o == null))) {
                if (NOTIFY_LOGGER.isDebugEnabled()) {
                    NOTIFY_LOGGER.debug ("attributeValuesMatch - false: " + nextAttName);
                }
                // One of the attribute values is null while the other is not so no match.
                attributesMatch = false;
                break;
            }
        }

        if (NOTIFY_LOGGER.isDebugEnabled()) {
            NOTIFY_LOGGER.debug ("attributeValuesMatch - OUT: " + attributesMatch);
        }
        return attributesMatch;
    }



    /**
     * Returns <code>true</code> if the given object represents an instance-based subscription target.  This method simply
     * calls <code>!isTypeBasedSubscriptionTarget()</code>.
     * @see #isTypeBasedSubscriptionTarget
     */
    public static boolean isInstanceBasedSubscriptionTarget (Object object) {
        // A null object is not type-based, so this returns true for null.
        return !isTypeBasedSubscriptionTarget (object);
    }


    /**
     * Returns <code>true</code> if the given type represents an instance-based subscription target.  This method simply
     * calls <code>!isTypeBasedSubscriptionTarget()</code>.
     * @see #isTypeBasedSubscriptionTarget
     */
    public static boolean isInstanceBasedSubscriptionTarget (String type) {
        // This also returns true for a null or empty type.
        return !isTypeBasedSubscriptionTarget (type);
    }

    /**
     * Returns <code>true</code> if the given object represents a type-based subscription target, that is, if it
     * is a <code>Folder</code> or <code>WTContainer</code> object.
     * @param object the object that will be checked to see if it represents a
     * type-based subscription target.
     * @see #isInstanceBasedSubscriptionTarget
     */
    public static boolean isTypeBasedSubscriptionTarget (Object object) {
        // Any implementation of Folder or WTContainer counts, including subinterfaces.
        return (object != null) ? ((object instanceof Folder) || (object instanceof WTContainer)) : false;
    }


    /**
     * Returns true if the given type is one of the type-based subscription types.
     * These are <code>Folder</code> or <code>WTContainer</code>.
     * @param type the type to check
     * @see #isInstanceBasedSubscriptionTarget
     */
    public static boolean isTypeBasedSubscriptionTarget (String type) {
        boolean isTypeBased = false;
        if (type != null && type.length () > 0) {
            // Subtypes of the two persisted types qualify as well, through
            // TypedUtility.isInstanceOf.
            isTypeBased = TypedUtility.isInstanceOf (type, TypedUtility.getPersistedType (FOLDER_TYPE)) ||
                    TypedUtility.isInstanceOf (type, TypedUtility.getPersistedType (WTCONTAINER_TYPE));
        }

        return isTypeBased;
    }


    // This creates a target with no event, no targetRef and the initial property values. Nothing
    // is validated here.
    public static NotifySubscriptionTarget newNotifySubscriptionTarget () throws WTException {
        NotifySubscriptionTarget subscriptionTarget = new NotifySubscriptionTarget ();
        subscriptionTarget.initialize ();
        return subscriptionTarget;
    }


    // A non-null reference is accepted only with one of the three non-zero REFTYPE_ constants, and
    // a null reference only with REFTYPE_UNSPECIFIED. For example, both (null, 10) and (ref, 0)
    // are vetoed. The event's old value is the current targetRefType.
    protected void targetRefValidate_InstanceBased (ObjectReference reference, int refType) throws WTPropertyVetoException {

        if (reference != null) {
            if (refType != REFTYPE_OBJECT_REFERENCE && refType != REFTYPE_MASTER_REFERENCE && refType != REFTYPE_CONTROL_BRANCH_REFERENCE) {
                throw new WTPropertyVetoException ("unknown targetRefType specified for targetRef",
                        new PropertyChangeEvent (this, "targetRefType", Integer.valueOf (targetRefType), Integer.valueOf (refType)));
            }
        }
        else {
            if (refType != REFTYPE_UNSPECIFIED) {
                throw new WTPropertyVetoException ("targetRefType must be REFTYPE_UNSPECIFIED for a null targetRef",
                        new PropertyChangeEvent (this, "targetRefType", Integer.valueOf (targetRefType), Integer.valueOf (refType)));
            }
        }
    }


    // A non-null reference needs a non-empty type, while a null reference passes with any type.
    // The type's value is not compared with Folder or WTContainer here.
    protected void targetRefValidate_TypeBased (ObjectReference reference, String type) throws WTPropertyVetoException {

        if (reference != null) {
            if (type == null || type.length () == 0) {
                throw new WTPropertyVetoException ("targetType not specified for a Type-based target",
                        new PropertyChangeEvent (this, "targetType", targetType, type));
            }
        }
    }


    /**
     * @return a String representation of this object
     */
    @Override
    public String toString () {
        ObjectIdentifier oid = null;
        // oid stays null when there is no PersistInfo, and the string then shows "null".
        PersistInfo persistInfo = this.getPersistInfo ();
        if (persistInfo != null) {
            oid = persistInfo.getObjectIdentifier ();
        }

        return new String (CLASSNAME + " - OID: <" + oid + ">; subscriptionReference: <"+subscriptionReference+">; event: <" + event + ">; targetType: <" + targetType + ">; targetRef: <" + targetRef + ">; targetRefType: <" + targetRefType + ">; attributeValueMap: <" + attributeValueMap + ">; includeSubfolders: " + includeSubfolders + "; " + "applyToLatestIterationOnly: " + applyToLatestIterationOnly + "; subscribeAllVersions: " + subscribeAllVersions);
    }

}
