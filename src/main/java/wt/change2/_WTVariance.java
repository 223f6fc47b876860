/*
 * Holds the stored attributes of a variance change issue: an owner principal, four free-text
 * effect and action fields, a reason, an approved quantity, a category enumeration and type info,
 * plus a name and number read through the master object. Each setter runs its validate method
 * first and assigns only when no WTPropertyVetoException is thrown, so a vetoed value leaves the
 * field unchanged. Text length limits are looked up from introspection metadata and cached in
 * static fields shared by all instances. The same fields travel two ways: as a versioned blob
 * through ObjectOutput and ObjectInput, whose write and read orders must match, and as named
 * columns through the PDS store and retrieve interfaces.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.introspectionResource;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;

public abstract  class _WTVariance
extends wt.change2.ChangeIssue
implements wt.access.IdentityAccessControlled, WTVarianceTypeInterface, Externalizable 
 {
  static final long serialVersionUID =  1L;
  final static String RESOURCE = "wt.change2.change2Resource";
  /**
   * CLASSNAME names the concrete WTVariance class rather than this abstract base, so introspection
   * lookups, display names and veto messages all resolve against WTVariance.
   */
  final static String CLASSNAME =  wt.change2.WTVariance.class.getName();

  public  final static String VARIANCE_OWNER = "varianceOwner";
  /** Property varianceOwner.  **/
  wt.org.WTPrincipalReference varianceOwner;

  public wt.org.WTPrincipalReference getVarianceOwner (  ) { 
    return this.varianceOwner;
  }

  public  void setVarianceOwner (   wt.org.WTPrincipalReference varianceOwner  )
       throws wt.util.WTPropertyVetoException

    {
      // Validation runs before the assignment, so a rejected null leaves the previous owner in
      // place.
      varianceOwnerValidate ( varianceOwner ) ;

      this.varianceOwner = varianceOwner;
    }

  /**
   * Rejects only null; the veto carries a PropertyChangeEvent holding both the current and the
   * proposed owner.
   */
  void varianceOwnerValidate (   wt.org.WTPrincipalReference varianceOwner  )
        throws wt.util.WTPropertyVetoException
   {
  /** Examine the specified value against the property's basic constraints.
    * @param varianceOwner - the property's value to validate.
    */  if ( varianceOwner == null ) throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",fcResource.NULL_VALUE,
      new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,"varianceOwner")},new java.beans.PropertyChangeEvent(this,"varianceOwner",this.varianceOwner,varianceOwner)
     ) ;}


  /**
   * Cached maximum stored length for correctiveAction; -1 means not yet resolved, and because the
   * field is static, the value it resolves to serves every instance.
   */
  static   int CORRECTIVE_ACTION_UPPER_LIMIT =  -1;

  public  final static String CORRECTIVE_ACTION = "correctiveAction";
  /** Property correctiveAction.  **/
  String correctiveAction;

  public String getCorrectiveAction (  ) { 
    return this.correctiveAction;
  }

  public  void setCorrectiveAction (   String correctiveAction  )
       throws wt.util.WTPropertyVetoException

    {
      correctiveActionValidate ( correctiveAction ) ;

      this.correctiveAction = correctiveAction;
    }

  void correctiveActionValidate (   String correctiveAction  )
        throws wt.util.WTPropertyVetoException
   {
  /** Examine the specified value against the property's basic constraints.
    * @param correctiveAction - the property's value to validate.
    */  try{
       // Any cached value below 1 triggers the introspection lookup, so the lookup repeats on each
       // call until a positive limit is cached.
       if (CORRECTIVE_ACTION_UPPER_LIMIT < 1)
     {    
      wt.introspection.ClassInfo classinfo = wt.introspection.WTIntrospector.getClassInfo(CLASSNAME);
        Object obj = classinfo.getPropertyDescriptor("correctiveAction").getValue("UpperLimit");
        // The "UpperLimit" descriptor value is cast to Integer, and its int value becomes the
        // cached limit.
        CORRECTIVE_ACTION_UPPER_LIMIT = ( (Integer) obj).intValue();
     }       } catch (wt.introspection.WTIntrospectionException e){
     // If introspection fails, 4000 is cached instead; since 4000 is not below 1, no further
     // lookup is attempted.
     CORRECTIVE_ACTION_UPPER_LIMIT = 4000;
     }
     // A null value skips the length check; otherwise checkStoredLength gets the value, the cached
     // limit and true, and a false result vetoes the value.
     if (correctiveAction != null && (!wt.fc.PersistenceHelper.checkStoredLength(correctiveAction.toString(), CORRECTIVE_ACTION_UPPER_LIMIT, true)))
     {
          throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
             introspectionResource.UPPER_LIMIT,
             new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,"correctiveAction"),
             String.valueOf(Math.min(CORRECTIVE_ACTION_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
             new java.beans.PropertyChangeEvent(this,"correctiveAction",this.correctiveAction,correctiveAction));}}


  /**
   * Same caching scheme as CORRECTIVE_ACTION_UPPER_LIMIT, kept separately for effectOnCost.
   */
  static   int EFFECT_ON_COST_UPPER_LIMIT =  -1;

  public  final static String EFFECT_ON_COST = "effectOnCost";
  /** Property effectOnCost.  **/
  String effectOnCost;

  public String getEffectOnCost (  ) { 
    return this.effectOnCost;
  }

  public  void setEffectOnCost (   String effectOnCost  )
       throws wt.util.WTPropertyVetoException

    {
      effectOnCostValidate ( effectOnCost ) ;

      this.effectOnCost = effectOnCost;
    }

  void effectOnCostValidate (   String effectOnCost  )
        throws wt.util.WTPropertyVetoException
   {
  /** Examine the specified value against the property's basic constraints.
    * @param effectOnCost - the property's value to validate.
    */  try{
       if (EFFECT_ON_COST_UPPER_LIMIT < 1)
     {    
      wt.introspection.ClassInfo classinfo = wt.introspection.WTIntrospector.getClassInfo(CLASSNAME);
        Object obj = classinfo.getPropertyDescriptor("effectOnCost").getValue("UpperLimit");
        EFFECT_ON_COST_UPPER_LIMIT = ( (Integer) obj).intValue();
     }       } catch (wt.introspection.WTIntrospectionException e){
     // Each field has its own cache, so a fallback to 4000 here leaves the limits of the other
     // text fields untouched.
     EFFECT_ON_COST_UPPER_LIMIT = 4000;
     }
     if (effectOnCost != null && (!wt.fc.PersistenceHelper.checkStoredLength(effectOnCost.toString(), EFFECT_ON_COST_UPPER_LIMIT, true)))
     {
          throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
             introspectionResource.UPPER_LIMIT,
             new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,"effectOnCost"),
             String.valueOf(Math.min(EFFECT_ON_COST_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
             new java.beans.PropertyChangeEvent(this,"effectOnCost",this.effectOnCost,effectOnCost));}}


  /**
   * Same caching scheme, kept separately for effectOnSchedule.
   */
  static   int EFFECT_ON_SCHEDULE_UPPER_LIMIT =  -1;

  public  final static String EFFECT_ON_SCHEDULE = "effectOnSchedule";
  /** Property effectOnSchedule.  **/
  String effectOnSchedule;

  public String getEffectOnSchedule (  ) { 
    return this.effectOnSchedule;
  }

  public  void setEffectOnSchedule (   String effectOnSchedule  )
       throws wt.util.WTPropertyVetoException

    {
      effectOnScheduleValidate ( effectOnSchedule ) ;

      this.effectOnSchedule = effectOnSchedule;
    }

  void effectOnScheduleValidate (   String effectOnSchedule  )
        throws wt.util.WTPropertyVetoException
   {
  /** Examine the specified value against the property's basic constraints.
    * @param effectOnSchedule - the property's value to validate.
    */  try{
       if (EFFECT_ON_SCHEDULE_UPPER_LIMIT < 1)
     {    
      wt.introspection.ClassInfo classinfo = wt.introspection.WTIntrospector.getClassInfo(CLASSNAME);
        Object obj = classinfo.getPropertyDescriptor("effectOnSchedule").getValue("UpperLimit");
        EFFECT_ON_SCHEDULE_UPPER_LIMIT = ( (Integer) obj).intValue();
     }       } catch (wt.introspection.WTIntrospectionException e){
     EFFECT_ON_SCHEDULE_UPPER_LIMIT = 4000;
     }
     if (effectOnSchedule != null && (!wt.fc.PersistenceHelper.checkStoredLength(effectOnSchedule.toString(), EFFECT_ON_SCHEDULE_UPPER_LIMIT, true)))
     {
          throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
             introspectionResource.UPPER_LIMIT,
             new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,"effectOnSchedule"),
             String.valueOf(Math.min(EFFECT_ON_SCHEDULE_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
             new java.beans.PropertyChangeEvent(this,"effectOnSchedule",this.effectOnSchedule,effectOnSchedule));}}


  /**
   * Same caching scheme, kept separately for effectOnSupport.
   */
  static   int EFFECT_ON_SUPPORT_UPPER_LIMIT =  -1;

  public  final static String EFFECT_ON_SUPPORT = "effectOnSupport";
  /** Property effectOnSupport.  **/
  String effectOnSupport;

  public String getEffectOnSupport (  ) { 
    return this.effectOnSupport;
  }

  public  void setEffectOnSupport (   String effectOnSupport  )
       throws wt.util.WTPropertyVetoException

    {
      effectOnSupportValidate ( effectOnSupport ) ;

      this.effectOnSupport = effectOnSupport;
    }

  void effectOnSupportValidate (   String effectOnSupport  )
        throws wt.util.WTPropertyVetoException
   {
  /** Examine the specified value against the property's basic constraints.
    * @param effectOnSupport - the property's value to validate.
    */  try{
       if (EFFECT_ON_SUPPORT_UPPER_LIMIT < 1)
     {    
      wt.introspection.ClassInfo classinfo = wt.introspection.WTIntrospector.getClassInfo(CLASSNAME);
        Object obj = classinfo.getPropertyDescriptor("effectOnSupport").getValue("UpperLimit");
        EFFECT_ON_SUPPORT_UPPER_LIMIT = ( (Integer) obj).intValue();
     }       } catch (wt.introspection.WTIntrospectionException e){
     EFFECT_ON_SUPPORT_UPPER_LIMIT = 4000;
     }
     if (effectOnSupport != null && (!wt.fc.PersistenceHelper.checkStoredLength(effectOnSupport.toString(), EFFECT_ON_SUPPORT_UPPER_LIMIT, true)))
     {
          throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
             introspectionResource.UPPER_LIMIT,
             new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,"effectOnSupport"),
             String.valueOf(Math.min(EFFECT_ON_SUPPORT_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
             new java.beans.PropertyChangeEvent(this,"effectOnSupport",this.effectOnSupport,effectOnSupport));}}


  /**
   * Same caching scheme, kept separately for reason, which alone among the text fields also has a
   * lower bound.
   */
  static   int REASON_UPPER_LIMIT =  -1;

  public  final static String REASON = "reason";
  /** Property reason.  **/
  String reason;

  public String getReason (  ) { 
    return this.reason;
  }

  public  void setReason (   String reason  )
       throws wt.util.WTPropertyVetoException

    {
      reasonValidate ( reason ) ;

      this.reason = reason;
    }

  void reasonValidate (   String reason  )
        throws wt.util.WTPropertyVetoException
   {
  /** Examine the specified value against the property's basic constraints.
    * @param reason - the property's value to validate.
    */  try{
       if (REASON_UPPER_LIMIT < 1)
     {    
      wt.introspection.ClassInfo classinfo = wt.introspection.WTIntrospector.getClassInfo(CLASSNAME);
        Object obj = classinfo.getPropertyDescriptor("reason").getValue("UpperLimit");
        REASON_UPPER_LIMIT = ( (Integer) obj).intValue();
     }       } catch (wt.introspection.WTIntrospectionException e){
     REASON_UPPER_LIMIT = 4000;
     }
     // The upper bound is checked first; only a value that passes it reaches the empty-string
     // check below.
     if (reason != null && (!wt.fc.PersistenceHelper.checkStoredLength(reason.toString(), REASON_UPPER_LIMIT, true)))
     {
          throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
             introspectionResource.UPPER_LIMIT,
             new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,"reason"),
             String.valueOf(Math.min(REASON_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
             new java.beans.PropertyChangeEvent(this,"reason",this.reason,reason));}
     // A null reason passes both checks, but an empty string is vetoed with LOWER_LIMIT and a
     // minimum of "1"; for example, "" has length 0, which is below 1, so it is rejected, while
     // "x" has length 1 and is kept.
     if  ( (reason != null) && (reason.toString().length() < 1) )
    {
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
           introspectionResource.LOWER_LIMIT,
           new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,"reason"), "1"},
           new java.beans.PropertyChangeEvent(this,"reason",this.reason,reason));
    }}


  /**
   * Defaults to 0.0, which the validator accepts because only values below zero are rejected.
   */
  double approvedQuantity =  0.0 ;

  public  final static String APPROVED_QUANTITY = "approvedQuantity";
  /** Property approvedQuantity.  **/
  public double getApprovedQuantity (  ) { 
    return this.approvedQuantity;
  }

  public  void setApprovedQuantity (   double approvedQuantity  )
       throws wt.util.WTPropertyVetoException

    {
      approvedQuantityValidate ( approvedQuantity ) ;

      this.approvedQuantity = approvedQuantity;
    }

  void approvedQuantityValidate (   double approvedQuantity  )
        throws wt.util.WTPropertyVetoException
   {
  /** Examine the specified value against the property's basic constraints.
    * @param approvedQuantity - the property's value to validate.
    */  if  ( approvedQuantity < 0 )
    {
      // For example, -0.5 is vetoed with lower limit "0", while 0.0 and any positive amount pass;
      // both the old and the new values are boxed as Double for the change event.
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
           introspectionResource.LOWER_LIMIT,
           new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME,"approvedQuantity"), "0"},
           new java.beans.PropertyChangeEvent(this,"approvedQuantity",java.lang.Double.valueOf(this.approvedQuantity),java.lang.Double.valueOf(approvedQuantity)));
    }}


  /**
   * The constant's value is "theVarianceCategory", which is also the column name used by the PDS
   * read and write below, while the accessors are named getVarianceCategory and
   * setVarianceCategory.
   */
  public  final static String VARIANCE_CATEGORY = "theVarianceCategory";
  /** Property theVarianceCategory.  **/
  wt.change2.VarianceCategory theVarianceCategory;

  public VarianceCategory getVarianceCategory (  ) { 
    return this.theVarianceCategory;
  }

  public  void setVarianceCategory (   VarianceCategory theVarianceCategory  )
       throws wt.util.WTPropertyVetoException

    {
      theVarianceCategoryValidate ( theVarianceCategory ) ;

      this.theVarianceCategory = theVarianceCategory;
    }

  /**
   * Checks nothing, so any category, including null, is accepted.
   */
  void theVarianceCategoryValidate (   VarianceCategory theVarianceCategory  )
        throws wt.util.WTPropertyVetoException
   {
  /** No constraints are checked for this property.
    * @param theVarianceCategory - the property's value to validate.
    */}


  /**
   * "master>name" marks name as a property kept on the master object and reached through
   * getMaster().
   */
  public  final static String NAME = "master>name";

  /** accessor for name **/
  public String getName (  ) { 
    try
      {
        // A NullPointerException from this chain, as when getMaster() returns null, is caught and
        // turned into a null name.
        return ((WTVarianceMaster)getMaster ( ) ).getName ( ) ;
      }
    catch  ( java.lang.NullPointerException nullpointerexception )
      {
        return null;
      }
    }


  /** setter for name **/
  public void setName (   String name  )
       throws wt.util.WTPropertyVetoException {  ((WTVarianceMaster)getMaster ( ) ).setName (   name  ) ;}

  /**
   * Number, like name, lives on the master; the getter returns null when the master is null, while
   * setName and setNumber dereference the master directly and so need one to be set.
   */
  public  final static String NUMBER = "master>number";

  /** accessor for number **/
  public String getNumber (  ) { 
    try
      {
        return ((WTVarianceMaster)getMaster ( ) ).getNumber ( ) ;
      }
    catch  ( java.lang.NullPointerException nullpointerexception )
      {
        return null;
      }
    }


  /** setter for number **/
  public void setNumber (   String number  )
       throws wt.util.WTPropertyVetoException {  ((WTVarianceMaster)getMaster ( ) ).setNumber (   number  ) ;}


    /**
     * Each instance starts with its own new WTVarianceTypeInfo; the setter replaces it without any
     * validation.
     */
    WTVarianceTypeInfo typeInfoWTVariance  =   new WTVarianceTypeInfo ( )  ;

    public  WTVarianceTypeInfo getTypeInfoWTVariance ( ) {
       return typeInfoWTVariance;}

    public  void setTypeInfoWTVariance (   WTVarianceTypeInfo arg_typeInfoWTVariance  ) {
    typeInfoWTVariance =   arg_typeInfoWTVariance ;}

  public String getConceptualClassname (  ) {return CLASSNAME;}

  public wt.introspection.ClassInfo getClassInfo (  ) throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo ( getConceptualClassname (  ) ) ;
  }

  /**
   * Prefers the introspected display name and, when introspection throws, falls back to the tail
   * of the conceptual class name split at '.'.
   */
  public String getType (  ) {
      try	{
         return getClassInfo (  ) .getDisplayName (  ) ;
      }	catch ( wt.introspection.WTIntrospectionException e )
      {
      return wt.util.WTStringUtilities.tail (  getConceptualClassname (  )  ,  '.' ) ;
      }
  }


  /**
   * Written first in every blob so that readVersion can pick the matching field layout.
   */
  public  final static long EXTERNALIZATION_VERSION_UID =     5944983663853012448L;


  public void writeExternal ( ObjectOutput output ) throws IOException
  {
    // The version must come before the superclass state, because readExternal reads this long
    // before anything else.
    output.writeLong ( EXTERNALIZATION_VERSION_UID );

    super.writeExternal ( output );
    // The field order from here on must match readVersion5944983663853012448L exactly: quantity,
    // the five strings, category, type info, owner.
    output . writeDouble ( approvedQuantity );
    output.writeObject ( correctiveAction );
    output.writeObject ( effectOnCost );
    output.writeObject ( effectOnSchedule );
    output.writeObject ( effectOnSupport );
    output.writeObject ( reason );
    // The category is written as its string value, or as null, and is rebuilt from that string on
    // read.
    output.writeObject (  (theVarianceCategory == null) ? null : theVarianceCategory.getStringValue ( )  ) ;

    output.writeObject ( typeInfoWTVariance );
    output.writeObject ( varianceOwner );
  }

