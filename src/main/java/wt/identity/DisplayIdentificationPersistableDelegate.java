package wt.identity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTRuntimeException;

public class DisplayIdentificationPersistableDelegate extends DisplayIdentificationStandardDelegate implements Externalizable {

    private static final String   RESOURCE = "wt.identity.identityResource";
    private static final String CLASSNAME = DisplayIdentificationPersistableDelegate.class.getName();

    /**
     * Externalization Versioning
     */
    static final long serialVersionUID = 1;

    /**
     * Externalization Versioning
     */
    public static final long EXTERNALIZATION_VERSION_UID = -5846540355546890297L;

    /**
     * Base version of class, before future versioning
     */
    @SuppressWarnings("unused")
    protected static final long OLD_FORMAT_VERSION_UID = -5038172578689360117L;

    private Object name;

    private Object number;

    public DisplayIdentificationPersistableDelegate() {
    }
    
    /**
     * Externalization System: write the object's state to the external
     * format Output Stream.
     * All other contents should be stored using writeExternal method.
     * @param output The external stream Output destination.
     * @exception IOException  Any of the usual Input/Output related exceptions.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Externalization System: restore the object's state from the external
     * format Input Stream.
     * All other contents should be restored by readExternal method, invoked in place.
     * @param input The external stream Input source.
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be found.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long VERSION_UID = input.readLong();
        // Not nested and not strict: a version mismatch falls back to the old-version readers
        // instead of failing.
        readVersion(this, input, VERSION_UID, false, false);
    }

    /**
     * Externalization system: restore the object's state from the external
     * format Input Stream. All other contents should be restored by 
     * the readExternal method, invoked in place.
     * @param thisObj the object which version will be read
     * @param input The external stream Input source.
     * @param readVersionUID the version of the source.
     * @param nested false top-level false when reading super-classes.
     * @param strict true if exception must be thrown when version differ
     *               from locale one.
     * @exception IOException Any of the usual Input/Output related exceptions.
     * @exception ClassNotFoundException Class of a serialized object cannot be found.
     */
    protected boolean readVersion(DisplayIdentificationPersistableDelegate thisObj, ObjectInput input, long readVersionUID, boolean nested, boolean strict)
        throws IOException, ClassNotFoundException {

	Object _dummy = null;
        boolean done = true;

        if (readVersionUID == EXTERNALIZATION_VERSION_UID) {
            done = readVersion_5846540355546890297L(input, readVersionUID, strict);
        } else {
            done = readOldVersion(input, readVersionUID, nested, strict);
            // Objects read from an older layout out of a blob store are flagged for rewrite in the
            // current layout.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return done;
    }

    private boolean readOldVersion(ObjectInput input, long readVersionUID, boolean nested, boolean strict) throws IOException, ClassNotFoundException {

        boolean done = true;

        // The old base format of this class stores no fields of its own, so it reads nothing and
        // reports done.
        if (readVersionUID != OLD_FORMAT_VERSION_UID) {
            // With strict set, an unknown version is an error rather than something the superclass
            // may be able to read.
            if (strict) {
                throw new InvalidClassException(CLASSNAME, 
                       "Local class not compatible: stream classdesc externalizationVersionUID=" +
                       readVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
            }
            /*  potential new superclass state change
             */
            done = super.readVersion(this, input, readVersionUID, false, false);
            // If the superclass read a version other than its own current one, another header from
            // this class follows, and it is read strictly.
            if (done && !nested && readVersionUID != DisplayIdentificationStandardDelegate.EXTERNALIZATION_VERSION_UID) {
                readVersion(this, input, input.readLong(), false, true);
            }
        }
        return done;
    }
    protected void initializeIdentifier(Object object) {

        try {
            // Missing or failing getters give a null part, which getIdentifierFromNameNumberValues
            // tolerates.
            name = this.getProperty("Name", object);
        } catch(NoSuchMethodException e) {
            name = null;
        } catch(WTRuntimeException wtre) {
            System.out.println(wtre);
            System.out.println("ignoring - set name to null ");
            name = null;
        }

        try {
            number = this.getProperty("Number", object);
        } catch(NoSuchMethodException e) {
            number = null;
        } catch(WTRuntimeException wtre) {
            System.out.println(wtre);
            // The message says name, but this branch resets number.
            System.out.println("ignoring - set name to null ");
            number = null;
        }

        setIdentifier(getIdentifierFromNameNumberValues(name, number, object));
    }

    protected void initializeType(Object object) {

        if (VERBOSE) {
            System.out.println("DIPersistableDelegate: initializeType");
        }
        setType(((TypeMessageCalculatorInterface) DefaultServiceProvider
                .getService(TypeMessageCalculatorInterface.class, object))
                .CalculateTypeMessage(object));
    }

    private boolean readVersion_5846540355546890297L(ObjectInput input, long readVersionUID, boolean strict) throws IOException, ClassNotFoundException {
        // When read strictly as a nested call, the superclass fields are not read again.
        if (!strict) {
            super.readExternal(input);
        }
        return true;
    }

    private Object getProperty(String methodName, Object target) throws NoSuchMethodException {
        Class cls = target.getClass();
	Object returnObject   = null;
	Method      targetMethod = null;

	String methodName1 = "get"+methodName;
	Object returnValue = null;
	try{
	    // Only public no-argument getters are found, including inherited ones; a missing getter
	    // throws NoSuchMethodException to the caller.
	    targetMethod = cls.getMethod(methodName1, null);
	} catch(SecurityException se) {
	    throw (new WTRuntimeException(se, methodName1 + " failed"));
	}

	try{
	    returnObject =  targetMethod.invoke(target, null);
	} catch(IllegalAccessException iae) {
	    throw (new WTRuntimeException(iae, methodName1 + " failed"));
	} catch(IllegalArgumentException iae) {
	    throw (new WTRuntimeException(iae, methodName1 + " failed"));
	} catch(InvocationTargetException ite) {
	    throw (new WTRuntimeException(ite, methodName1 + " failed"));
	}
	return returnObject;
    }
}
