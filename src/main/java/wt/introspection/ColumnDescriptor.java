package wt.introspection;

import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Types;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTStringUtilities;

public class ColumnDescriptor implements Externalizable, Cloneable
{
    private static final String CLASSNAME = ColumnDescriptor.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    // Externalization scheme
    public static final long externalizationVersionUID = 2013010410L;

    static final long serialVersionUID = 1L;

    public static final String REF_DELIMETER = ">";

    /**
     * The maximum number of bytes needed to represent a character in the database.
     * If this value is not specified in the properties, the default is to assume that there will be 1 byte/char.
     */
    public static final int MAX_BYTES_PER_CHAR;

    /**
     * The maximum size of a string in the database as a VARCHAR datatype.
     * If this value is not specified in the properties, the default is 4000.
     */
    public static final int MAX_SQL_STRING_SIZE;


    /**
     * Name of the property as defined in the class's bean/schema properties file entry.
     * Can be a multi-part name, ie, clazz.foo.bar.
     */
    protected String name;

    /**
     * If the column is dependant on a foreign key (ie, a->b->c), the javaType is the property type of c.
     */
    private String javaType;

    /**
     * Name of the column in the database.
     */
    private String dbColumnName;

    /**
     * SQL default value for this column.
     */
    private String defaultValue;

    /**
     * The SQL type defined in java.sql.Types.
     */
    private int sqlType;

    /**
     * The data length specified in the properties file.
     */
    protected int length;

    /**
     * Nullability of the column.  If true, then the column will have a
     * NOT NULL constraint when the table is created.
     */
    private boolean required;

    /**
     * Indexability of the column.  If true, then the column will be
     * part of the index when table indexes are created.
     */
    private boolean indexed;

    /**
     * Uniqueness of the column. If true, then the column will be
     * part of the unique index when table indexes are created.
     */
    private boolean unique;

    /**
     * Updatable flag.
     */
    private boolean updatable;

    /**
     * The name of the tableSpace that the column should be stored in.
     */
    private String tableSpaceName;

    /**
     * Text ex. "10 *NEXT, 100 %PCTINCREASE" from which the sql storage string is constructed.
     * For some databases, tableSize may not mean anything.
     */
    private String tableSize;

    /**
     * The PropertyDescriptor of the attribute on the object holding this column.
     */
    private PropertyDescriptor propertyDescriptor;

    private boolean pdInitialized;

    /**
     * The ClassInfo that the PropertyDescriptor is loaded from.
     */
    private ClassInfo ownerClassInfo;

