package wt.epm.familytable;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMFamilyTableFeature extends _EPMFamilyTableFeature {
    static final long serialVersionUID = 1L;

    public static EPMFamilyTableFeature newEPMFamilyTableFeature(String name, String title, int columnType, int attribute,
            EPMFeatureDefinition definition, EPMFamilyTable familyTable) throws WTException {
        EPMFamilyTableFeature parameter = new EPMFamilyTableFeature();
        parameter.initialize(name, title, columnType, attribute, definition, familyTable);
        return parameter;
    }

    protected void initialize(String name, String title, int columnType, int attribute, EPMFeatureDefinition definition,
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
