/*
 * Holds an analysis results text, an action-required flag and a required container reference, on
 * top of VersionableChangeItem. Setters validate before assigning: results is checked only for
 * length, actionRequired is stored as given, and the container reference must be non-null and must
 * point at a WTContainer class. setContainer wraps a container into a reference and goes through
 * the same validation. Externalizable streams start with a version UID, and readVersion accepts
 * the current layout plus three further UIDs handled by ChangeAnalysis methods. The column path
 * stores and loads the three fields by name.
 */
package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * <code>ChangeAnalysis</code> holds analysis results, whether action is required,
 * and the container it belongs to.
 */
public abstract class _ChangeAnalysis extends VersionableChangeItem implements ChangeAnalysisIfc, WTContained,
              Externalizable {

       /**
        * Standard Java serialization UID; the stream layout is versioned by
        * EXTERNALIZATION_VERSION_UID.
        */
       static final long serialVersionUID = 1;

       static final String RESOURCE = "wt.change2.change2Resource";

       /**
        * ChangeAnalysis classname.
        **/
       static final String CLASSNAME = ChangeAnalysis.class.getName();

       /**
        * Describes the analysis results
        **/
       public final static String RESULTS = "results";
       /**
        * Cached maximum stored length for results. Any value below 1 means it has not been loaded
        * yet; it is static, so one lookup serves every instance.
        */
       static int RESULTS_UPPER_LIMIT = -1;
       /**
        * Assigned directly by both read paths, which skip resultsValidate.
        */
       String results;

       /**
        * Indicates analysis identifies action required.
        **/
       public final static String ACTION_REQUIRED = "actionRequired";
       /**
        * A boxed Boolean, so it can hold null as well as true or false.
        */
       Boolean actionRequired;

       /**
        * Container reference for this analysis.
        **/
       WTContainerRef containerReference;


       /**
        * get results
        *
        * @return String
        */
       public String getResults () {
              return results;
       }

       /**
        * set results
        *
        * @param results --
        *
        * @exception WTPropertyVetoException
        */
       public void setResults( String results )
              throws WTPropertyVetoException {
              // Validation comes first, so a rejected value leaves the previous results in place.
              resultsValidate( results );
              this.results = results;
       }

       /**
        * validate results
        *
        * @param results --
        *
        * @exception WTPropertyVetoException
        */
       void resultsValidate( String results )
              throws WTPropertyVetoException {
              // The introspected UpperLimit is loaded once, with 2000 used when introspection
              // fails.
              if (RESULTS_UPPER_LIMIT < 1) {
                     try {
                            RESULTS_UPPER_LIMIT = ( ( Integer ) WTIntrospector.getClassInfo( CLASSNAME).getPropertyDescriptor(RESULTS).getValue("UpperLimit")).intValue();
                     } catch (WTIntrospectionException ignore) {
                            /* If the class or attribute is not found, use the default length. */
                            RESULTS_UPPER_LIMIT = 2000;
                     }
              }

              // Null results pass untouched, since only a non-null value is measured. On
              // rejection, the message shows the smaller of the limit and DB_MAX_SQL_STRING_SIZE /
              // DB_MAX_BYTES_PER_CHAR.
              if( ( null != results ) && !PersistenceHelper.checkStoredLength( results.toString(), RESULTS_UPPER_LIMIT, true ) )
                     throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
                            introspectionResource.UPPER_LIMIT,
                            new Object[] {
                                   new PropertyDisplayName( CLASSNAME, RESULTS ),
                                   String.valueOf( Math.min( RESULTS_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR ) )
                            },
                            new PropertyChangeEvent( this, RESULTS, this.results, results ) );
       }

       /**
        * get actionRequired
        *
        * @return Boolean
        */
       public Boolean getActionRequired () {
              return actionRequired;
       }

       /**
        * set actionRequired
        *
        * @param actionRequired --
        *
        * @exception WTPropertyVetoException
        */
       public void setActionRequired( Boolean actionRequired )
              throws WTPropertyVetoException {
              // actionRequiredValidate performs no checks, so any Boolean, null included, reaches
              // the field.
              actionRequiredValidate( actionRequired );
              this.actionRequired = actionRequired;
       }

       /**
        * validate actionRequired
        *
        * @param actionRequired --
        *
        * @exception WTPropertyVetoException
        */
       void actionRequiredValidate(Boolean actionRequired) throws WTPropertyVetoException {
       }

       /**
        * get containerName
        *
        * @return String
        */
       public String getContainerName () {
              try {
                     // A null containerReference makes this call throw NullPointerException, which
                     // is caught below so the name comes back as null instead.
                     return this.getContainerReference().getName();
              } catch( NullPointerException nexc ) {
                     return null;
              }
       }

       /**
        * get container
        *
        * @return WTContainer
        */
       public WTContainer getContainer () {
              // Returns null while no reference is held; otherwise it casts the object the
              // reference yields to WTContainer.
              return (containerReference == null) ? null : (WTContainer)containerReference.getObject();
       }

       /**
        * get containerReference
        *
        * @return WTContainerRef
        */
       public WTContainerRef getContainerReference () {
              return containerReference;
       }

       /**
        * set container
        *
        * @param container --
        *
        * @exception WTPropertyVetoException
        */
       public void setContainer( WTContainer container )
              throws WTPropertyVetoException, WTException {
              // A null container becomes a null reference, which containerReferenceValidate vetoes
              // as a missing required attribute, so setContainer(null) always throws. Building the
              // reference can also fail with WTException.
              setContainerReference( (container == null) ? null : WTContainerRef.newWTContainerRef( container ) );
       }

       /**
        * set containerReference
        *
        * @param containerReference --
        *
        * @exception WTPropertyVetoException
        */
       public void setContainerReference( WTContainerRef containerReference )
              throws WTPropertyVetoException {
              // Validation runs first, so the field never takes a null reference or a
              // non-container reference through this setter.
              containerReferenceValidate( containerReference );
              this.containerReference = containerReference;
       }

       /**
        * validate containerReference
        *
        * @param containerReference --
        *
        * @exception WTPropertyVetoException
        */
       void containerReferenceValidate( WTContainerRef containerReference )
              throws WTPropertyVetoException {
              // A null reference, or a reference whose referenced class is null, is vetoed with
              // REQUIRED_ATTRIBUTE.
              if ((null == containerReference) || (null == containerReference.getReferencedClass()))
                     throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
                            introspectionResource.REQUIRED_ATTRIBUTE,
                            new Object[] {
                                   new PropertyDisplayName( CLASSNAME, "containerReference" )
                            },
                            new PropertyChangeEvent( this, "containerReference", this.containerReference, containerReference ) );
              // This check is reached only with a non-null reference and class. A referenced class
              // that is neither WTContainer nor a subtype of it is vetoed with WRONG_TYPE.
              if( ( null != containerReference ) && ( null != containerReference.getReferencedClass() ) && !WTContainer.class.isAssignableFrom( (Class) containerReference.getReferencedClass() ) )
                     throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
                            introspectionResource.WRONG_TYPE,
                            new Object[] {
                                   new PropertyDisplayName( CLASSNAME, "containerReference" ),
                                   "WTContainerRef"
                            },
                            new PropertyChangeEvent( this, "containerReference", this.containerReference, containerReference ) );
       }

       /**
        * get conceptualClassname
        *
        * @return String
        */
       public String getConceptualClassname () {
              // Returns the concrete ChangeAnalysis class name, so introspection resolves that
              // class rather than this abstract parent.
              return CLASSNAME;
       }

       /**
        * get classInfo
        *
        * @return ClassInfo
        *
        * @exception WTIntrospectionException
        */
       public ClassInfo getClassInfo () throws WTIntrospectionException {
              return WTIntrospector.getClassInfo( getConceptualClassname() );
       }

       /**
        * get type
        * Provides type of the object for display purposes
        * This gets the classInfo and the returns the display name
        * from the ClassInfo.  If introspection fails it tails the
        * result from getConceptualClassName.
        *
        * @return a String corresponding to the display name of the object
        */
       public String getType() {
              try
              {
                     return getClassInfo().getDisplayName();
              }
              catch ( WTIntrospectionException e )
              {
                     // When introspection fails, the class name tailed at '.' is used as the
                     // display type.
                     return WTStringUtilities.tail(getConceptualClassname (), '.');
              }
       }

       public void writeExternal(ObjectOutput output) throws IOException {
              // After the UID and the parent's data, the fields go out as actionRequired,
              // containerReference, results. This differs from their declaration order, and the
              // versioned reader must read them in the same order.
              output.writeLong (EXTERNALIZATION_VERSION_UID);
              super.writeExternal(output);
              output.writeObject(actionRequired);
              output.writeObject(containerReference);
              output.writeObject(results);
       }

       /**
        * Lets subclasses call VersionableChangeItem's writeExternal directly, skipping the UID and
        * fields added here.
        */
       protected void super_writeExternal_ChangeAnalysis (ObjectOutput output)
              throws IOException {
              super.writeExternal(output);
       }

       public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
              // The UID selects the layout; both flags false mean the parent's fields are read
              // inside the chosen reader.
              long externalizationVersion = input.readLong ();
              readVersion ((ChangeAnalysis)this, input, externalizationVersion, false, false);
       }

       /**
        * Lets subclasses reach VersionableChangeItem's readExternal without the version dispatch.
        */
       protected void super_readExternal_ChangeAnalysis (ObjectInput input)
              throws IOException, ClassNotFoundException {
              super.readExternal(input);
       }

       public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
              // The column path has no version UID. containerReference is written as an object
              // with WTContainerRef as its declared type, and the other two fields are written as
              // plain columns.
              super.writeExternal(output);
              output.setBooleanObject("actionRequired", actionRequired);
              output.writeObject("containerReference", containerReference, WTContainerRef.class, true);
              output.setString(RESULTS, results);
       }

       public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
              // The parent's columns are read first, matching the write order above.
              super.readExternal(input);
              actionRequired = input.getBooleanObject("actionRequired");
              // The current field value is passed in along with the type, and whatever readObject
              // returns replaces it.
              containerReference = (WTContainerRef)input.readObject("containerReference", containerReference, WTContainerRef.class, true);
              results = input.getString(RESULTS);
       }

       /**
        * Reads the current layout in the write order; each cast throws ClassCastException if the
        * stream holds a different type at that position.
        */
       boolean readVersion4453984041360623048L(ObjectInput input, final long externalizationVersion, final boolean superAlreadyRead)
         throws IOException, ClassNotFoundException {
              if (!superAlreadyRead)
                     super.readExternal(input);
              actionRequired = (Boolean)input.readObject();
              containerReference = (WTContainerRef)input.readObject();
              results = (String)input.readObject();
              return true;
       }

       /**
        * Reads the fields for the given externalization version, delegating older versions to ChangeAnalysis.
        */
       protected boolean readVersion(ChangeAnalysis target, final ObjectInput input, final long externalizationVersion, final boolean superAlreadyRead, final boolean superSuperAlreadyRead)
         throws IOException, ClassNotFoundException {
              // The current UID is checked first. The next three UIDs are read by methods on
              // ChangeAnalysis, each given superSuperAlreadyRead as its flag, and all return
              // before the rewrite request below.
              if (externalizationVersion == EXTERNALIZATION_VERSION_UID)
                     return readVersion4453984041360623048L(input, externalizationVersion, superSuperAlreadyRead);
              if (externalizationVersion == 5164570068562307371L)
                     return ((ChangeAnalysis)this).readVersion5164570068562307371L(input, externalizationVersion, superSuperAlreadyRead);
              if (externalizationVersion == 198161546457721241L)
                     return ((ChangeAnalysis)this).readVersion198161546457721241L(input, externalizationVersion, superSuperAlreadyRead);
              if (externalizationVersion == 7221103308971672711L)
                     return ((ChangeAnalysis)this).readVersion7221103308971672711L(input, externalizationVersion, superSuperAlreadyRead);
              // Any other UID reaches readOldVersion, which in this class always throws
              // InvalidClassException.
              boolean result = readOldVersion(input, externalizationVersion, superAlreadyRead, superSuperAlreadyRead);
              if (input instanceof PDSObjectInput)
                     EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
              return result;
       }

       /**
        * Exposes VersionableChangeItem's readVersion to subclasses, bypassing this class's
        * dispatch.
        */
       protected boolean super_readVersion_ChangeAnalysis (_ChangeAnalysis target, final ObjectInput input, final long externalizationVersion, final boolean superAlreadyRead, final boolean superSuperAlreadyRead)
         throws IOException, ClassNotFoundException {
              return super.readVersion(target, input, externalizationVersion, superAlreadyRead, superSuperAlreadyRead);
       }

       boolean readOldVersion(ObjectInput input, final long externalizationVersion, final boolean superAlreadyRead, final boolean superSuperAlreadyRead)
         throws IOException, ClassNotFoundException {
              // The message reports the stream UID next to the local UID, so the mismatch is
              // visible in the exception.
              throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
       }

       /**
        * This must equal the suffix of readVersion4453984041360623048L.
        */
       final static public long EXTERNALIZATION_VERSION_UID = 4453984041360623048L;
}
