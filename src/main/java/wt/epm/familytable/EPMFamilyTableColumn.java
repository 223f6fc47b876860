/*
 * Defines a persistable family table column with a name, title, column type and attribute. The
 * column has a required reference to its family table, and its role is marked to cascade with that
 * table. Generated indexes cover the table id and the name. The reader restores fields in a fixed
 * order for the recorded stream version. duplicate deep-copies the column through Java
 * serialization and strips its persistence identity, so saving the copy inserts a new row.
 */
package wt.epm.familytable;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;
import com.symantec.itools.io.ByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.util.WTException;

@SuppressWarnings("serial")
@GenAsPersistable(tableProperties = @TableProperties(compositeIndex1 = "+familyTableReference.key.id", compositeIndex2 = "+name"),

properties = {
        @GeneratedProperty(name = "name", type = String.class),
        @GeneratedProperty(name = "title", type = String.class),
        @GeneratedProperty(name = "columnType", type = int.class),
        @GeneratedProperty(name = "attribute", type = int.class), },

versions = { -1432429372159572371L },
        foreignKeys = { @GeneratedForeignKey(name = "EPMColumnFamilyTableLink", myRoleIsRoleA = false, foreignKeyRole = @ForeignKeyRole(type = EPMFamilyTable.class, name = "familyTable", constraints = @PropertyConstraints(required = true)), myRole = @MyRole(name = "column", cascade = true)) })
public abstract class EPMFamilyTableColumn extends _EPMFamilyTableColumn {
    static final long serialVersionUID = 1;

    @Override
    public java.lang.String getIdentity() {
        return null;
    }

    @Override
    public java.lang.String getType() {
        return null;
    }

    @Override
    boolean readVersion_1432429372159572371L(ObjectInput input, long inputVersion, boolean superCalled)
            throws IOException, ClassNotFoundException {

        // The reads must follow the writer's order exactly: attribute, column type, table
        // reference, name, persist info, title.
        int attribute = input.readInt();

        int columnType = input.readInt();

        ObjectReference familyTableReference = (ObjectReference) input.readObject();

        String name = (String) input.readObject();

        PersistInfo thePersistInfo = (PersistInfo) input.readObject();

        String title = (String) input.readObject();

        // Fields are assigned only after every read succeeds, so a failed read leaves the object
        // unchanged.
        super.attribute = attribute;
        super.columnType = columnType;
        super.familyTableReference = familyTableReference;
        super.name = name;
        super.thePersistInfo = thePersistInfo;
        super.title = title;

        // Returning true reports that this version was read.
        return true;
    }

    public EPMFamilyTableColumn duplicate() throws WTException {
        try {
            // Serializing and reading back gives a deep copy that shares no mutable field with the
            // original.
            ByteArrayOutputStream bo = new ByteArrayOutputStream();

            try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
                oo.writeObject(this);
                oo.flush();
            }

            try (ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
                    ObjectInputStream oi = new ObjectInputStream(bi)) {
                EPMFamilyTableColumn copy = (EPMFamilyTableColumn) oi.readObject();
                if (copy instanceof Persistable) {
                    // Clearing the persistence identity makes a later save insert the copy instead
                    // of updating the original.
                    PersistenceHelper.makeNonPersistent(copy);
                }
                return copy;
            }
        } catch (Exception e) {
            // Any failure is rethrown as a WTException that names the class.
            Object[] args = { getConceptualClassname() };
            throw new WTException(e, "wt.epm.familytable.familytableResource", "CANNOT CREATE", args);
        }
    }
}
