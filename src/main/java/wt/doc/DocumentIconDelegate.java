package wt.doc;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Set;

import wt.content.FormatIconDelegate;
import wt.enterprise.RevisionControlledIconDelegate;
import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.util.IconSelector;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * <code>DocumentIconDelegate</code> is an icon delegate for documents that
 * adds the adornments of a <code>RevisionControlledIconDelegate</code> to
 * the format icon.
 */
public class DocumentIconDelegate extends FormatIconDelegate implements Externalizable {
    /**
     * Icon delegate that takes the document's format icon and puts the adornments of a freshly
     * built revision-controlled delegate on it.
     */
    private static final String RESOURCE = "wt.doc.docResource";

    private static final String CLASSNAME = DocumentIconDelegate.class.getName();

    /**
     * The setter rejects null, but deserialization and initAttributes assign this field directly.
     * The icon selector getters replace it on every call.
     */
    private RevisionControlledIconDelegate theRevisionControlledIconDelegate;
    static final long serialVersionUID = 1;
    /**
     * Written as the first long of every stream. readExternal dispatches on it, so changing the
     * value sends existing streams down the old-version path.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -14443479171710473L;
    /**
     * A stream tagged with this value holds only the revision-controlled delegate after the tag.
     * No superclass data is read for it.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 5477602717534864422L;

    public DocumentIconDelegate() {
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Order is tag, superclass state, then delegate. readVersion_14443479171710473L reads them
        // back in the same order.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(this.theRevisionControlledIconDelegate);
    }

    @Override
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        long sUID = input.readLong();
        readVersion(this, input, sUID, false, false);
    }

    /**
     * calledFromSuper stops this method from reading a trailing tag of its own. calledFromSelf
     * means superclass data was already consumed and only this class's part remains.
     */
    protected boolean readVersion(DocumentIconDelegate _this,
            ObjectInput input, long serialVersionUID, boolean calledFromSuper,
            boolean calledFromSelf) throws IOException, ClassNotFoundException {
        if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_14443479171710473L(input,
                    serialVersionUID, calledFromSelf);
        }
        // try older versions
        boolean rval = readOldVersion(input, serialVersionUID,
                calledFromSuper, calledFromSelf);

