/*
 * Describes a share-status action as a URL. It holds an action name and a class URL, each capped
 * at 200 characters, builds an authenticated gateway link for an enableable persistable object,
 * and supplies a localized label for that link. Externalization writes a version UID, then the
 * superclass state, then the two strings. Reading dispatches on that UID, so the current layout,
 * an older layout holding only the two strings, or a layout that starts with a superclass UID can
 * all be restored.
 */
package wt.enterprise;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Locale;

import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.URLFactory;
import wt.introspection.PropertyDisplayName;
import wt.introspection.introspectionResource;
import wt.method.MethodContext;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class ShareStatusURLActionDelegate extends ShareStatusActionDelegate implements URLActionDelegate, Externalizable
{
    /**
     * Resource bundle used for every error this class raises and for the URL label.
     */
    private static final String RESOURCE = "wt.enterprise.enterpriseResource";

    /**
     * Names the class in InvalidClassException messages and in the property names attached to
     * vetoes.
     */
    private static final String CLASSNAME = ShareStatusURLActionDelegate.class.getName();
    private String actionName = null;
    private String classURL = null;

    /**
     * Object Serialization version identifier for this class.
     * @see wt.fc._Persistable
     * @see wt.method.Dispatcher
     * @see java.io.Serializable
     */
    static final long serialVersionUID = 1;

    /**
     * Written first by writeExternal; readVersion compares the leading long against it to pick the
     * current-layout reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID =
        8324821401323087235L;

    /**
     * Marks the older layout, which carries only the two strings and no superclass state.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 5987569796042799857L;

    /**
     * Save this object to an external stream.
     * @param output - the stream to write to
     * @exception java.io.IOException
     */
    public void writeExternal( ObjectOutput output) throws IOException
    {
        // This order (UID, superclass, actionName, classURL) must match
        // readVersion8324821401323087235L, or one side misreads the other.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(actionName);
        output.writeObject(classURL);
    }

    /**
     * Read this object to an external stream.
     *     - If this Externalizable class requires persist information, then
     * the needed retrievals should be placed inside the
     * <code>persistReadExternal</code> method.
     * @param input - stream to read from
     * @exception java.io.IOException
     * @exception java.lang.ClassNotFoundException
     * @exception wt.fc.WTPersistenceException
     *     - if method <code>persistReadExternal method</code> throws an
     * exception.
     * @exception  java.io.InvalidClassException
     *     - if the serialVersionUID of this Externalizable class is
     * not the same as the serialVersionUID of the input stream
     * @see wt.fc._Persistable
     */
    public void readExternal( ObjectInput input)
        throws java.io.IOException, ClassNotFoundException
    {
        // With compatible false, superclass state is read, and an unknown UID may still be handed
        // to the superclass reader.
        readVersion(this, input, input.readLong(),
                    false, false);
    }

    /**
     * Returns true once the stream is consumed; an unreadable UID ends in InvalidClassException
     * instead of a false result.
     */
    protected boolean readVersion( ShareStatusURLActionDelegate persistable, ObjectInput input,
                                   long theVUID, boolean callSuperPersistRead, boolean compatible )
       throws java.io.IOException, ClassNotFoundException
    {
        boolean cs = true;
        if (theVUID == EXTERNALIZATION_VERSION_UID)
        {
            cs = readVersion8324821401323087235L(input, theVUID, compatible);
        }
        else
        {
            cs = readOldVersion(input, theVUID, callSuperPersistRead,
                    compatible);

            // The rewrite request is made only for older layouts read through a PDSObjectInput,
            // never for the current layout.
            if( input instanceof PDSObjectInput )
            {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return cs;
    }

    private boolean readOldVersion( ObjectInput input, long theVUID,
                                    boolean callSuperPersistRead,
                                    boolean compatible)
                    throws java.io.IOException, ClassNotFoundException
    {
       boolean cs;
       // Superclass state is not read for this layout; only the two strings follow the UID.
       if (theVUID == OLD_FORMAT_VERSION_UID)
        {
            this.actionName = (String)input.readObject();
            this.classURL = (String)input.readObject();
            cs = true;
        }
        else {
            // compatible is true only on the nested call below, so a second unrecognized UID stops
            // with an error instead of recursing again.
            if(compatible) {
                // if COMPATIBLE and still haven't found one
                throw new InvalidClassException( CLASSNAME,
                       "Local class not compatible:" +" stream classdesc externalizationVersionUID="
                        +theVUID +" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
            }
            else
            {
                // Any other UID is offered to the superclass reader, which consumes the superclass
                // state written under that UID.
                cs = super.readVersion(this, input, theVUID, false, compatible);

                // After the superclass state, a further UID for this class's own fields follows,
                // except when theVUID is 957977401221134810L.
                if(cs && !callSuperPersistRead && theVUID!=957977401221134810L)
                {
                    theVUID = input.readLong();
                    // Passing compatible as true makes the current-layout reader skip
                    // super.readExternal, because that state was already consumed. The nested
                    // result is discarded; cs comes from the superclass.
                    readVersion(this, input, theVUID, false, true);
                }
            }
        }
        return cs;
    }

    public String getActionName()
    {
        return this.actionName;
    }

    /**
     * Validation runs before the assignment, so a vetoed value leaves the previous name in place.
     */
    public void setActionName( String actionName) throws wt.util.WTPropertyVetoException
    {
        actionNameValidate(actionName);
        this.actionName = actionName;
    }

    private void actionNameValidate(String value)
        throws wt.util.WTPropertyVetoException
    {
        // Null passes. A 200-character value is accepted and a 201-character value is vetoed, with
        // the old and new values carried in the change event.
        if(value != null && value.length() > 200)
        {
            Object[] args = {new PropertyDisplayName(CLASSNAME, "actionName"), "200"};
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                                introspectionResource.UPPER_LIMIT,
                                                args,
                                                new PropertyChangeEvent(this, "actionName", this.actionName, value));
        }
    }

    public String getClassURL()
    {
        return this.classURL;
    }

    /**
     * As with the action name, a vetoed value leaves the stored URL unchanged.
     */
    public void setClassURL( String classURL) throws wt.util.WTPropertyVetoException
    {
        classURLValidate(classURL);
        this.classURL = classURL;
    }

    private void classURLValidate(String value)
        throws wt.util.WTPropertyVetoException
    {
        if(value != null && value.length() > 200)
        {
            Object[] args = {new PropertyDisplayName(CLASSNAME, "classURL"), "200"};
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                                introspectionResource.UPPER_LIMIT,
                                                args,
                                                new PropertyChangeEvent(this, "classURL", this.classURL, value));
        }
    }

    /**
     * Return the WindChill URL for this action for the arguement object.
     * @param object - object to build a URL for
     * @return String - URL
     */
    public String URL(Object object) throws WTException
    {
        // The same message argument serves all three error paths below.
        Object[] param = {ShareStatusURLActionDelegate.class.getName()};

        // enableable comes from the superclass; a null result is treated like false.
        Boolean ree = enableable(object);
        if (ree != null && ree.booleanValue())
        {
            // Thrown outside the try, so this error is not wrapped a second time.
            if (!(object instanceof Persistable))
                throw new WTException(RESOURCE, enterpriseResource.ERROR_INITIALIZING, param);
            HashMap props = null;

            try
            {
                props = new HashMap();

                props.put("action", "ShareStatus");
                // The link carries the object's reference string, so the processor can locate the
                // object again.
                props.put("oid", (new ReferenceFactory()).getReferenceString((Persistable) object));
                URLFactory factory;
                // A URLFactory stored in the method context is reused; otherwise a new one is made
                // for this call.
                MethodContext context = MethodContext.getContext();
                if( (factory = (URLFactory) context.get("URLFactory") ) == null)
                    factory = new URLFactory();
                return GatewayServletHelper.buildAuthenticatedHREF(factory,
                     "wt.enterprise.URLProcessor",
                     "URLTemplateAction", props);
            }
            catch(WTException wte)
            {
                // Rewraps the failure under the same message, keeping the original exception as
                // the cause.
                throw new WTException(wte, RESOURCE, enterpriseResource.ERROR_INITIALIZING, param);
            }
        }
        else
        {
            throw new WTException(RESOURCE, enterpriseResource.ERROR_INITIALIZING, param);
        }
    }

    /**
     * Return the label for this URL.
     * @param locale - locale to build label for
     * @return String - label for URL
     */
    public String getURLLabel(Locale locale)
    {
        // The label message takes no arguments, hence the null.
        return WTMessage.getLocalizedMessage(RESOURCE, enterpriseResource.SHARE_STATUS_URL_LABEL, null, locale);
    }

    private boolean readVersion8324821401323087235L(ObjectInput input, long theVUID, boolean compatible )
         throws java.io.IOException, ClassNotFoundException
    {
        // compatible is true only on the nested read from readOldVersion, where superclass state
        // has already been read.
        if(!compatible)
        {
            super.readExternal(input);
        }
        this.actionName = (String)input.readObject();
        this.classURL = (String)input.readObject();
        return true;
    }

}
