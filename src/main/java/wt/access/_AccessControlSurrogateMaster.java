/*
 * Holds the persisted state of an access-control surrogate master: a length-limited series string
 * plus its persistence identity. Setting series goes through seriesValidate, which fetches the
 * column limit from introspection on first use and caches it. Java externalization writes a
 * version stamp followed by series and thePersistInfo, and reading dispatches on that stamp
 * through readVersion. The datastore path writes and reads the same two fields by column name.
 * Equality, hashing and the display type are handed to persistence and introspection helpers keyed
 * on CLASSNAME.
 */
package wt.access;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;

public abstract class _AccessControlSurrogateMaster implements Mastered, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.access.accessResource";
   /**
    * Names the concrete subclass rather than this abstract base, so introspection lookups,
    * toString and getConceptualClassname report that subclass.
    */
   static final String CLASSNAME = AccessControlSurrogateMaster.class.getName();
   /**
    * 
    * Upper limit for the property #series, read lazily from introspection.
    * 
    * @see #seriesValidate
    **/
   static int SERIES_UPPER_LIMIT = -1;
   String series;

   /**
    * 
    * This method simply returns the value of the property #series.
    * @return String
    * 
    * @see #setSeries
    **/
   public String getSeries() {
      return this.series;
   }
   /**
    * 
    * This method validates and sets the value of the property #series.
    * 
    * @see #seriesValidate
    * @see #getSeries
    **/
   public void setSeries(String series) throws WTPropertyVetoException {
      // Validation runs before assignment, so a vetoed value leaves the previous series in place;
      // the veto event carries both the old and the proposed value.
      seriesValidate(series);
      this.series = series;
   }
   /**
    * 
    * This method checks that the value fits the stored length limit of the property #series.
    * 
    * @exception wt.util.WTPropertyVetoException
    * @see #setSeries
    **/
   void seriesValidate(String series) throws WTPropertyVetoException {
      // The limit is static, so all instances share it. Any value below 1, including the initial
      // -1, triggers an introspection lookup, and an introspection failure falls back to 200.
      if (SERIES_UPPER_LIMIT < 1) {
         try {
            SERIES_UPPER_LIMIT = ((Integer)(WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor("series").getValue("UpperLimit")).intValue();
         }
         catch (WTIntrospectionException wte) {
            SERIES_UPPER_LIMIT = 200;
         }
      }
      // A null series skips the length check. The veto message quotes the smaller of the limit and
      // the datastore's maximum string size divided by bytes per character; for example, a limit
      // of 200 against a quotient of 1000 reports 200.
      if (null!=series && !PersistenceHelper.checkStoredLength(series.toString(), SERIES_UPPER_LIMIT, true)) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new PropertyDisplayName (CLASSNAME, "series"), String.valueOf(Math.min(SERIES_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new PropertyChangeEvent (this, "series", this.series, series));
      }
   }

   PersistInfo thePersistInfo = new PersistInfo();

   public PersistInfo getPersistInfo() {
      return thePersistInfo;

   }

   public void setPersistInfo(PersistInfo persistInfo) {
      thePersistInfo = persistInfo;

   }

   public String toString() {
      return getConceptualClassname();

   }

   public String getConceptualClassname() {
      return CLASSNAME;

   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      }
      catch (WTIntrospectionException wte) {
         // Falls back to the text after the last dot, so wt.access.AccessControlSurrogateMaster
         // becomes AccessControlSurrogateMaster.
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }
   /**
    * Both equals and hashCode go through PersistenceHelper, which keeps the two consistent with
    * each other.
    */
   public boolean equals(Object theObj) {
      return PersistenceHelper.equals(this, theObj);

   }

   public int hashCode() {
      return PersistenceHelper.hashCode(this);

   }

   /*
    * Externalization version UID
    */
    public static final long EXTERNALIZATION_VERSION_UID =  -5795310297908580707L;


   public void writeExternal(ObjectOutput output)
            throws IOException {
      // The stamp must be written first, and the field order must match
      // readVersion_5795310297908580707L, which reads series and then thePersistInfo.
      output.writeLong (EXTERNALIZATION_VERSION_UID);
      output.writeObject (series);
      output.writeObject (thePersistInfo);

   }


   public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
      long serialVersionUID = input.readLong ();
      // The cast requires this object to be an AccessControlSurrogateMaster; the two false flags
      // mark a plain stream read that was not started from another readVersion call.
      readVersion ((AccessControlSurrogateMaster)this, input, serialVersionUID, false, false);

   }


   public void writeExternal(PersistentStoreIfc pstore)
            throws SQLException, DatastoreException {
      // These column names must match the ones read back in readExternal(PersistentRetrieveIfc).
      pstore.setString ("series", series);
      pstore.writeObject ("thePersistInfo", thePersistInfo, PersistInfo.class, true);

   }


   public void readExternal(PersistentRetrieveIfc pstore)
            throws SQLException, DatastoreException {
      series = pstore.getString ("series");
      thePersistInfo = (PersistInfo) pstore.readObject ("thePersistInfo", thePersistInfo, 
                                                                  PersistInfo.class, true);

   }


   boolean readVersion_5795310297908580707L (
   ObjectInput input, 
   long incomingVersion, 
   boolean calledFromReadVersion)
            throws IOException, ClassNotFoundException {

      series = (java.lang.String)
                        (input.readObject ());
      thePersistInfo = (PersistInfo)
                        (input.readObject ());

      return true;
   }

   protected boolean readVersion (
   AccessControlSurrogateMaster master, 
   ObjectInput input, 
   long incomingVersion, 
   boolean thePDSRetrieve, 
   boolean calledFromReadVersion)
            throws IOException, ClassNotFoundException {

      boolean result = false;
      // Only an exact stamp match takes the current layout. Any other stamp goes to
      // readOldVersion, which throws InvalidClassException as written, so the rewrite request
      // below runs only if that call returns.
      if (incomingVersion == EXTERNALIZATION_VERSION_UID) {
         result = readVersion_5795310297908580707L (input, incomingVersion, 
         calledFromReadVersion);
      }
      else {
         result = readOldVersion (input, incomingVersion, thePDSRetrieve, 
         calledFromReadVersion);
                                        // Request a rewrite of objects read from an older version
         if (input instanceof PDSObjectInput) {
            // A rewrite is requested only when reading through a PDSObjectInput, so the evolved
            // object can be stored again in the current layout.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }

      }
      return result;
   }


   boolean readOldVersion (
   ObjectInput input, 
   long incomingVersion, 
   boolean thePDSRetrieve, 
   boolean calledFromReadVersion)
            throws IOException, ClassNotFoundException {

      // The message names both the incoming stamp and the local one, so a mismatch can be traced
      // from the exception alone.
      throw new InvalidClassException (CLASSNAME, "Local class not compatible: " +
          "stream classdesc externalizationVersionUID=" + incomingVersion +
          " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }



}
