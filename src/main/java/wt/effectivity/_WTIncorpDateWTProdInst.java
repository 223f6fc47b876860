package wt.effectivity;

import java.io.IOException;
import java.io.InvalidClassException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Expresses incorporation date effectivities for product instances.
 *
 * @see WTIncorporationDate
 * @see WTProductInstance
 */
public abstract class _WTIncorpDateWTProdInst extends wt.fc.ForeignKeyLink implements java.io.Externalizable
{
    /**
     * Java serialization checks this value, while layout changes of the externalized form are
     * tracked by EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.effectivity.effectivityResource";

    /**
     * Names the concrete subclass rather than this abstract base, so getConceptualClassname and
     * introspection always resolve to WTIncorpDateWTProdInst.
     */
    static final String CLASSNAME = WTIncorpDateWTProdInst.class.getName();

    /**
     * Role name for the incorporation date end of the link, which setEff stores as role A and
     * getEff reads back.
     */
    public static final String EFF_ROLE = "eff";

    /**
     * Role name for the product instance end of the link, stored as role B.
     */
    public static final String EFF_CONTEXT_ROLE = "effContext";
    public WTIncorporationDate getEff()
    {
      // The cast throws ClassCastException if role A holds an object of another type.
      return (WTIncorporationDate) getRoleAObject();
    }

    public void setEff(WTIncorporationDate incpDate)
        throws WTPropertyVetoException
    {
      setRoleAObject(incpDate);
    }

    public WTProductInstance getEffContext()
    {
      // Same cast rule as getEff, applied to role B.
      return (WTProductInstance) getRoleBObject();
    }

    public void setEffContext(WTProductInstance product)
        throws WTPropertyVetoException
    {
      setRoleBObject(product);
    }

