/*
 * Abstract base holding six persisted fields: three class-name strings, each paired with a long
 * id, for an A role, a B role and a C entry. Every setter runs its validate method before
 * assigning. The string validators lazily resolve a length limit from introspection metadata and
 * veto values too long to store. writeExternal and readExternal move the six fields to and from
 * the datastore under the same keys, after the superclass handles its own state.
 */
package wt.epm.structure;

import wt.introspection.introspectionResource;

public abstract class _LinkObject extends wt.fc.AbstractDatastoreStruct
{
    static final long serialVersionUID = 1L;
    static final String RESOURCE = 	"wt.epm.structure.structureResource";
    /**
     * Names LinkObject rather than this abstract class, so introspection lookups, veto messages
     * and getConceptualClassname all use the concrete type's metadata.
     */
    static final String CLASSNAME = 	wt.epm.structure.LinkObject.class.getName() ;
    public static final String AROLE_ACLASS_NAME = 	"aroleAClassName";
    /**
     * maximum allowable length (in characters) of aroleAClassName
     */
    static int AROLE_ACLASS_NAME_UPPER_LIMIT = -1;


    String aroleAClassName;

    public String getAroleAClassName( )
    {
        return aroleAClassName;
    }

    /**
     * Validation runs before the assignment, so a vetoed value leaves the previous name in place.
     */
    public void setAroleAClassName(String value) throws wt.util.WTPropertyVetoException
    {
            aroleAClassNameValidate(value);
            this.aroleAClassName = value;
    }