/** Calls the superclass writeExternal directly. **/
protected void super_writeExternal_WTVariance (   ObjectOutput output ) throws IOException
  {
    super.writeExternal ( output);
  }


  public void readExternal ( ObjectInput input ) throws IOException, ClassNotFoundException
  {
    long version = input.readLong();

    // Passes false for both inheriting and superCall, so the matching reader also reads the
    // superclass state.
    readVersion (  (wt.change2.WTVariance)this, input, version, false, false );
  }

/** Calls the superclass readExternal directly. **/
protected void super_readExternal_WTVariance (   ObjectInput input ) throws IOException,
ClassNotFoundException 
  {
    super.readExternal ( input);
  }


  public void writeExternal ( PersistentStoreIfc output) throws SQLException, DatastoreException
  {
    // Columns are written by name, so unlike the blob their order carries no meaning; here the
    // category is stored through toString().
    super.writeExternal(output);
    output.setDouble ( "approvedQuantity", approvedQuantity );
    output.setString ( "correctiveAction", correctiveAction );
    output.setString ( "effectOnCost", effectOnCost );
    output.setString ( "effectOnSchedule", effectOnSchedule );
    output.setString ( "effectOnSupport", effectOnSupport );
    output.setString ( "reason", reason );
    output.setString ( "theVarianceCategory", (theVarianceCategory == null) ? null : theVarianceCategory.toString() );
    output.writeObject (  "typeInfoWTVariance", typeInfoWTVariance, WTVarianceTypeInfo.class, true  );
    output.writeObject (  "varianceOwner", varianceOwner, wt.org.WTPrincipalReference.class, true  );

  }

  public void readExternal ( PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException 
  {
      super.readExternal ( retrieve );
      approvedQuantity = retrieve.getDouble ( "approvedQuantity" );
      correctiveAction = (String)retrieve.getString ( "correctiveAction" );
      effectOnCost = (String)retrieve.getString ( "effectOnCost" );
      effectOnSchedule = (String)retrieve.getString ( "effectOnSchedule" );
      effectOnSupport = (String)retrieve.getString ( "effectOnSupport" );
      reason = (String)retrieve.getString ( "reason" );
      // A null column leaves theVarianceCategory at its current value, because no assignment
      // happens in that case.
      String theVarianceCategory_INfileString = retrieve.getString ("theVarianceCategory");
      if (theVarianceCategory_INfileString != null)
      {
         // first see if the stored value matches a constrained value;
         // if not, convert it to the enumerated type.
         theVarianceCategory = (VarianceCategory)ClassInfo.getConstrainedEnum(this.getClass(), "theVarianceCategory", theVarianceCategory_INfileString);
         // The constrained-enum lookup comes first; only when it returns null is the string
         // converted with toVarianceCategory.
         if (theVarianceCategory == null)
          theVarianceCategory = (VarianceCategory)VarianceCategory.toVarianceCategory(theVarianceCategory_INfileString);
      }
      typeInfoWTVariance = (WTVarianceTypeInfo)retrieve.readObject (  "typeInfoWTVariance", typeInfoWTVariance, WTVarianceTypeInfo.class, true );
      varianceOwner = (wt.org.WTPrincipalReference)retrieve.readObject (  "varianceOwner", varianceOwner, wt.org.WTPrincipalReference.class, true );

  }


  /**
   * Reads the layout written by writeExternal(ObjectOutput) under the current UID; when inheriting
   * is true, the superclass state is skipped for callers that have already read it.
   */
  boolean readVersion5944983663853012448L ( ObjectInput input, long version, boolean inheriting )throws  IOException, ClassNotFoundException
  {
    if  (!inheriting )
      super.readExternal ( input );

    approvedQuantity = input . readDouble ();
    correctiveAction = (String)input.readObject ( );
    effectOnCost = (String)input.readObject ( );
    effectOnSchedule = (String)input.readObject ( );
    effectOnSupport = (String)input.readObject ( );
    reason = (String)input.readObject ( );
     String theVarianceCategory_INfileString =  (String)input.readObject();
     try {
      // Tries the generic enumerated-type conversion first and falls back to
      // VarianceCategory.toVarianceCategory when it throws WTInvalidParameterException.
      theVarianceCategory = (VarianceCategory)EnumeratedTypeUtil.toEnumeratedType(theVarianceCategory_INfileString);
     } catch (WTInvalidParameterException e) {
      theVarianceCategory = VarianceCategory.toVarianceCategory(theVarianceCategory_INfileString);
     }

    typeInfoWTVariance = (WTVarianceTypeInfo)input.readObject ( );
    varianceOwner = (wt.org.WTPrincipalReference)input.readObject ( );
    return true;
  }


  /**
   * Picks a reader by UID: the current UID reads this layout, -6689303187098566910L is handed to
   * WTVariance's own reader, and any other value goes to readOldVersion; superCall is passed on as
   * the inheriting flag.
   */
  protected boolean readVersion ( WTVariance thisObj, ObjectInput input, long version, boolean inheriting, boolean superCall ) throws IOException, ClassNotFoundException
  {
    boolean complete = true;
    if (version == EXTERNALIZATION_VERSION_UID) 
    return readVersion5944983663853012448L (  input, version, superCall );
    else if (version ==  -6689303187098566910L)
    return ((wt.change2.WTVariance)this).readVersion_6689303187098566910L (  input, version, superCall );
    /*Unknown version UID: handled by readOldVersion*/
    complete = readOldVersion (  input, version, inheriting, superCall );
    // Reached only when readOldVersion returns; for a PDSObjectInput stream it then asks
    // EvolvableHelper to rewrite the evolved blobbed object.
    if (input instanceof wt.pds.PDSObjectInput)
    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject (  );
    return complete;
  }


  /** Calls the superclass readVersion directly. **/
  protected boolean super_readVersion_WTVariance (  _WTVariance thisObj, ObjectInput input, long version, boolean inheriting, boolean superCall ) throws IOException, ClassNotFoundException
  { 
    // Calls ChangeIssue's readVersion directly, bypassing any override in this hierarchy.
    return super.readVersion (  (wt.change2.ChangeIssue)thisObj, input, version, inheriting, superCall );
   } 


  /**
    * .. called in readVersion when the passed EXTERNALIZATION_VERSION_UID is not matched in the current class
    * @param input the data stream where all data is read from
    * @param version the EXTERNALIZATION_VERSION_UID contained in the stream
    */
  boolean readOldVersion ( ObjectInput input, long version, boolean inheriting, boolean superCall ) throws IOException, ClassNotFoundException
  {
    // As written, any unrecognised UID ends the read with an InvalidClassException naming both the
    // stream UID and the local UID.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
                     "stream classdesc externalizationVersionUID=" + version +
                     " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

}