    public java.lang.String getConceptualClassname()
    {
      return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
      // Any failed metadata lookup surfaces as WTIntrospectionException, which getType absorbs.
      return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType()
    {
      try
      {
        // Only WTIntrospectionException is caught, so missing introspection data yields a name
        // derived from the class name instead of an error.
        return getClassInfo().getDisplayName();
      }
      catch (WTIntrospectionException wtie)
      {
        return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
    }

    /**
     * The externalization version identifier for the current class.
     * The value of this constant is used to differentiate between
     * different evolutionary versions of the externalized form of this
     * class.  Once a method for externalization has been established
     * and instances of the class have been externalized, it is
     * necessary to update this value whenever changes are made to the
     * class that require the implementation of the methods which read
     * and write the object to change or which affect the long-term
     * semantics of the object's fields.  Example changes are the
     * addition, removal, or re-typing of fields, or changing the
     * semantics of existing fields.  Reordering of fields within this
     * class requires defining new methods for reading the old
     * versions.  The value of this constant must be a long integer.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912l;

    /**
     * Save the state of this object.
     *
     * @param output the stream on which to save the object.
     */
    public void writeExternal(java.io.ObjectOutput output)
        throws java.io.IOException
    {
      // The version long must be written first, because readExternal reads it before anything else
      // to choose a reader. This class adds no fields, so the stream holds this long followed by
      // the superclass state.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
    }

    /**
     * Provides access for a subclass to save the state of this object
     * including those of its superclasses.
     * <p>
     * <b>This method should never be called by user code.</b>
     * This method may be used in the implementation of <code>writeExternal</code>
     * methods defined in subclasses of <code>_WTIncorpDateWTProdInst</code>.
     * It may be called from anywhere within those methods, for example, to
     * save the state of this object at the beginning or end of the method.
     * <p>
     * It may be called once and only once from within a declared
     * <code>writeExternal</code> method.  The method may also choose not to call
     * this method if it so desires.
     *
     * @see #writeExternal(java.io.ObjectOutput)
     * @param output the stream on which to save the object.
     * @throws IOException if this object cannot be saved from Java; this is
     * only a simple warning for PDM objects.
     */
    protected void super_writeExternal_WTIncorpDateWTProdInst(java.io.ObjectOutput output)
        throws java.io.IOException
    {
      // Writes superclass state only, without this class's version long.
      super.writeExternal(output);
    }

    /**
     * Restore the state of previously saved object(s).
     *
     * @param input the stream from which to restore the object.
     * @throws ClassNotFoundException if one of the classes needed for
     * reading the input stream cannot be found.
     */
    public void readExternal(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
      // Read at the same position writeExternal wrote it, ahead of any superclass state.
      long version = input.readLong();
      // The cast requires every concrete instance to be a WTIncorpDateWTProdInst. Both flags are
      // false because superclass state has not been read yet and must not be skipped.
      readVersion((WTIncorpDateWTProdInst) this, input, version, false, false);
    }

    /**
     * Provides access for a subclass to restore the state of previously saved
     * object(s) including those of its superclass(es) <em>only</em>.
     * For example, information for the fields of the <code>_WTIncorpDateWTProdInst</code>
     * class is contained in the fields of the <code>super</code> class(es).
     *
     * <p>
     * <b>This method should never be called by user code.</b>
     * This method may be used in the implementation of <code>readExternal</code>
     * methods defined in subclasses of <code>_WTIncorpDateWTProdInst</code>.
     * It may be called from anywhere within those methods, for example, to
     * restore the state of the <code>_WTIncorpDateWTProdInst</code> class.
     * <p>
     * It should be called once and only once from within a declared
     * <code>readExternal</code> method.  In other words, this method works like this:
     * <ul>
     * <li>Superclass(es) information first read by calling <code>super</code>.<em>method()</em>.
     * <li>This class' information read next by calling this method.
     * <li>Any class information which follows read last by the method declaring it.
     * </ul>
     * <p>
     * This method performs level of the version assessment and takes the
     * proper course of action base on the result.
     *
     * @see #readExternal(java.io.ObjectInput)
     * @param input the stream from which to restore the object.
     */
    protected void super_readExternal_WTIncorpDateWTProdInst(java.io.ObjectInput input)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
      // Reads superclass state without first consuming this class's version long.
      super.readExternal(input);
    }

    /**
     * Called when writing to the database.
     *
     * @param input the stream on which to save the object.
     */
    public void writeExternal(wt.pds.PersistentStoreIfc input)
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
      // The database form carries no version long, and storage is left wholly to the superclass.
      super.writeExternal(input);
    }

