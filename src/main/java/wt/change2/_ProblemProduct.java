/*
 * Models a link whose role A is a WTPartMaster and whose role B is a ChangeIssue, with a
 * description string and federation info. Setters validate before storing. The description length
 * limit is fetched once from introspection and cached in a static field. For Java streams,
 * writeExternal writes a version tag, then the parent's fields, then the description, then
 * federatableInfo. federatableInfo is skipped for PDSObjectOutput. readExternal checks the tag in
 * readVersion and reads the same values back in the same order. The database mapping stores and
 * loads only the description column on top of the parent's columns.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.fc.fcResource;
import wt.introspection.introspectionResource;
import wt.ufid.FederatableInfo;

// The Java class _ProblemProduct is externalizable
public abstract class _ProblemProduct extends wt.vc.ObjectToVersionLink implements RelatedProductData, ProblemProductIfc, Externalizable {
  final static long serialVersionUID = 1L;

  final static String RESOURCE = "wt.change2.change2Resource";
  final static String CLASSNAME = ProblemProduct.class.getName();

  
  public final static String WTPART_MASTER_ROLE = "theWTPartMaster";
  
  /**
   * Casts the role A object, so a role A object of any other class raises ClassCastException here.
   */
  public wt.part.WTPartMaster getWTPartMaster() {
    return (wt.part.WTPartMaster)getRoleAObject();
  }

  public void setWTPartMaster(wt.part.WTPartMaster inValue) throws wt.util.WTPropertyVetoException {
    setRoleAObject(inValue);
  }
  
  
  public final static String CHANGE_ISSUE_ROLE = "theChangeIssue";
  
  /**
   * Casts the role B object, so this fails with ClassCastException if role B holds anything other
   * than a ChangeIssue.
   */
  public ChangeIssue getChangeIssue() {
    return (ChangeIssue)getRoleBObject();
  }

  public void setChangeIssue(ChangeIssue inValue) throws wt.util.WTPropertyVetoException {
    setRoleBObject(inValue);
  }
  

  public String getConceptualClassname() {
    return CLASSNAME;
  }
  
  public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
    return wt.introspection.WTIntrospector.getClassInfo (getConceptualClassname()) ;
  }
  
  /**
   * Prefers the introspected display name. If introspection fails, it falls back to a label built
   * from the conceptual class name, so a value is still returned.
   */
  public String getType() {
    try {
          return this.getClassInfo().getDisplayName();
    } catch (wt.introspection.WTIntrospectionException e) {
            return wt.util.WTStringUtilities.tail (getConceptualClassname(), '.');
    }
  }
  
  /**
   * The value -1 marks the limit as not loaded yet. Any value below 1 makes descriptionValidate
   * look it up again. Because the field is static, one loaded limit serves every instance.
   */
  static int DESCRIPTION_UPPER_LIMIT = -1;
  String description;
  public String getDescription() {
    return description;
  }
  public void setDescription(String inValue) throws wt.util.WTPropertyVetoException {
    descriptionValidate(inValue);
    description = inValue;
  }
  void descriptionValidate(String inValue) throws wt.util.WTPropertyVetoException {
    if (DESCRIPTION_UPPER_LIMIT < 1) {
      try {
        wt.introspection.ClassInfo classInfo = wt.introspection.WTIntrospector.getClassInfo (CLASSNAME);
        DESCRIPTION_UPPER_LIMIT = ((Integer)classInfo.getPropertyDescriptor ("description").getValue ("UpperLimit")).intValue ();
      } catch (wt.introspection.WTIntrospectionException e) {
        // Used when the class metadata cannot be read, so validation still applies some limit.
        DESCRIPTION_UPPER_LIMIT = 500;
      }
    }
    // A null description is accepted without any length check.
    if (inValue != null) {
      String stringValue = inValue.toString();
      if (!wt.fc.PersistenceHelper.checkStoredLength(stringValue, DESCRIPTION_UPPER_LIMIT, true)) {
        // The limit shown in the message is the smaller of the configured limit and
        // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For example, a configured limit of 500
        // against a quotient of 1000 reports 500.
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName (CLASSNAME, "description"), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new java.beans.PropertyChangeEvent (this, "description", description, inValue));
      }
    }
  }

  FederatableInfo federatableInfo;
  public FederatableInfo getFederatableInfo() {
    return federatableInfo;
  }
  public void setFederatableInfo(FederatableInfo inValue) throws wt.util.WTPropertyVetoException {
    federatableInfoValidate(inValue);
    federatableInfo = inValue;
  }
  void federatableInfoValidate(FederatableInfo inValue) throws wt.util.WTPropertyVetoException {
    // Null is always rejected. This field may not be cleared, and the veto event carries the old
    // and the proposed value.
    if (inValue == null) {
      throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName (CLASSNAME, "federatableInfo") }, new java.beans.PropertyChangeEvent (this, "federatableInfo", federatableInfo, inValue));
    }
  }
  
  
  /**
   * This is the first long in the stream form. readVersion accepts only this value and sends any
   * other value to readOldVersion, which throws.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 8717412865365278495L;
  public void writeExternal(java.io.ObjectOutput output)
                throws java.io.IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    // Parent fields must come before description and federatableInfo, because
    // readVersion8717412865365278495L reads them back in exactly this order.
    super.writeExternal(output);
    output.writeObject(description);
    // When the output is a PDSObjectOutput, federatableInfo is left out of the stream. The read
    // side applies the same test, so both sides stay aligned.
    if (!(output instanceof wt.pds.PDSObjectOutput)) {
      output.writeObject(federatableInfo);
    }
  }

  /**
   * Gives subclasses that override writeExternal a way to reach the ObjectToVersionLink form
   * directly, bypassing this class's fields.
   */
  protected void super_writeExternal_ProblemProduct(java.io.ObjectOutput output)
                throws java.io.IOException {
    super.writeExternal(output);
  }

  public void readExternal(java.io.ObjectInput input)
                throws java.io.IOException, java.lang.ClassNotFoundException {
    long version = input.readLong();
    // wasSuperRead is false, so the versioned reader reads the parent's fields first.
    readVersion((ProblemProduct)this, input, version, false,  false);
  }

  protected void super_readExternal_ProblemProduct(java.io.ObjectInput input)
                throws java.io.IOException, java.lang.ClassNotFoundException {
    super.readExternal(input);
  }

  public void writeExternal(wt.pds.PersistentStoreIfc output)
                throws SQLException, wt.pom.DatastoreException {
    super.writeExternal(output);

    // Only the description gets a column. federatableInfo is not stored through this mapping.
    output.setString("description", description);
  }

  public void readExternal(wt.pds.PersistentRetrieveIfc input)
                throws SQLException, wt.pom.DatastoreException {
    super.readExternal(input);

    description = input.getString("description");
  }

  boolean readVersion8717412865365278495L(java.io.ObjectInput input, long version, boolean wasSuperRead) throws IOException, ClassNotFoundException {
    // Skipped when a caller has already read the parent's part, so that part is not consumed from
    // the stream twice.
    if (!wasSuperRead) {
      super.readExternal(input);
    }
    description = (String)input.readObject();
    if (!(input instanceof wt.pds.PDSObjectInput)) {
      federatableInfo = (FederatableInfo)input.readObject();
    }

    return true;
  }

  protected boolean readVersion(ProblemProduct theObject, java.io.ObjectInput input, long version, boolean wasSuperRead, boolean wereAnyNewFieldsNonDefault) throws IOException, ClassNotFoundException {
    int thisVersion = 1;

    if (version == EXTERNALIZATION_VERSION_UID) {
      return readVersion8717412865365278495L(input, version, wereAnyNewFieldsNonDefault);
    }
    boolean wereAnyOfHisParentsFieldsNonDefault =  readOldVersion(input, version, wasSuperRead, wereAnyNewFieldsNonDefault);
    if (input instanceof wt.pds.PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return wereAnyOfHisParentsFieldsNonDefault;
  }
  /**
   * Lets a subclass that overrides readVersion still invoke the parent class's version of it.
   */
  protected boolean super_readVersion_ProblemProduct(_ProblemProduct theObject, java.io.ObjectInput input, long version, boolean wasSuperRead, boolean wereAnyNewFieldsNonDefault) throws IOException, ClassNotFoundException {
    return super.readVersion(theObject, input, version, wasSuperRead, wereAnyNewFieldsNonDefault);
  }
  boolean readOldVersion(java.io.ObjectInput input, long version, boolean wasSuperRead, boolean wereAnyNewFieldsNonDefault) throws IOException, ClassNotFoundException {
    // Any stored tag other than the current one ends here. The message lists both values so the
    // mismatch can be seen.
    throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