    /**
     * Runs once at class load, so both limits are fixed for the life of the JVM; changing the
     * properties afterwards has no effect on already loaded code.
     */
    static
    {
        // initialize constants if necessary
        final WTProperties p;
        // Fallbacks keep the finally blocks able to assign the final fields even when the property
        // read fails before assigning.
        int tmpMaxBpC = 1;
        int tmpMaxSS = 4000;
        try
        {
            p = WTProperties.getLocalProperties();
            tmpMaxBpC = p.getProperty("wt.db.maxBytesPerChar", 1);
        }
        catch (Throwable t)
        {
            System.err.println("Error initializing " + ColumnDescriptor.class.getName());
            t.printStackTrace(System.err);
            // Any failure while reading properties makes the class unusable; later uses of
            // ColumnDescriptor then fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(t);
        }
        finally
        {
            // Assigned in finally so the blank final is definitely set on every path the compiler
            // sees, including the throwing one.
            MAX_BYTES_PER_CHAR = tmpMaxBpC;
        }

        // Reuses p from the first block; reaching here means the first block did not throw, so p
        // is assigned.
        try
        {
            tmpMaxSS = p.getProperty("wt.db.maxSqlStringSize", 4000);
        }
        catch (Throwable t)
        {
            System.err.println("Error initializing " + ColumnDescriptor.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
        finally
        {
            MAX_SQL_STRING_SIZE = tmpMaxSS;
        }
    }


    /**
     * No-op for Externalizable
     */
    public ColumnDescriptor()
    {
    }


    /**
    * Constructs a ColumnDescriptor for the named property
    * of the object stored in the named indexed database column,
    * without a default value.
    **/
    public ColumnDescriptor(String name,
                            String javaType,
                            String dbColumnName,
                            int sqlType,
                            int length,
                            boolean required,
                            boolean indexed,
                            boolean unique,
                            boolean updatable,
                            String tableSpaceName,
                            String tableSize)
    {
        this(name, javaType, dbColumnName, null, sqlType, length, required, indexed, unique, updatable, tableSpaceName, tableSize);
    }

    /**
    * Constructs a ColumnDescriptor for the named property
    * of the object stored in the named indexed database column.
     **/
    public ColumnDescriptor(String name,
                            String javaType,
                            String dbColumnName,
                            String defaultValue,
                            int sqlType,
                            int length,
                            boolean required,
                            boolean indexed,
                            boolean unique,
                            boolean updatable,
                            String tableSpaceName,
                            String tableSize)
    {
        // Guarded so the name concatenation is skipped when trace is off.
        if (logger.isTraceEnabled())
        {
            logger.trace(" Enter ColumnDescriptor constructor: " + name);
        }

        this.name = name;
        this.javaType = javaType;
        this.dbColumnName = dbColumnName;

        // Convert empty default values to null.
        this.defaultValue = (defaultValue == null || defaultValue.length() == 0)  ? null : defaultValue;
        this.sqlType = sqlType;
        this.length = length;
        this.required = required;
        this.indexed = indexed;
        this.unique = unique;
        this.updatable = updatable;

        // Convert empty tableSpaceName to null.
        this.tableSpaceName = (tableSpaceName == null || tableSpaceName.length() == 0) ? null : tableSpaceName;

        // Unlike defaultValue and tableSpaceName, an empty tableSize is kept as given rather than
        // turned into null.
        this.tableSize = tableSize;

        if (logger.isTraceEnabled())
        {
            logger.trace(" Exit ColumnDescriptor constructor");
        }

    }

    /**
   * Clone - create a replica of this ColumnDescriptor object.
   * @return java.lang.Object - copy of the ColumnDescriptor object
   */
  public Object clone()
  {
      // On CloneNotSupportedException this returns null after logging; the class implements
      // Cloneable, so super.clone should not throw here. The copy is shallow and shares
      // propertyDescriptor and ownerClassInfo.
      Object obj = null;
      try
      {
          obj = super.clone();
      }
      catch (CloneNotSupportedException e)
      {
          logger.error(e.toString() + " ColumnDescriptor " + name);
      }

      return obj;
  }

    public String getBaseColumnName()
    {
      return getColumnName();
    }


    public String getColumnName()
    {
      return dbColumnName;
    }

    public String getDefaultValue()
    {
      return defaultValue;
    }

    public String getJavaType()
    {
      return javaType;
    }



    /**
     * Returns the database length, not the stored one: for example length 100 with 3 bytes per
     * char gives 300 for CHAR, VARCHAR or LONGVARCHAR, while other SQL types stay at 100.
     */
    public int getLength()
    {
        int len = length;

        if (MAX_BYTES_PER_CHAR > 1)
        {
            // Character columns are sized in bytes, so scale by the bytes per character
            switch (sqlType)
            {
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                case Types.CHAR:
                {
                    len *= MAX_BYTES_PER_CHAR;
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        // Cap VARCHAR columns at the maximum SQL string size
        if (len > MAX_SQL_STRING_SIZE && sqlType == Types.VARCHAR)
        {
            Object msgParms[] = {this.getName(), len};
            if (logger.isInfoEnabled())
            {
                logger.info(WTMessage.getLocalizedMessage(RESOURCE, introspectionResource.COLUMN_LENGTH, msgParms));
            }
            return MAX_SQL_STRING_SIZE;
        }

        return len;
    }

    /**
     * Returns the name of the property as defined in the class's bean/schema properties file entry.
     */
    public String getName()
    {
      return name;
    }

    /**
     * Returns the JDBC type of the column.
     */
    public int getSQLType()
    {
      return sqlType;
    }

    /**
     * Returns textual tableSize.
     */
    public String getTableSize()
    {
      return tableSize;
    }

    /**
     * Returns the tableSpaceName for this ColumnDescriptor.
     */
    public String getTableSpaceName()
    {
      return tableSpaceName;
    }


    /**
     * tells if the column is indexed
     */
    public boolean isIndexed()
    {
        return indexed;
    }


    /**
     * Returns nullability of the column.  If true, then the column will have a NOT NULL constraint when the table is created.
     */
    public boolean isRequired()
    {
      // The id column is reported required whatever the stored flag says.
      if ("thePersistInfo.theObjectIdentifier.id".equals(this.name))
      {
        // Force the ObjectIdentifier.id column to be required
        return true;
      }
      return required;
    }


    /**
    * tells if the column is part of a unique index.
    */
    public boolean isUnique()
    {
        return unique;
    }

    /**
     * If true, then the column can be written to, if false then bean creation is the only time this colun should be set.
     */
    public boolean isUpdatable()
    {
      return updatable;
    }

    private static final String RESOURCE = "wt.introspection.introspectionResource";

    /**
     * Must read fields in exactly the order writeExternal writes them. Older streams with a
     * different version carry no defaultValue, so it stays null. name, javaType and dbColumnName
     * must be non-null here or intern throws NullPointerException.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        long vers = in.readLong();
        this.name = ((String) in.readObject()).intern();
        this.javaType = ((String) in.readObject()).intern();
        this.dbColumnName = ((String) in.readObject()).intern();
        if (vers == externalizationVersionUID)
        {
            this.defaultValue = (String) in.readObject();
        }
        this.sqlType = in.readInt();
        this.length = in.readInt();
        this.required = in.readBoolean();
        this.indexed = in.readBoolean();
        this.unique = in.readBoolean();
        this.updatable = in.readBoolean();
        // tableSpaceName is not interned, and an empty value from the stream is not turned into
        // null the way the constructor does it.
        this.tableSpaceName = (String) in.readObject();
        this.tableSize = (String) in.readObject();
        if (this.tableSize != null)
          this.tableSize = this.tableSize.intern();
    }

    /**
     * Sets the dbColumnName for this ColumnDescriptor.
     */
    void setColumnName(String dbColumnName)
    {
        this.dbColumnName = dbColumnName;
    }


    /**
     * Sets the name for this ColumnDescriptor.
     */
    void setName(String name)
    {
        this.name = name;
    }



    /**
     * Textual representation of ColumnDescriptor
     */
    public String toString()
    {
        return getClass().getName() + " " + getName() + "/" + getColumnName();
    }

    /**
     * Resolved lazily once; pdInitialized prevents retrying after a failed lookup, so a missing
     * descriptor stays null. Requires setOwnerClassInfo to have been called first, otherwise a
     * NullPointerException is logged and rethrown.
     */
    public PropertyDescriptor getPropertyDescriptor()
    {
        if ((propertyDescriptor == null) && (!pdInitialized))
        {
            try
            {
                // handles inheritance compound names, hybrid names
                String pdName = getName();
                // Strips prefixes in the order '$', '.', REF_DELIMETER, so "a.b>c" is looked up as
                // "c".
                if (pdName.indexOf("$") > -1)
                {
                    pdName = WTStringUtilities.tail(pdName, '$');
                }
                if (pdName.indexOf(".") > -1)
                {
                    pdName = WTStringUtilities.tail(pdName, '.');
                }
                if (pdName.indexOf(REF_DELIMETER) > -1)
                {
                    pdName = WTStringUtilities.tail(pdName, REF_DELIMETER.charAt(0));
                }
                setPropertyDescriptor(ownerClassInfo.getPropertyDescriptor(pdName));
            }
            catch (WTIntrospectionException e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("No PropertyDescriptor found for ColumnDescriptor: "
                                    + ownerClassInfo.getClassname() + "->" + this.getName());
                }
            }
            catch (RuntimeException e)
            {
                logger.error(e + " for " + this);
                throw e;
            }

            // Not reached on a RuntimeException, so that case is retried on the next call.
            pdInitialized = true;
        }
        return propertyDescriptor;
    }

    /**
     * A later call replaces an earlier descriptor; the lazy lookup in getPropertyDescriptor is
     * skipped once this is non-null.
     */
    void setPropertyDescriptor(PropertyDescriptor propertyDescriptor)
    {
        if ((this.propertyDescriptor != null) && logger.isDebugEnabled())
        {
            logger.debug("CD " + this.getName() + " has PD "
                            + this.propertyDescriptor.getName() + " " + this.propertyDescriptor
                            + " setting to "
                            + propertyDescriptor.getName() + " " + propertyDescriptor);
        }
          this.propertyDescriptor = propertyDescriptor;
    }


    void setOwnerClassInfo(ClassInfo classInfo)
    {
        if ((this.ownerClassInfo != null) && logger.isDebugEnabled())
        {
            logger.debug("CD " + this.getName() + " has Owner "
                            + this.ownerClassInfo.getClassname() + " " + this.ownerClassInfo
                            + " setting to "
                            + classInfo.getClassname() + " " + classInfo);
        }
          this.ownerClassInfo = classInfo;
    }


    /**
     * Externalize the ColumnDescriptor in a specific order.
     *
     * Instance Variables Data Type
     * name                  String
     * javaType              String
     * dbColumnName          String
     * defaultValue          String
     * sqlType               int
     * length                int
     * required              boolean
     * indexed               boolean
     * unique                boolean
     * updatable             boolean
     * tableSpaceName        String
     * tableSize             String

     * Writes the object out to the output destination.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The version number is written first so readExternal can decide whether defaultValue is
        // present; changing the field order requires a new version value.
        out.writeLong(externalizationVersionUID);
        out.writeObject(name);
        out.writeObject(javaType);
        out.writeObject(dbColumnName);
        out.writeObject(defaultValue);
        out.writeInt(sqlType);
        out.writeInt(length);
        out.writeBoolean(required);
        out.writeBoolean(indexed);
        out.writeBoolean(unique);
        out.writeBoolean(updatable);
        out.writeObject(tableSpaceName);
        out.writeObject(tableSize);
    }

    /**
     * Creates a new descriptor object by merging one descriptor
     * with another descriptor with the same name. During attribute
     * redefinition, the merge takes properties found in the original
     * object as well as the redefined values in the redefinition object.
     * @param original ColumnDescriptor of the attribute before redefinition.
     * @param redefined ColumnDescriptor of the redefining attribute
     **/
    public static ColumnDescriptor merge(ColumnDescriptor original, ColumnDescriptor redefined)
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(" Enter ColumnDescriptor merge: " + original.getName() + " defaultValue: " + original.getDefaultValue());
        }
        // Transfer values from original that cannot be redefined in an attribute.
        // Note: the user cannot redefine all the column descriptor attributes.
        ColumnDescriptor cd = new ColumnDescriptor(original.name, original.javaType,
                                                   original.dbColumnName, redefined.defaultValue, original.sqlType,
                                                   original.length, original.required, original.indexed,
                                                   original.unique, original.updatable, original.tableSpaceName,
                                                   original.tableSize);

        cd.ownerClassInfo = original.ownerClassInfo;
        if (logger.isTraceEnabled())
        {
            logger.trace(" Exit ColumnDescriptor merge: " + cd.getName() + " defaultValue: " + cd.getDefaultValue());
        }
        return cd;
    }

}
