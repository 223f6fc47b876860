/*
 * Defines a family table column subclass that adds no fields of its own. A static factory builds
 * an instance and fills its name, title, column type, attribute and owning family table through
 * the inherited setters, and deserialization relies on the superclass reader.
 */
package wt.epm.familytable;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.InvalidAttributeException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(superClass = EPMFamilyTableColumn.class, versions = 3084102574243342350L)
public class EPMFamilyTableReference extends _EPMFamilyTableReference {
    static final long serialVersionUID = 1L;

    public static EPMFamilyTableReference newEPMFamilyTableReference(String name, String title, int columnType, int attribute, EPMFamilyTable familyTable)
            throws WTException {
        EPMFamilyTableReference reference = new EPMFamilyTableReference();
        reference.initialize(name, title, columnType, attribute, familyTable);
        return reference;
    }

    /**
     * Any WTPropertyVetoException raised by a setter is wrapped in a WTException, so callers see
     * one checked type; setters after the failing one are not run.
     */
    protected void initialize(String name, String title, int columnType, int attribute, EPMFamilyTable familyTable)
            throws WTException {
        try {
            setName(name);
            setTitle(title);
            setColumnType(columnType);
            setAttribute(attribute);
            setFamilyTable(familyTable);

        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    @Override
    boolean readVersion3084102574243342350L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException,
            ClassNotFoundException {
        // Reads nothing beyond the superclass data and skips even that when the caller has already
        // read it, then returns true.
        if (!superDone) {
            super_readExternal_EPMFamilyTableReference(input);
        }

        return true;
    }

    /**
     * Performs no checks, so any attribute values pass.
     */
    @Override
    public void checkAttributes() throws InvalidAttributeException {
    }
}
