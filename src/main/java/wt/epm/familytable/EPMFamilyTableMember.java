package wt.epm.familytable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMFamilyTableMember extends _EPMFamilyTableMember {
    static final long serialVersionUID = 1L;

    public static EPMFamilyTableMember newEPMFamilyTableMember(String name, String title, int columnType, int attribute, EPMFamilyTable familyTable)
            throws WTException {
        EPMFamilyTableMember member = new EPMFamilyTableMember();
        member.initialize(name, title, columnType, attribute, familyTable);
        return member;
    }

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
        if (!superDone) {
            super_readExternal_EPMFamilyTableMember(input);
        }
        return true;
    }
}