        // Only reached for non-current formats. A blob read from the database is flagged to be
        // rewritten in the current format.
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return rval;
    }

    private boolean readOldVersion(ObjectInput input,
            long serialVersionUID, boolean calledFromSuper,
            boolean calledFromSelf) throws IOException,
            ClassNotFoundException {
        // revert to attempting to read older versions
        boolean rval = true;

        if (serialVersionUID == OLD_FORMAT_VERSION_UID) {
            this.theRevisionControlledIconDelegate = (RevisionControlledIconDelegate) input.
                    readObject();
        } else {
            // revert to attempting to read even older (i.e. different) versions;
            // but fail if we were called from this version's class
            if (calledFromSelf) {
                // With calledFromSelf set, the tag came after superclass data, so an unknown value
                // cannot be another superclass format. Failing here also ends the recursion.
                throw new InvalidClassException(CLASSNAME,
                        "Local class not compatible: stream classdesc externalizationVersionUID="
                        + serialVersionUID + " local class externalizationVersionUID="
                        + EXTERNALIZATION_VERSION_UID);
            }

            // Any other tag is taken to be the superclass's. The superclass reads its own data
            // starting from that tag.
            rval = super.readVersion(this, input, serialVersionUID, false,
                    false);
            // versionId 1 classes delegated to this object, but did not
            // propagate the version up; also versionId 1 classes did not
            // write a SUID into the stream, and we don't want to try to
            // read a versionId 1 classes SUID
            if (rval && !calledFromSuper
                    && !(serialVersionUID == -8198697059698495621L)) {
                // The next long is this class's own tag, which follows the superclass data.
                // calledFromSelf=true prevents a second superclass fallback.
                readVersion(this, input, input.readLong(), false, true);
            }
        }

        return rval;
    }

    /**
     * Gets the value of the <code>theRevisionControlledIconDelegate</code>
     * field.
     *
     * @return RevisionControlledIconDelegate The value of
     * <code>theRevisionControlledIconDelegate</code>.
     * @see #setRevisionControlledIconDelegate
     */
    public RevisionControlledIconDelegate getRevisionControlledIconDelegate() {
        return theRevisionControlledIconDelegate;
    }

    /**
     * Sets the value of the <code>theRevisionControlledIconDelegate</code>
     * field.
     *
     * @param theRevisionControlledIconDelegate The new
     * <code>RevisionControlledIconDelegate</code> value of
     * <code>theRevisionControlledIconDelegate</code>.
     * @exception WTPropertyVetoException
     * @see #getRevisionControlledIconDelegate
     */
    public void setRevisionControlledIconDelegate(RevisionControlledIconDelegate theRevisionControlledIconDelegate) throws WTPropertyVetoException {
        // Null is vetoed before assignment, so the setter never stores null.
        theRevisionControlledIconDelegateValidate(theRevisionControlledIconDelegate);
        this.theRevisionControlledIconDelegate = theRevisionControlledIconDelegate;
    }

    /**
     * Validates the value of the <code>theRevisionControlledIconDelegate</code>
     * field before setting it.
     *
     * @param theRevisionControlledIconDelegate The tentative
     * <code>RevisionControlledIconDelegate</code> value of
     * <code>theRevisionControlledIconDelegate</code>.
     * @exception WTPropertyVetoException
     * @see #setRevisionControlledIconDelegate
     */
    private void theRevisionControlledIconDelegateValidate(RevisionControlledIconDelegate theRevisionControlledIconDelegate)
            throws WTPropertyVetoException {
        if (theRevisionControlledIconDelegate == null) {
            Object[] args = {new PropertyDisplayName(CLASSNAME,
                "theRevisionControlledIconDelegate")};
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                    introspectionResource.REQUIRED_ATTRIBUTE, args, new PropertyChangeEvent(this,
                            "theRevisionControlledIconDelegate",
                            this.theRevisionControlledIconDelegate,
                            theRevisionControlledIconDelegate));
        }
    }

    /**
     * Returns the standard icon selector, carrying the adornments of the
     * revision controlled icon delegate.
     *
     * @throws <code>WTException</code> if an error occurs
     * @throws <code>IllegalAccessException</code> if there is a reflection error
     * @throws <code>InvocationTargetException</code> if there is an reflection
     * error
     */
    @Override
    public IconSelector getStandardIconSelector()
            throws WTException, IllegalAccessException, InvocationTargetException {
        IconSelector is = super.getStandardIconSelector();
        // Rebuilt on every call from the current object or type instance, so a delegate set
        // earlier or deserialized is discarded.
        populateTheRevisionControlledIconDelegate();

        // add adornments from revisioncontrolledicondelegate
        is.setAdornments(theRevisionControlledIconDelegate.getStandardIconSelector().getAdornments());

        // copy target object from the revisioncontrolledicondelegate
        updateTargetObject();

        return is;
    }

    /**
     * Returns the open icon selector, carrying the adornments of the
     * revision controlled icon delegate.
     *
     * @throws <code>WTException</code> if an error occurs
     * @throws <code>IllegalAccessException</code> if there is a reflection error
     * @throws <code>InvocationTargetException</code> if there is an reflection
     * error
     */
    @Override
    public IconSelector getOpenIconSelector()
            throws WTException, IllegalAccessException, InvocationTargetException {
        // The adornments come from the delegate's standard selector, the same as in
        // getStandardIconSelector.
        IconSelector is = super.getOpenIconSelector();
        populateTheRevisionControlledIconDelegate();

        // add adornments from revisioncontrolledicondelegate
        is.setAdornments(theRevisionControlledIconDelegate.getStandardIconSelector().getAdornments());

        // copy target object from the revisioncontrolledicondelegate
        updateTargetObject();

        return is;
    }

    @Override
    public String getToolTip(Locale locale) throws WTException {
        String tooltip = null;
        if (tooltip == null) {
            // Fallback order: the object's display type, then the type instance tooltip, then the
            // target class display name, then "". The result is never null.
            WTObject object = getObject(false);
            if (object != null) {
                tooltip = object.getDisplayType().getLocalizedMessage(locale);
            }
            if (tooltip == null) {
                tooltip = getTooltip(getTypeInstanceObject());
            }
            if (tooltip == null) {
                tooltip = WTIntrospector.getClassInfo(getTargetClass()).
                        getDisplayName(locale);
                if (tooltip == null) {
                    tooltip = "";
                }
            }
        }
        return tooltip;
    }

    private boolean readVersion_14443479171710473L(ObjectInput input,
            long serialVersionUID, boolean calledFromSelf)
            throws IOException, ClassNotFoundException {
        // With calledFromSelf set, readOldVersion has already read the superclass data, so only
        // the delegate remains in the stream.
        if (!calledFromSelf) {
            super.readExternal(input);
        }
        this.theRevisionControlledIconDelegate = (RevisionControlledIconDelegate) input.
                readObject();
        return true;
    }

    @Override
    protected void initAttributes(Set<AttributeTypeIdentifier> attrIdentifiers) {
        super.initAttributes(attrIdentifiers);
        // The delegate's icon attributes are added so the type instance carries what the revision
        // adornments need. A null or empty set adds nothing.
        this.theRevisionControlledIconDelegate = new RevisionControlledIconDelegate();
        Set attrIds = theRevisionControlledIconDelegate.getIconAttributes();
        if (attrIds != null && !attrIds.isEmpty()) {
            attrIdentifiers.addAll(attrIds);
        }
    }

    /**
     * The object wins over the type instance. With neither, only the target class and factory are
     * set. A veto is rethrown as a WTException carrying only its text.
     */
    private void populateTheRevisionControlledIconDelegate() throws WTException {

        //set the revisionControlledIconDelegate target
        theRevisionControlledIconDelegate = new RevisionControlledIconDelegate();

        WTObject object = super.getObject(false);
        TypeInstance typeInstance = getTypeInstanceObject();

        try {
            if (object != null) {
                theRevisionControlledIconDelegate.setObject(object);
            } else if (typeInstance != null) {
                theRevisionControlledIconDelegate.
                        setTypeInstanceObject(typeInstance);
            }
            //set the class
            theRevisionControlledIconDelegate.setTargetClass(getTargetClass());
            //set the factory
            theRevisionControlledIconDelegate.setFactory(super.getFactory());
        } catch (PropertyVetoException p) {
            throw new WTException(p.toString());
        }

        //set the glyph display info
        theRevisionControlledIconDelegate.setShareGlyphDisplay(getSharedFromDisplay(),
                getSharedToDisplay(), getContextContainer());
    }

    /**
     * Only fills in a missing object from the delegate. An object already set on this delegate is
     * never overwritten.
     */
    private void updateTargetObject() throws WTException {

        //derive the target for this icon delegate
        WTObject object = getObject(false);
        if (object == null) {
            object = theRevisionControlledIconDelegate.getObject(false);
            if (object != null) {
                try {
                    setObject(object);
                } catch (WTPropertyVetoException p) {
                    throw new WTException(p);
                }
            }
        }
    }
}
