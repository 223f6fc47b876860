package wt.epm.familytable;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMFamilyTableParameter extends _EPMFamilyTableParameter {
    static final long serialVersionUID = 1L;

    public static EPMFamilyTableParameter newEPMFamilyTableParameter(String name, String title, int columnType, int attribute,
            EPMParameterDefinition definition, EPMFamilyTable familyTable) throws WTException {
        EPMFamilyTableParameter parameter = new EPMFamilyTableParameter();
        parameter.initialize(name, title, columnType, attribute, definition, familyTable);
        return parameter;
    }

    protected void initialize(String name, String title, int columnType, int attribute, EPMParameterDefinition definition,
            EPMFamilyTable familyTable) throws WTException {
        try {
            setName(name);
            setTitle(title);
            setColumnType(columnType);
            setAttribute(attribute);
            setDefinition(definition);
            setFamilyTable(familyTable);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
