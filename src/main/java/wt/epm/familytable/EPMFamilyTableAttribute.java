package wt.epm.familytable;

import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMFamilyTableAttribute extends _EPMFamilyTableAttribute {
    static final long serialVersionUID = 1L;

    public static EPMFamilyTableAttribute newEPMFamilyTableAttribute(String name, String title, int columnType, int attribute,
            Object definition, EPMFamilyTable familyTable) throws WTException {
        EPMFamilyTableAttribute column = new EPMFamilyTableAttribute();
        column.initialize(name, title, columnType, attribute, definition, familyTable);
        return column;
    }

    protected void initialize(String name, String title, int columnType, int attribute, Object definition,
            EPMFamilyTable familyTable) throws WTException {
        if (name == null && definition instanceof AttributeDefDefaultView) {
            name = ((AttributeDefDefaultView) definition).getName();
        }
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
}