    /**
     * Called when reading from the database.
     *
     * @param output the stream from which to restore the object.
     */
    public void readExternal(wt.pds.PersistentRetrieveIfc output)
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
      // Mirrors the database writer, so this path has no version check.
      super.readExternal(output);
    }

    /*--------------------------------------------------------
     *
     *  Methods that support the externalization mechanism.
     *
     *--------------------------------------------------------
     */

    /**
     * Read the current version of externalized <code>WTIncorpDateWTProdInst</code>
     * object from the stream.
     *
     * @param input the stream.
     * @param version version identifier read.
     * @param alreadyCalledSuperReadExternal <code>true</code> if the caller of this
     * method already called putting the information from the super class on the
     * stream; <code>false</code> otherwise and this method is responsible for
     * reading the information from the super class.
     * @return <code>true</code> always.
     * @throws ClassNotFoundException if one of the classes needed for
     * reading the input stream cannot be found.
     */
    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version, boolean alreadyCalledSuperReadExternal)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
      // Skipping this when the caller already read superclass state keeps that state from being
      // consumed twice, which would misalign every later read.
      if (!alreadyCalledSuperReadExternal)
        super.readExternal(input);
      // readVersion returns this value directly, so a current-version read never requests a
      // rewrite.
      return true;
    }

    /**
     * Read an older version of externalized <code>WTIncorpDateWTProdInst</code>
     * object from the stream.  No older versions are supported, so this
     * always throws.
     *
     * @param input the stream.
     * @param version version identifier read.
     * @param alreadyCalledSuperReadExternal <code>true</code> if the caller of this
     * method already read the information from the super class.
     * @param skipSuper if <code>true</code>, skip restoring the fields of all
     * superclasses of <code>_WTIncorpDateWTProdInst</code>.
     * @throws InvalidClassException always, as the stream version is not compatible.
     */
    boolean readOldVersion(java.io.ObjectInput input, long version, boolean alreadyCalledSuperReadExternal, boolean skipSuper)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
      // Any stream UID other than the current one ends here, so stored data in another layout
      // cannot be read until a reader for its UID exists. The message carries both UIDs.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: "
              + "stream classdesc externalizationVersionUID=" + version
              + " local class externalizationVersionUID="
              + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Internal method to read externalized object from an input stream.
     * This method actually does the work of evolving the object as necessary
     * and determining if a rewrite of the object is necessary.
     * <b>This method should never be called by user code or from the
     * body of another <code>_WTIncorpDateWTProdInst</code> evolution step's
     * <code>readVersion()</code> method
     * which is inheriting from this version.</b>
     * <p>
     * The general rules for enforcing this are:
     * <ul>
     * <li>If this class's current version has a <code>readVersion()</code> method,
     * make sure this is called with the <code>_WTIncorpDateWTProdInst</code> inheriting method
     * of the same name and signature.
     * <li>If this class's current version does not have a <code>readVersion()</code>,
     * make sure <code>readOldVersion()</code>, if it exists, is called with
     * the <code>_WTIncorpDateWTProdInst</code> inheriting method of the same name and signature.
     * </ul>
     *
     * @param input the stream from which to restore the object.
     * @param version version identifier read.
     * @param skipSuper if <code>true</code>, skip restoring the fields of all
     * superclasses of <code>_WTIncorpDateWTProdInst</code>; otherwise, restore the fields
     * for all of those superclasses.
     */
    protected boolean readVersion(WTIncorpDateWTProdInst thisObject, java.io.ObjectInput input, long version, boolean alreadyCalledSuperReadExternal, boolean skipSuper)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
      boolean rewriteNeeded = true;
      // The method name embeds the current UID, and this comparison is what routes to it.
      // skipSuper is passed as the flag that decides whether superclass state is read there.
      if (version == EXTERNALIZATION_VERSION_UID)
        return readVersion2454203546147727912L(input, version, skipSuper);
      // This readOldVersion always throws, so the following lines run only when an override in
      // this package accepts an older layout.
      rewriteNeeded = readOldVersion(input, version, alreadyCalledSuperReadExternal, skipSuper);
      // Only reads through PDSObjectInput request a rewrite of the evolved blobbed object, while
      // plain Java streams get none.
      if (input instanceof PDSObjectInput)
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return rewriteNeeded;
    }

    /**
     * Provides access for a subclass to read the version of this object
     * from its input stream including information from its superclass(es).
     * <p>
     * <b>This method should never be called by user code.</b>
     * This method is designed for supporting class evolution.
     * It may be used in the implementation of newer versions of the class.
     * It must not be called by the <code>readVersion()</code> method or
     * <code>readExternal()</code> methods which are handling this object's version
     * number.  Once the version is known or it has been determined that a
     * version is not an acceptable one, there is no need to call this method.
     *
     * @see #readVersion(WTIncorpDateWTProdInst, java.io.ObjectInput, long, boolean, boolean)
     * @param input the stream from which to restore the object.
     * @param version version identifier read.
     * @param skipSuper if <code>true</code>, skip restoring the fields of all
     * superclasses of <code>_WTIncorpDateWTProdInst</code>; otherwise, restore the fields
     * for all of those superclasses.
     */
    protected boolean super_readVersion_WTIncorpDateWTProdInst(_WTIncorpDateWTProdInst thisObject, java.io.ObjectInput input, long version, boolean alreadyCalledSuperReadExternal, boolean skipSuper)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
      // Bypasses this class's version check and hands the same arguments to the superclass reader.
      return super.readVersion(thisObject, input, version, alreadyCalledSuperReadExternal, skipSuper);
    }
}
