package wt.fc;

import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;

import wt.identity.DisplayIdentification;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.introspection.WTIntrospectionException;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTStringUtilities;

@GenAsPersistable(
    interfaces = {DisplayIdentification.class},
    extendable = true,
    versions = {-7053867001844482542L},
    derivedProperties = {
        @DerivedProperty(
            name = "createTimestamp",
            type = Timestamp.class,
            derivedFrom = "thePersistInfo.createStamp",
            getBody = "return PersistenceHelper.getCreateStamp(this);",
            accessors = {
                @PropertyAccessors(
                    setAccess = SetAccess.PRIVATE
                    )
                }
            ),
        @DerivedProperty(
            name = "modifyTimestamp",
            type = Timestamp.class,
            derivedFrom = "thePersistInfo.modifyStamp",
            getBody = "return PersistenceHelper.getModifyStamp(this);",
            accessors = {
                @PropertyAccessors(
                    setAccess = SetAccess.PRIVATE
                    )
                }
            )
        },
    iconProperties = {
        @IconProperties(
            standardIcon = "wt/clients/images/WTUnknown.gif",
            openIcon = "wt/clients/images/WTUnknown.gif"
            )
        }
)
public abstract class WTObject extends _WTObject {

    static final long serialVersionUID = 1;

    /**
     * Return a String representation of this <code>WTObject</code>. If this is not a
     * persistent object then return the conceptual class name.
     *
     * @return String a String representation of this <code>WTObject</code>
     */
    public String toString() {
        // Unsaved instances of the same class all print the same text, the conceptual class name.
        return PersistenceHelper.isPersistent(this)
               ? PersistenceHelper.getObjectIdentifier(this).toString()
               : getConceptualClassname();
    }

    /**
     * Return the string identity of this <code>WTObject</code>
     *
     * @return String the string identity of this <code>WTObject</code>
     */
    public String getIdentity() {
        return PersistenceHelper.isPersistent(this)
               ? PersistenceHelper.getObjectIdentifier(this).getStringValue()
               : getConceptualClassname();
    }

    /**
     * Return a String representation of the type of this object based on either the
     * introspection metadata of the object (if present) or the conceptual
     * classname if introspection metadata is not present.
     *
     * @return the type.
     */
    public String getType() {

        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException ex) {
            // Without introspection metadata, the part after the last '.' is used. Example:
            // "a.b.Foo" gives "Foo".
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * This checks if the object's attributes are set to valid values.  It
     * doesn't check for referential integrity violations.  The default
     * implementation accepts all values.
     *
     * @exception InvalidAttributeException when an object does not have a
     *            valid value assigned to one or more of its attributes.
     */

    public void checkAttributes() throws InvalidAttributeException {
    }

    /**
     * Create a copy of this <code>WTObject</code> by serializing and
     * deserializing it. The copy is made non-persistent.
     *
     * @return     a new copy of this <code>WTObject</code>
     */

    public WTObject duplicate() throws WTException {

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // The output stream is closed before toByteArray so its buffered data reaches baos.
            try ( ObjectOutputStream oos = new ObjectOutputStream(baos)) {
                
                oos.writeObject(this);
            }
                
            try ( ByteArrayInputStream
                        bais = new ByteArrayInputStream(baos.toByteArray())) {
                
                try ( ObjectInputStream 
                            ois = new ObjectInputStream(bais)) {
                    
                    WTObject result = (WTObject) ois.readObject();
                    // The copy would otherwise carry the original's persistent identity.
                    if (result instanceof Persistable) {
                        PersistenceHelper.makeNonPersistent(result);
                    }
                    
                    return result;
                }
            }
        } catch (Exception e) {
            // Any failure, such as a non-serializable field or a missing class, is wrapped with
            // message key "11" and the conceptual class name.
            Object[] parameters = new Object[] { getConceptualClassname() };
            throw new WTException(e, fcResource.class.getName(), fcResource.DUPLICATE_FAILED, parameters);
        }
    }

     protected void initialize() throws WTException
     {
     }

     public LocalizableMessage getDisplayType() {
         return IdentityFactory.getDisplayType(this);
     }
    

     public LocalizableMessage getDisplayIdentifier() {
         return IdentityFactory.getDisplayIdentifier(this);
     }
    

     public DisplayIdentity getDisplayIdentity() {
         return IdentityFactory.getDisplayIdentity(this);
     }

    /**
     * Reads the persist info of an instance stored in this older version.
     */
    boolean readVersion_7053867001844482542L(
            ObjectInput aStream, final long aRoleBVersion, 
            final boolean isTransient) 
    		throws IOException, ClassNotFoundException
    {
        // Objects written in this older version carry only the persist info at this level, so
        // nothing else is read.
        this.thePersistInfo = (PersistInfo)aStream.readObject();
        return true;
    }

    // The counter reference is made only when counting is enabled. Its constructor increments the
    // count for this object's class.
    private final transient Object wtObjectCounterRef = 
        WTObjectCounter.ENABLED ? newObjectCounterRef() : null;

    private final Object newObjectCounterRef() {
        WTObjectCounterRef ref = new WTObjectCounterRef(
            WTObjectCounter.getOrCreateWTObjectCounter(),
            getClass());
        return ref;
    }

    // Weakly holds the counter so counted objects do not keep it reachable. The count drops by one
    // in finalize when the object is collected, but only while the counter still exists.
    private static final class WTObjectCounterRef
            extends WeakReference<WTObjectCounter> {

        private final Class wtObjectClass;

        WTObjectCounterRef(WTObjectCounter counter, Class wtObjectClass) {
            super(counter);
            this.wtObjectClass = wtObjectClass;
            counter.increment(wtObjectClass);
        }

        protected void finalize() throws Throwable {
            WTObjectCounter counter = get();
            if (counter != null) {
                counter.decrement(wtObjectClass);
            }
            super.finalize();
        }
    }
}
