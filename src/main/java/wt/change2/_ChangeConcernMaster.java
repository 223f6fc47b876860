/*
 * Holds the name, number, series and federation info of a change-concern master, checking each
 * value in its setter and moving that state through two kinds of stream. Each setter runs a
 * validator that throws WTPropertyVetoException before the field is assigned. Length limits are
 * looked up through introspection and cached in static fields shared by all instances. Object
 * streams carry a leading version number that readExternal checks before reading the fields in the
 * order writeExternal wrote them. The PersistentStoreIfc pair maps name, number and series to
 * named columns.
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
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;

public abstract class _ChangeConcernMaster extends WTObject
   implements Mastered, Federatable, Externalizable {

   static final long serialVersionUID = 1L;

   static final String RESOURCE = "wt.change2.change2Resource";

   /**
    * Taken from ChangeConcernMaster rather than this class, so introspection lookups and veto
    * messages use that class name.
    */
   static final String CLASSNAME = ChangeConcernMaster.class.getName();

   public static final String NAME = "name";

   /**
    * -1 marks the limit as not yet resolved; nameValidate fills it on first use and later calls
    * reuse the cached value.
    */
   static int NAME_UPPER_LIMIT = -1;

   String name;

   public String getName() {
      return name;
   }

   public void setName(String name)
      throws WTPropertyVetoException {
      // Validation runs before assignment, so a vetoed value leaves the current name in place.
      nameValidate(name);
      this.name = name;
   }

   /**
    * Checks run in a fixed order: first whether IdentityHelper allows the identity to change, then
    * presence, then stored length, so a frozen object rejects even a valid name.
    */
   void nameValidate(String name)
      throws WTPropertyVetoException {
      // ---- This method validates the name property. ----

      if (!IdentityHelper.isChangeable(this)) {
	 // ---- This property of this persistent object is
	 // immutable after initialization. ----
	 throw new WTPropertyVetoException(
	    "wt.fc.fcResource",
	    fcResource.IDENTITY_NOT_CHANGEABLE,
	    new Object[] { new PropertyDisplayName(CLASSNAME, "name") },
	    new PropertyChangeEvent(this, "name", this.name, name));
      }

      // The trim() makes blank strings count as missing, so "   " trims to length 0 and is vetoed
      // the same way as null.
      if ( (name == null) || (name.trim().length() == 0) ) {
	 // ---- Required property cannot be set to null. ----
	 throw new WTPropertyVetoException(
	    "wt.fc.fcResource",
	    fcResource.NULL_VALUE,
	    new Object[] { new PropertyDisplayName(CLASSNAME, "name") },
	    new PropertyChangeEvent(this, "name", this.name, name));
      }

      // The limit is read from the "UpperLimit" value of the name property descriptor; if that
      // value is below 1, the lookup repeats on the next call.
      if (NAME_UPPER_LIMIT < 1) {
	 try {
	    NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).
			   getPropertyDescriptor("name").
			   getValue("UpperLimit")).intValue();
	 } catch (wt.introspection.WTIntrospectionException wte) {
	    // If introspection fails, 256 is used and cached, so later calls do not retry the lookup.
	    NAME_UPPER_LIMIT = 256;
	 }
      }
      // The limit shown in the veto message is the smaller of the cached limit and
      // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR; if that quotient were 100 and the limit
      // 256, the message would report 100.
      if ( (name != null) &&
	   !PersistenceHelper.
	      checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true) ) {
	 // ---- Too long ----
	 throw new WTPropertyVetoException(
	    "wt.introspection.introspectionResource",
	    introspectionResource.UPPER_LIMIT,
	    new Object[] { new PropertyDisplayName(CLASSNAME, "name"),
				 String.valueOf(Math.min(NAME_UPPER_LIMIT,
					PersistenceHelper.
					   DB_MAX_SQL_STRING_SIZE /
					PersistenceHelper.
					   DB_MAX_BYTES_PER_CHAR)) },
	    new PropertyChangeEvent(this, "name", this.name, name));
      }
   }

   public static final String NUMBER = "number";

   static int NUMBER_UPPER_LIMIT = -1;

   String number;

   public String getNumber() {
      return number;
   }

   public void setNumber(String number)
      throws WTPropertyVetoException {
      numberValidate(number);
      // The number is upper-cased only after validation, so "cr-7" is stored as "CR-7" while the
      // length check saw the original string.
      this.number = (number != null) ? number.toUpperCase() : null;
   }

   /**
    * Follows the same order as nameValidate: changeability, then presence, with blank strings
    * rejected after trim(), then stored length.
    */
   void numberValidate(String number)
      throws WTPropertyVetoException {
      // ---- This method validates the number property. ----

      if (!IdentityHelper.isChangeable(this)) {
	 // ---- This property of this persistent object is
	 // immutable after initialization. ----
	 throw new WTPropertyVetoException(
	    "wt.fc.fcResource",
	    fcResource.IDENTITY_NOT_CHANGEABLE,
	    new Object[] { new PropertyDisplayName(CLASSNAME, "number") },
	    new PropertyChangeEvent(this, "number", this.number, number));
      }

      if ( (number == null) || (number.trim().length() == 0) ) {
	 // ---- Required property cannot be set to null. ----
	 throw new WTPropertyVetoException(
	    "wt.fc.fcResource",
	    fcResource.NULL_VALUE,
	    new Object[] { new PropertyDisplayName(CLASSNAME, "number") },
	    new PropertyChangeEvent(this, "number", this.number, number));
      }

      if (NUMBER_UPPER_LIMIT < 1) {
	 try {
	    NUMBER_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).
			   getPropertyDescriptor("number").
			   getValue("UpperLimit")).intValue();
	 } catch (wt.introspection.WTIntrospectionException wte) {
	    // If introspection fails, 32 is used and cached, so later calls do not retry the lookup.
	    NUMBER_UPPER_LIMIT = 32;
	 }
      }
      // As for name, the message reports the smaller of the cached limit and
      // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR.
      if ( (number != null) &&
	   !PersistenceHelper.
	      checkStoredLength(number.toString(), NUMBER_UPPER_LIMIT, true) ) {
	 // ---- Too long ----
	 throw new WTPropertyVetoException(
	    "wt.introspection.introspectionResource",
	    introspectionResource.UPPER_LIMIT,
	    new Object[] { new PropertyDisplayName(CLASSNAME, "number"),
				 String.valueOf(Math.min(NUMBER_UPPER_LIMIT,
					PersistenceHelper.
					   DB_MAX_SQL_STRING_SIZE /
					PersistenceHelper.
					   DB_MAX_BYTES_PER_CHAR)) },
	    new PropertyChangeEvent(this, "number", this.number, number));
      }
   }

   static int SERIES_UPPER_LIMIT = -1;

   String series;

   public String getSeries() {
      return series;
   }

   public void setSeries(String series)
      throws WTPropertyVetoException {
      seriesValidate(series);
      this.series = series;
   }

   /**
    * Series is optional: there is no changeability or presence check, so null and blank values
    * pass and only the stored length can veto.
    */
   void seriesValidate(String series)
      throws WTPropertyVetoException {
      // ---- This method validates the series property. ----

      if (SERIES_UPPER_LIMIT < 1) {
	 try {
	    SERIES_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).
			   getPropertyDescriptor("series").
			   getValue("UpperLimit")).intValue();
	 } catch (wt.introspection.WTIntrospectionException wte) {
	    // If introspection fails, 200 is used and cached, so later calls do not retry the lookup.
	    SERIES_UPPER_LIMIT = 200;
	 }
      }
      if ( (series != null) &&
	   !PersistenceHelper.
	      checkStoredLength(series.toString(), SERIES_UPPER_LIMIT, true) ) {
	 // ---- Too long ----
	 throw new WTPropertyVetoException(
	    "wt.introspection.introspectionResource",
	    introspectionResource.UPPER_LIMIT,
	    new Object[] { new PropertyDisplayName(CLASSNAME, "series"),
				 String.valueOf(Math.min(SERIES_UPPER_LIMIT,
					PersistenceHelper.
					   DB_MAX_SQL_STRING_SIZE /
					PersistenceHelper.
					   DB_MAX_BYTES_PER_CHAR)) },
	    new PropertyChangeEvent(this, "series", this.series, series));
      }
   }

   FederatableInfo federatableInfo;

   public FederatableInfo getFederatableInfo() {
      return federatableInfo;
   }

   public void setFederatableInfo(FederatableInfo federatableInfo)
      throws WTPropertyVetoException {
      federatableInfoValidate(federatableInfo);
      this.federatableInfo = federatableInfo;
   }

   /**
    * Only null is vetoed; unlike name and number, no IdentityHelper check is made here.
    */
   void federatableInfoValidate(FederatableInfo federatableInfo)
      throws WTPropertyVetoException {
      // ---- This method validates the federatableInfo property. ----

      if (federatableInfo == null) {
	 // ---- Required property cannot be set to null. ----
	 throw new WTPropertyVetoException(
	    "wt.fc.fcResource",
	    fcResource.NULL_VALUE,
	    new Object[] { new PropertyDisplayName(CLASSNAME, "federatableInfo") },
	    new PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo));
      }
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo()
      throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Uses the introspected display name; if introspection fails, it falls back to
    * WTStringUtilities.tail of the class name on '.'.
    */
   public String getType() {
      try {
	 return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException wte) {
	 return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * Written first on every object stream and compared on read; any other value is routed to
    * readOldVersion, which throws, so changing this constant makes previously written streams
    * unreadable here.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2917920637908416552L;

   public void writeExternal(ObjectOutput output)
      throws IOException {
      // The write order is version, superclass state, name, number, series, then federatableInfo;
      // readVersion2917920637908416552L must read in that same order.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);

      output.writeObject(name);
      output.writeObject(number);
      output.writeObject(series);

      // federatableInfo is left out of PDSObjectOutput streams, and the reader skips it for
      // PDSObjectInput, so the two type checks must stay paired.
      if (!(output instanceof PDSObjectOutput)) {
	 output.writeObject(federatableInfo);
      }
   }

   /**
    * Lets subclasses reach the superclass writeExternal, which their own super call would resolve
    * to this override instead.
    */
   protected void super_writeExternal_ChangeConcernMaster(ObjectOutput output)
      throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // Both flags are false, so the version reader also reads the superclass state; the boolean
      // result is discarded and an incompatible stream shows up only as an exception.
      readVersion((ChangeConcernMaster)this, input, version, false, false);
   }

   protected void super_readExternal_ChangeConcernMaster(ObjectInput input)
      throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * Only name, number and series get columns here; federatableInfo is not written by this method.
    */
   public void writeExternal(PersistentStoreIfc output)
      throws SQLException, DatastoreException {
      super.writeExternal(output);

      output.setString("name", name);
      output.setString("number", number);
      output.setString("series", series);
   }

   public void readExternal(PersistentRetrieveIfc input)
      throws SQLException, DatastoreException {
      super.readExternal(input);

      // Fields are assigned directly, so the validators and setNumber's upper-casing are bypassed
      // and stored values come back unchanged.
      name = input.getString("name");
      number = input.getString("number");
      series = input.getString("series");
   }

   boolean readVersion2917920637908416552L(ObjectInput input,
      long version, boolean external)
      throws IOException, ClassNotFoundException {
      // With external true, the caller has already handled the superclass state; with false, that
      // state is read here, just after the version long that readExternal consumed.
      if (!external) {
	 super.readExternal(input);
      }

      name = (String)input.readObject();
      number = (String)input.readObject();
      series = (String)input.readObject();

      if (!(input instanceof PDSObjectInput)) {
	 federatableInfo = (FederatableInfo)input.readObject();
      }

      return true;
   }

   protected boolean readVersion(ChangeConcernMaster namespace, ObjectInput input,
      long version, boolean compatible, boolean external)
      throws IOException, ClassNotFoundException {
      boolean valid = true;

      if (version == EXTERNALIZATION_VERSION_UID) {
	 valid = readVersion2917920637908416552L( input, version, external);
      } else {
	 valid = readOldVersion( input, version, compatible, external);
	 // When readOldVersion returns normally for a PDSObjectInput, EvolvableHelper is asked to
	 // rewrite the evolved blobbed object.
	 if (input instanceof PDSObjectInput) {
	    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	 }
      }
      return valid;
   }

   /**
    * Exposes the superclass readVersion to subclasses, whose own super call would resolve to this
    * class's readVersion.
    */
   protected boolean super_readVersion_ChangeConcernMaster(_ChangeConcernMaster namespace,
      ObjectInput input, long version, boolean compatible, boolean external)
      throws IOException, ClassNotFoundException {
      boolean valid = super.readVersion(namespace, input, version,
					compatible, external);

      return valid;
   }

   boolean readOldVersion(ObjectInput input, long version, boolean compatible,
      boolean external)
      throws IOException, ClassNotFoundException {
      // Every version other than the current one is rejected, and the message reports both the
      // stream's and the local UID.
      String reason = "Local class not compatible:" +
	   " stream classdesc externalizationVersionUID=" + version +
	   " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID;
      throw new InvalidClassException(CLASSNAME, reason);
   }
}
