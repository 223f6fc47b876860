package wt.epm.familytable;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMFeatureDefinition extends _EPMFeatureDefinition {
  static final long serialVersionUID = 1;

  public static EPMFeatureDefinition newEPMFeatureDefinition(String name, int internalId, int valueType, int featureType, EPMFamilyTableMaster familyTableMaster) throws WTException {
    EPMFeatureDefinition definition = new EPMFeatureDefinition();
    definition.initialize(name, internalId, valueType, featureType, familyTableMaster);
    return definition;
  }

  protected void initialize(String name, int internalId, int valueType, int featureType, EPMFamilyTableMaster familyTableMaster) throws WTException {
    super.initialize();
    try {
      setName(name);
      setInternalId(internalId);
      setValueType(valueType);
      setFeatureType(featureType);
      setFamilyTableMaster(familyTableMaster);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
  }

  public String getIdentity() {
    return getName();
  }
}
