/*
 * Holds the name, number, series and federation info of a change activity master, with validating
 * setters and two persistence paths. Each setter calls its validator before assigning, so a
 * WTPropertyVetoException leaves the old value in place; name and number also require a changeable
 * identity and a non-blank value. Length limits are fetched from introspection on first use and
 * cached in static fields shared by every instance. Externalizable streams start with a version
 * UID that readExternal hands to readVersion, and any UID other than the current one reaches
 * readOldVersion, which throws here. Database rows use the PersistentStoreIfc and
 * PersistentRetrieveIfc pair by column name, and carry no version UID and no federatableInfo.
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

public abstract class _ChangeActivity2Master extends WTObject implements Mastered, Federatable, Externalizable {

    /**
     * Standard Java serialization UID; the externalized field layout is versioned separately by
     * EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.change2.change2Resource";
    
    /**
     * ChangeActivity2Master classname.
     **/
    static final String CLASSNAME = ChangeActivity2Master.class.getName();

    /**
     * Property name used for veto messages, change events, the introspection lookup of the length
     * limit and the datastore column key.
     */
    public static final String NAME = "name";

    /**
     * Cached maximum stored length for name. Any value below 1 means it has not been loaded yet,
     * and nameValidate fills it on first use; because it is static, one lookup serves all
     * instances.
     */
    static int NAME_UPPER_LIMIT = -1;

    /**
     * Package-private and assigned directly by both read paths, which bypass nameValidate.
     */
    String name;

    public static final String NUMBER = "number";

    /**
     * Cached limit for number, loaded lazily by numberValidate just as NAME_UPPER_LIMIT is loaded
     * for name.
     */
    static int NUMBER_UPPER_LIMIT = -1;

    String number;

    /**
     * Cached limit for series, loaded by seriesValidate; series has no public name constant, so
     * the literal "series" is used wherever its property name is needed.
     */
    static int SERIES_UPPER_LIMIT = -1;

    /**
     * Series to which this master belongs.
     **/
    String series;

    /**
     * FederatableInfo for this master.
     **/
    FederatableInfo federatableInfo;

    /**
     * get name
     *
     * @return String
     **/
    public String getName() {
        return name;
    }

    /**
     * set name
     *
     * @param name -- The name to be given to this object
     **/
    public void setName(String name) throws WTPropertyVetoException {
        // Validation comes first, so a rejected name never reaches the field.
        nameValidate(name);
        this.name = name;
    }

    /**
     * validate name
     *
     * @param name -- The name to be validated
     **/
    void nameValidate(String name) throws WTPropertyVetoException {
        // The identity check runs before the value checks, so even a well-formed name is vetoed
        // with IDENTITY_NOT_CHANGEABLE when IdentityHelper reports the identity as locked; the
        // event carries both the current and the proposed name.
        if (!IdentityHelper.isChangeable(this)) {
            throw new WTPropertyVetoException("wt.fc.fcResource",
                                              fcResource.IDENTITY_NOT_CHANGEABLE,
                                              new Object[] { new PropertyDisplayName(CLASSNAME, NAME) },
                                              new PropertyChangeEvent(this, NAME, this.name, name));
        } else if (((name == null)) || (name.trim().length() == 0)) {
            // Blank counts as missing: a name of three spaces trims to length 0 and is vetoed with
            // NULL_VALUE, just like null.
            throw new WTPropertyVetoException("wt.fc.fcResource",
                                              fcResource.NULL_VALUE,
                                              new Object[] { new PropertyDisplayName(CLASSNAME, NAME) },
                                              new PropertyChangeEvent(this, NAME, this.name, name));
        }
        // The limit is loaded only while it is below 1; the introspected UpperLimit is used when
        // available, and 256 otherwise.
        if (NAME_UPPER_LIMIT < 1) {
            try {
                NAME_UPPER_LIMIT =
                        ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME)
                                                 .getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException ignore) {
                /* If the class or attribute is not found, use the default length. */
                NAME_UPPER_LIMIT = 256;
            }
        }
        // A value that PersistenceHelper.checkStoredLength rejects is vetoed. The reported maximum
        // is min(limit, DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR), so when the database cap
        // is smaller than the limit, the smaller figure is shown.
        if ((name != null) &&
            (!PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                              introspectionResource.UPPER_LIMIT,
                                              new Object[] { new PropertyDisplayName(CLASSNAME, NAME),
                                                             String.valueOf(Math.min(NAME_UPPER_LIMIT,
                                                                                     PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                                                                     PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                                              new PropertyChangeEvent(this, NAME, this.name, name));
        }
    }

    /**
     * get number
     *
     * @return String
     **/
    public String getNumber() {
        return number;
    }

    /**
     * set number
     *
     * @param number -- The number to be given to this object
     **/
    public void setNumber(String number) throws WTPropertyVetoException {
        // The stored value is upper-cased after validation. For example, setNumber("ca-12") stores
        // "CA-12", while the length check still ran on the original text. The null branch is never
        // reached, because numberValidate vetoes null.
        numberValidate(number);
        this.number = ((number != null) ? number.toUpperCase() : null);
    }

    /**
     * validate number
     *
     * @param number -- The number to be validated
     **/
    void numberValidate(String number) throws WTPropertyVetoException {
        // Same identity-then-blank order as nameValidate, reported under the NUMBER property.
        if (!IdentityHelper.isChangeable(this)) {
            throw new WTPropertyVetoException("wt.fc.fcResource",
                                              fcResource.IDENTITY_NOT_CHANGEABLE,
                                              new Object[] { new PropertyDisplayName(CLASSNAME, NUMBER) },
                                              new PropertyChangeEvent(this, NUMBER, this.number, number));
        } else if (((number == null)) || (number.trim().length() == 0)) {
            throw new WTPropertyVetoException("wt.fc.fcResource",
                                              fcResource.NULL_VALUE,
                                              new Object[] { new PropertyDisplayName(CLASSNAME, NUMBER) },
                                              new PropertyChangeEvent(this, NUMBER, this.number, number));
        }
        // The limit falls back to 32 when introspection fails.
        if (NUMBER_UPPER_LIMIT < 1) {
            try {
                NUMBER_UPPER_LIMIT =
                        ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NUMBER)
                                                 .getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException ignore) {
                /* If the class or attribute is not found, use the default length. */
                NUMBER_UPPER_LIMIT = 32;
            }
        }
        // Measures the value as passed in, before setNumber upper-cases it.
        if ((number != null) &&
            (!PersistenceHelper.checkStoredLength(number.toString(), NUMBER_UPPER_LIMIT, true))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                              introspectionResource.UPPER_LIMIT,
                                              new Object[] { new PropertyDisplayName(CLASSNAME, NUMBER),
                                                             String.valueOf(Math.min(NUMBER_UPPER_LIMIT,
                                                                                     PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                                                                     PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                                              new PropertyChangeEvent(this, NUMBER, this.number, number));
        }
    }

    /**
     * get series
     *
     * @return String
     **/
    public String getSeries() {
        return series;
    }

    /**
     * set series
     *
     * @param series the given series
     **/
    public void setSeries(String series) throws WTPropertyVetoException {
        // Unlike name and number, series may be null or blank and may change whatever the identity
        // state is; only its length is checked.
        seriesValidate(series);
        this.series = series;
    }

    /**
     * validate series
     *
     * @param series the given series to be validated
     **/
    void seriesValidate(String series) throws WTPropertyVetoException {
        // The limit is looked up under the literal "series" and falls back to 200.
        if (SERIES_UPPER_LIMIT < 1) {
            try {
                SERIES_UPPER_LIMIT =
                        ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("series")
                                                 .getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException ignore) {
                /* If the class or attribute is not found, use the default length. */
                SERIES_UPPER_LIMIT = 200;
            }
        }
        // A null series skips the length check entirely.
        if ((series != null) &&
            (!PersistenceHelper.checkStoredLength(series.toString(), SERIES_UPPER_LIMIT, true))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                              introspectionResource.UPPER_LIMIT,
                                              new Object[] { new PropertyDisplayName(CLASSNAME, "series"),
                                                             String.valueOf(Math.min(SERIES_UPPER_LIMIT,
                                                                                     PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                                                                     PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },
                                              new PropertyChangeEvent(this, "series", this.series, series));
        }
    }

    /**
     * get federatableInfo
     *
     * @return FederatableInfo
     **/
    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    /**
     * set federatableInfo
     *
     * @param federatableInfo --
     **/
    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        // The validator vetoes null, so this setter never stores null. The read paths can still
        // assign null directly.
        federatableInfoValidate(federatableInfo);
        this.federatableInfo = federatableInfo;
    }

    /**
     * validate federatableInfo
     *
     * @param federatableInfo --
     **/
    void federatableInfoValidate(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        // Null is the only rejected value; the content of the info object is not inspected.
        if (federatableInfo == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource",
                                              fcResource.NULL_VALUE,
                                              new Object[] { new PropertyDisplayName(CLASSNAME, "federatableInfo") },
                                              new PropertyChangeEvent(this, "federatableInfo",
                                                                      this.federatableInfo, federatableInfo));
        }
    }

    /**
     * get conceptualClassname
     *
     * @return String
     **/
    public String getConceptualClassname() {
        // Returns the name of the concrete ChangeActivity2Master class, not this abstract parent,
        // so introspection and type display resolve to that class.
        return CLASSNAME;
    }

    /**
     * get classInfo
     *
     * @return ClassInfo
     *
     * @exception WTIntrospectionException
     **/
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * get type
     * Provides type of the object for display purposes
     * This gets the classInfo and the returns the display name
     * from the ClassInfo.  If introspection fails it tails the
     * result from getConceptualClassName.
     *
     * @return a String corresponding to the display name of the object
     **/
    public String getType() {
        // The display name comes from introspection of the concrete class.
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // When introspection fails, the fallback is the class name tailed at '.', giving the
            // short name instead of the fully qualified one.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // Stream layout is this version UID, the parent's fields, then name, number, series and,
        // outside PDS streams, federatableInfo. The order must match
        // readVersion2917920637908416552L.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // The parent's fields follow the UID directly, which matches the super.readExternal call
        // at the start of the versioned reader.
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(number);
        output.writeObject(series);
        // The reader applies the same PDSObjectInput test, so both sides agree on whether
        // federatableInfo is in the stream.
        if (!(output instanceof PDSObjectOutput)) {
            /* federatableInfo is only written outside of PDS streams. */
            output.writeObject(federatableInfo);
        }
    }

    /**
     * Lets subclasses call WTObject's writeExternal directly, skipping this class's override that
     * adds the UID and the fields.
     */
    protected void super_writeExternal_ChangeActivity2Master(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The UID is read before anything else and picks the layout. Passing both flags as false
        // means the parent's fields have not been read yet.
        long externalizationVersion = input.readLong();
        readVersion((ChangeActivity2Master) this, input, externalizationVersion, false, false);
    }

    /**
     * Lets subclasses reach WTObject's readExternal without going through the version dispatch
     * here.
     */
    protected void super_readExternal_ChangeActivity2Master(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    @Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // The column path writes name, number and series by column name, with no version UID and
        // no federatableInfo; readExternal below reads the same three columns back.
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(NUMBER, number);
        output.setString("series", series);
    }

    @Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        // The parent's columns are read before this class's own, mirroring the write order.
        super.readExternal(input);
        name = input.getString(NAME);
        number = input.getString(NUMBER);
        series = input.getString("series");
    }

    /**
     * Reads the current layout: the parent's fields unless the flag says they are already read,
     * then name, number and series, and federatableInfo only for non-PDS input. Values are cast
     * without passing through the validators.
     */
    boolean readVersion2917920637908416552L(ObjectInput input, final long externalizationVersion, final boolean superAlreadyRead)
            throws IOException, ClassNotFoundException {
        if (!superAlreadyRead) {
            super.readExternal(input);
        }
        name = (String) input.readObject();
        number = (String) input.readObject();
        series = (String) input.readObject();
        if (!(input instanceof PDSObjectInput)) {
            /* federatableInfo is only present outside of PDS streams. */
            federatableInfo = (FederatableInfo) input.readObject();
        }
        // Returns true to tell the dispatcher that this layout was handled.
        return true;
    }

    /**
     * Reads the fields for the given externalization version.
     */
    protected boolean readVersion(ChangeActivity2Master target, final ObjectInput input, final long externalizationVersion,
                                  final boolean superAlreadyRead, final boolean superSuperAlreadyRead)
            throws IOException, ClassNotFoundException {
        // The versioned reader receives superSuperAlreadyRead as its superAlreadyRead flag. From
        // readExternal both flags are false, so the parent's fields are read inside it.
        if (externalizationVersion == EXTERNALIZATION_VERSION_UID) {
            return readVersion2917920637908416552L(input, externalizationVersion, superSuperAlreadyRead);
        }
        // Any other UID goes to readOldVersion, which in this class always throws
        // InvalidClassException. So the rewrite request below only runs when an override of
        // readOldVersion returns normally.
        boolean result = readOldVersion(input, externalizationVersion, superAlreadyRead, superSuperAlreadyRead);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    /**
     * Exposes WTObject's readVersion to subclasses, bypassing the version dispatch in this class.
     */
    protected boolean super_readVersion_ChangeActivity2Master(_ChangeActivity2Master target, final ObjectInput input,
                                                              final long externalizationVersion, final boolean superAlreadyRead,
                                                              final boolean superSuperAlreadyRead) throws IOException, ClassNotFoundException {
        return super.readVersion(target, input, externalizationVersion, superAlreadyRead, superSuperAlreadyRead);
    }

    boolean readOldVersion(ObjectInput input, final long externalizationVersion, final boolean superAlreadyRead,
                           final boolean superSuperAlreadyRead) throws IOException, ClassNotFoundException {
        // The message includes both the stream's UID and the local one, so a mismatch can be read
        // straight from the exception.
        throw new InvalidClassException(CLASSNAME,
                                        "Local class not compatible: stream classdesc externalizationVersionUID=" +
                                        externalizationVersion + " local class externalizationVersionUID=" +
                                        EXTERNALIZATION_VERSION_UID);
    }

    /**
     * This must equal the suffix of readVersion2917920637908416552L.
     */
    static final public long EXTERNALIZATION_VERSION_UID = 2917920637908416552L;
}
