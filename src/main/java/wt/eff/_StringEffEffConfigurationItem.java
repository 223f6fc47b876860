package wt.eff;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTStringUtilities;

/**
 * Generated base for a ForeignKeyLink whose role A is a StringEff and whose role B is an
 * EffConfigurationItem. The class adds no fields of its own, so both serialization paths carry
 * only the version UID and the superclass data.
 */
public abstract class _StringEffEffConfigurationItem
   extends wt.fc.ForeignKeyLink
   implements Externalizable {


   static final long serialVersionUID = 1;


   static final String RESOURCE = "wt.eff.effResource";


   static final String CLASSNAME = wt.eff.StringEffEffConfigurationItem.class.getName();


   /**
    * Role name of side A of the link.
    **/

   public static final String EFF_ROLE = "eff";


   /**
    * Role name of side B of the link.
    **/

   public static final String EFF_CONTEXT_ROLE = "effContext";


   /**
    * Gets the object associated with side A of this link.
    *
    * @return <I>StringEff</I>
    **/

   public StringEff getEff() {
      // If role A holds an object that is not a StringEff, the cast throws ClassCastException.
      return (StringEff)getRoleAObject();
   }


   /**
    * Sets the object associated with side A of this link.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setEff(StringEff _newA)
    throws wt.util.WTPropertyVetoException {

      setRoleAObject(_newA);
   }


   /**
    * Gets the object associated with side B of this link.
    *
    * @return <I>EffConfigurationItem</I>
    **/

   public EffConfigurationItem getEffContext() {
      // If role B holds an object that is not an EffConfigurationItem, the cast throws
      // ClassCastException.
      return (EffConfigurationItem)getRoleBObject();
   }


   /**
    * Sets the object associated with side B of this link.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setEffContext(EffConfigurationItem _newB)
    throws wt.util.WTPropertyVetoException {

      setRoleBObject(_newB);
   }


   /**
    * Getter for the fully qualified name of the class that this object represents.
    *
    * @return String
    **/

   public String getConceptualClassname() {

      return CLASSNAME;
   }


   /**
    * @exception WTIntrospectionException
    * @return ClassInfo
    **/

   public ClassInfo getClassInfo()
    throws WTIntrospectionException {

      return WTIntrospector.getClassInfo(getConceptualClassname());
   }


   /**
    * @return String
    **/

   public String getType() {

      try {
         return getClassInfo().getDisplayName();
      }
      catch (WTIntrospectionException exception) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }


   /**
    * Writes the version number and then the superclass data to the given stream.
    * @param _out the stream to write to
    * @exception IOException
    **/

   public void writeExternal(java.io.ObjectOutput _out)
    throws java.io.IOException {

      // The version must precede the superclass data, because readExternal reads this long first
      // to choose the reader.
      _out.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(_out);
   }


   /**
    * Calls the superclass writeExternal directly.
    * @param _out the stream to write to
    * @exception IOException
    **/

   protected void super_writeExternal_StringEffEffConfigurationItem(java.io.ObjectOutput _out)
    throws java.io.IOException {

      // This lets a subclass reach the ForeignKeyLink implementation directly, skipping the
      // version prefix written by this class's override.
      super.writeExternal(_out);
   }


   /**
    * Reads the version number and then the object data from the given stream.
    * @param _in the stream to read from
    * @exception IOException
    * @exception ClassNotFoundException
    **/

   public void readExternal(java.io.ObjectInput _in)
    throws java.io.IOException,
   java.lang.ClassNotFoundException {

      long _version = _in.readLong();
      // The cast assumes every instance is a StringEffEffConfigurationItem.
      readVersion((wt.eff.StringEffEffConfigurationItem)this, _in, _version, false, false);
   }


   /**
    * Calls the superclass readExternal directly.
    * @param _in the stream to read from
    * @exception IOException
    * @exception ClassNotFoundException
    **/

   protected void super_readExternal_StringEffEffConfigurationItem(java.io.ObjectInput _in)
    throws java.io.IOException, java.lang.ClassNotFoundException {

      super.readExternal(_in);
   }


   /**
    * This is the method that PDS calls when it stores an object into the
    database.
    * @param store an object describing how to write to the database
    **/

   public void writeExternal(PersistentStoreIfc store)
    throws java.sql.SQLException, wt.pom.DatastoreException {

      // The class has no columns of its own, so the PDS path is entirely the superclass's.
      super.writeExternal(store);
   }


   /**
    * This is the method that PDS calls when it initializes an object from a row in the database.
    * @param retrieve an object describing how to read from the database
    **/

   public void readExternal(PersistentRetrieveIfc retrieve)
    throws java.sql.SQLException, wt.pom.DatastoreException {

      super.readExternal(retrieve);
   }




   /**
    * This is the first long of the stream form. Any other value is rejected through
    * readOldVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;


   /**
    * Reads the data written in the current externalization version.
    * @param _in The ObjectInput to read from
    * @param _version The version number to process
    * @param _skipSuper If true, do not call superclass readExternal
    * @exception IOException
    * @exception ClassNotFoundException
    **/

   boolean readVersion2454203546147727912L(java.io.ObjectInput _in, long _version, boolean _skipSuper)
    throws java.io.IOException, java.lang.ClassNotFoundException {

      // When _skipSuper is true, nothing beyond the version UID is consumed from the stream.
      if (!_skipSuper) {
         super.readExternal(_in);
      }
      return true;
   }


   /**
    * Reads the object in the given externalization version.
    * @param _obj the object to restore
    * @param _in The ObjectInput to read from
    * @param _version The version number to process
    * @param _readLocalVars passed on to readOldVersion
    * @param _skipSuper If true, do not call superclass readExternal
    * @exception IOException
    * @exception ClassNotFoundException
    **/

   protected boolean readVersion(wt.eff.StringEffEffConfigurationItem _obj, java.io.ObjectInput _in, long _version, boolean _readLocalVars, boolean _skipSuper)
    throws java.io.IOException, java.lang.ClassNotFoundException {

      int i = 1;
      if (_version == EXTERNALIZATION_VERSION_UID) {
         return readVersion2454203546147727912L(_in, _version, _skipSuper);
      }
      else {
         // readOldVersion always throws in this class, so the rewrite request runs only if an
         // override in the package returns normally.
         boolean _doRewrite = readOldVersion(_in, _version, _readLocalVars, _skipSuper);
         if (_in instanceof PDSObjectInput) {
            // In PDS case, request that the evolved blob be rewritten.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
         return _doRewrite;
      }
   }


   /**
    * Calls the superclass readVersion directly.
    * @param _obj the object to restore
    * @param _in The ObjectInput to read from
    * @param _version The version number to process
    * @param _readLocalVars passed on to the superclass
    * @param _skipSuper passed on to the superclass
    * @exception IOException
    * @exception ClassNotFoundException
    **/

   protected boolean super_readVersion_StringEffEffConfigurationItem(_StringEffEffConfigurationItem _obj, java.io.ObjectInput _in, long _version, boolean _readLocalVars, boolean _skipSuper)
    throws java.io.IOException, java.lang.ClassNotFoundException {

      // This reaches the ForeignKeyLink readVersion, bypassing the version dispatch defined in
      // this class.
      return super.readVersion(_obj, _in, _version, _readLocalVars, _skipSuper);
   }


   /**
    * Reads an older externalization version; no older version is supported.
    * @param _in The ObjectInput to read from
    * @param _version The version number to process
    * @param _readLocalVars unused
    * @param _skipSuper unused
    * @exception IOException always, as InvalidClassException
    * @exception ClassNotFoundException
    **/

   boolean readOldVersion(java.io.ObjectInput _in, long _version, boolean _readLocalVars, boolean _skipSuper)
    throws java.io.IOException, java.lang.ClassNotFoundException {

      throw new InvalidClassException(CLASSNAME,
      "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + _version +
      " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }

}
