package wt.epm.familytable;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMParameterDefinition extends _EPMParameterDefinition {
  static final long serialVersionUID = 1;

  public static EPMParameterDefinition newEPMParameterDefinition(String name, int internalId, int valueType, int parameterType, EPMFamilyTableMaster familyTableMaster) throws WTException {
    EPMParameterDefinition definition = new EPMParameterDefinition();
    definition.initialize(name, internalId, valueType, parameterType, familyTableMaster);
    return definition;
  }

  protected void initialize(String name, int internalId, int valueType, int parameterType, EPMFamilyTableMaster familyTableMaster) throws WTException {
    super.initialize();
    try {
      setName(name);
      setInternalId(internalId);
      setValueType(valueType);
      setParameterType(parameterType);
      setFamilyTableMaster(familyTableMaster);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
  }

  public String getIdentity() {
    return getName();
  }
}