        void aroleAClassNameValidate(String value) throws wt.util.WTPropertyVetoException
        {
            // A limit below 1 means it is not yet resolved: the initial -1 forces a lookup on
            // first validation, and since the field is static the result is then shared by every
            // instance. If the metadata itself reports a value below 1, the lookup repeats on
            // every call.
            if (AROLE_ACLASS_NAME_UPPER_LIMIT < 1) {
                try {
                    AROLE_ACLASS_NAME_UPPER_LIMIT =
                                    ((Integer)wt.introspection.WTIntrospector.getClassInfo(
                                    CLASSNAME).getPropertyDescriptor(
                                    AROLE_ACLASS_NAME).getValue("UpperLimit")).intValue();
                          }
            catch (wt.introspection.WTIntrospectionException e) {
                    // When the introspection lookup fails, 200 characters is used and cached like
                    // a looked-up value.
                    AROLE_ACLASS_NAME_UPPER_LIMIT = 200;
                }
            }
                                // A null name is never vetoed; only a non-null string that fails
                                // the stored-length check against the resolved limit is rejected.
                                if (value != null && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), AROLE_ACLASS_NAME_UPPER_LIMIT, true)) {
                        // The reported maximum is the smaller of the configured limit and the
                        // integer quotient of the largest SQL string size by the maximum bytes per
                        // character; for example, a limit of 200 is reported as 200 unless that
                        // quotient is smaller. The event carries the current and rejected values.
                        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                            introspectionResource.UPPER_LIMIT,
                            new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,AROLE_ACLASS_NAME),
                            String.valueOf(Math.min(AROLE_ACLASS_NAME_UPPER_LIMIT,
                            (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                            / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
            new java.beans.PropertyChangeEvent( this, AROLE_ACLASS_NAME, aroleAClassName, value) );

                }
            }
    public static final String AROLE_AID = 	"aroleAId";
    long aroleAId;

    public long getAroleAId( )
    {
        return aroleAId;
    }

    public void setAroleAId(long value) throws wt.util.WTPropertyVetoException
    {
            aroleAIdValidate(value);
            this.aroleAId = value;
    }

        /**
         * Has an empty body, so any long, including zero or a negative number, is accepted as the
         * A-role id.
         */
        void aroleAIdValidate(long value) throws wt.util.WTPropertyVetoException
        {
        }
    public static final String BROLE_BCLASS_NAME = 	"broleBClassName";
    /**
     * maximum allowable length (in characters) of broleBClassName
     */
    static int BROLE_BCLASS_NAME_UPPER_LIMIT = -1;


    String broleBClassName;

    public String getBroleBClassName( )
    {
        return broleBClassName;
    }

    public void setBroleBClassName(String value) throws wt.util.WTPropertyVetoException
    {
            broleBClassNameValidate(value);
            this.broleBClassName = value;
    }

        void broleBClassNameValidate(String value) throws wt.util.WTPropertyVetoException
        {
            // Follows the same lazy, shared resolution as the A-role limit, but caches its own
            // static value.
            if (BROLE_BCLASS_NAME_UPPER_LIMIT < 1) {
                try {
                    BROLE_BCLASS_NAME_UPPER_LIMIT =
                                    ((Integer)wt.introspection.WTIntrospector.getClassInfo(
                                    CLASSNAME).getPropertyDescriptor(
                                    BROLE_BCLASS_NAME).getValue("UpperLimit")).intValue();
                          }
            catch (wt.introspection.WTIntrospectionException e) {
                    // Falls back to 200 characters, as the A-role name does.
                    BROLE_BCLASS_NAME_UPPER_LIMIT = 200;
                }
            }
                                // A null B-role name passes; only an over-length non-null value
                                // raises the veto below.
                                if (value != null && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), BROLE_BCLASS_NAME_UPPER_LIMIT, true)) {
                        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                            introspectionResource.UPPER_LIMIT,
                            new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,BROLE_BCLASS_NAME),
                            String.valueOf(Math.min(BROLE_BCLASS_NAME_UPPER_LIMIT,
                            (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                            / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
            new java.beans.PropertyChangeEvent( this, BROLE_BCLASS_NAME, broleBClassName, value) );

                }
            }
    public static final String BROLE_BID = 	"broleBId";
    long broleBId;

    public long getBroleBId( )
    {
        return broleBId;
    }

    public void setBroleBId(long value) throws wt.util.WTPropertyVetoException
    {
            broleBIdValidate(value);
            this.broleBId = value;
    }

        /**
         * Has an empty body, so every long value is accepted.
         */
        void broleBIdValidate(long value) throws wt.util.WTPropertyVetoException
        {
        }
    public static final String CCLASS_NAME = 	"cclassName";
    /**
     * maximum allowable length (in characters) of cclassName
     */
    static int CCLASS_NAME_UPPER_LIMIT = -1;


    String cclassName;

    public String getCclassName( )
    {
        return cclassName;
    }

    public void setCclassName(String value) throws wt.util.WTPropertyVetoException
    {
            cclassNameValidate(value);
            this.cclassName = value;
    }

        void cclassNameValidate(String value) throws wt.util.WTPropertyVetoException
        {
            // Resolves and caches the limit for cclassName independently of the two role limits.
            if (CCLASS_NAME_UPPER_LIMIT < 1) {
                try {
                    CCLASS_NAME_UPPER_LIMIT =
                                    ((Integer)wt.introspection.WTIntrospector.getClassInfo(
                                    CLASSNAME).getPropertyDescriptor(
                                    CCLASS_NAME).getValue("UpperLimit")).intValue();
                          }
            catch (wt.introspection.WTIntrospectionException e) {
                    CCLASS_NAME_UPPER_LIMIT = 200;
                }
            }
                                // As with the role names, null passes and an over-length value is
                                // vetoed with the capped maximum in the message.
                                if (value != null && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(), CCLASS_NAME_UPPER_LIMIT, true)) {
                        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                            introspectionResource.UPPER_LIMIT,
                            new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,CCLASS_NAME),
                            String.valueOf(Math.min(CCLASS_NAME_UPPER_LIMIT,
                            (wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                            / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},
            new java.beans.PropertyChangeEvent( this, CCLASS_NAME, cclassName, value) );

                }
            }
    public static final String CID = 	"cid";
    long cid;

    public long getCid( )
    {
        return cid;
    }

    public void setCid(long value) throws wt.util.WTPropertyVetoException
    {
            cidValidate(value);
            this.cid = value;
    }

        /**
         * Has an empty body, so every long value is accepted as cid.
         */
        void cidValidate(long value) throws wt.util.WTPropertyVetoException
        {
        }
    /**
     *  returns the pathname/class name of the conceptual class
     **/
    public String getConceptualClassname()
    {
        // Returns the LinkObject name even when the receiver is an instance of another subclass,
        // unless that subclass overrides this method.
        return CLASSNAME;
    }
    /**
     * returns the WTIntrospector class info object for this object
     **/
    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException
    {
        // Uses the conceptual class name, so metadata comes from the same entry the validators
        // query.
        return
            wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname());
    }
    /**
     * The superclass writes first, then the six fields in fixed order; the key strings must stay
     * identical to those in readExternal, or the values will not be found on read.
     */
    public void writeExternal( wt.pds.PersistentStoreIfc output )
        throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(output);
        output.setString(	"aroleAClassName", aroleAClassName);
        output.setLong(	"aroleAId", aroleAId);
        output.setString(	"broleBClassName", broleBClassName);
        output.setLong(	"broleBId", broleBId);
        output.setString(	"cclassName", cclassName);
        output.setLong(	"cid", cid);
    }
    /**
     * Mirrors writeExternal: the superclass state is restored first, then each field is read back
     * under the key it was written with.
     */
    public void readExternal( wt.pds.PersistentRetrieveIfc input )
        throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(input);
        aroleAClassName = input.getString(	"aroleAClassName");
        aroleAId = input.getLong(	"aroleAId");
        broleBClassName = input.getString(	"broleBClassName");
        broleBId = input.getLong(	"broleBId");
        cclassName = input.getString(	"cclassName");
        cid = input.getLong(	"cid");
    }
}
