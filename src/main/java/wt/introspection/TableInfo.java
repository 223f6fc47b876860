/*
 * Abstract base for a table's metadata: it holds a table name and its owning ClassInfo, and builds
 * the column descriptors lazily through a subclass hook. getColumnDescriptors calls
 * accumulateColumns while the cached array is null, and subclasses also supply lookup by exact
 * database column name. Externalization writes a version number, the table name and the owner, but
 * not the columns, which are transient. A deserialized instance therefore rebuilds its columns on
 * the first getColumnDescriptors call.
 */
package wt.introspection;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Class is externalized.
 */
public abstract class TableInfo implements Externalizable
{
    public static final long externalizationVersionUID = 1999050400L;

    static final long serialVersionUID = 1L;

    private static final Logger logger = LogR.getLogger(AliasDescriptor.class.getName());


    /**
     * Maximum column name length.
     */
    protected static final int COLUMN_NAME_MAX_LENGTH = 28;

    private String tablename;

    /**
     * The "owning" class for this table.
     */
    protected ClassInfo owner;

    /**
     * Filled by the subclass in accumulateColumns; volatile, so an array assigned by one thread is
     * seen by others.
     */
    protected transient volatile ColumnDescriptor[] columns = null;

    public TableInfo()
    {
    }


    public TableInfo(final String tablename)
    {
        this.tablename = tablename;
    }


    /**
     * This is called from getColumnDescriptors to populate the columns.
     */
    protected abstract void accumulateColumns()
                    throws WTIntrospectionException;


    /**
     * @param columnName db name of column
     * @return The ColumnDescriptor which has an exact db name match.
     * @throws WTIntrospectionException
     */
    public abstract ColumnDescriptor getColumnDescriptor(String columnName)
                    throws WTIntrospectionException;


    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP", justification = "Tough bananas.")
    public ColumnDescriptor[] getColumnDescriptors()
                    throws WTIntrospectionException
    {
        // If accumulateColumns leaves columns null, the whole accumulation runs again on the next
        // call; concurrent first calls can each run it.
        if (columns == null)
        {
            long b = System.currentTimeMillis();

            accumulateColumns();

            long e = System.currentTimeMillis();
            // Integer division truncates to whole seconds, so 1500 ms logs as 1.
            long time = (e - b) / 1000;
            if (logger.isDebugEnabled())
            {
                logger.debug("Accumulate Columns Execution Time = " + time + " Seconds");
            }
        }
        return columns;
    }


    public String getTablename()
    {
        return tablename;
    }


    /**
     * @param in ObjectInput
     *
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The version number is read and discarded, which keeps the stream aligned with what
        // writeExternal wrote.
        in.readLong();
        this.tablename = (String) in.readObject();
        this.owner = (ClassInfo) in.readObject();

        if (tablename != null)
        {
            this.tablename = this.tablename.intern();
        }
    }


    public ClassInfo getOwner()
    {
        return owner;
    }


    public void setOwner(final ClassInfo owner)
    {
        this.owner = owner;
    }


    /**
     * @param out ObjectOutput
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeLong(externalizationVersionUID);
        out.writeObject(this.tablename);
        out.writeObject(this.owner);
    }
}
