package wt.iba.definition.litedefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.units.service.QuantityOfMeasureDefaultView;

public final class UnitDefView extends AttributeDefDefaultView
{
  static final long serialVersionUID = 1L;

  private static final String constraintClassname = "wt.iba.constraint.UnitContentConstraint";

  private QuantityOfMeasureDefaultView quantityOfMeasure;

  private Hashtable displayUnits = new Hashtable();

  private final Map<String, String> defaultDisplayUnits = new HashMap<String, String>();

  public UnitDefView()
  {
  }

  public UnitDefView(String name, String hierarchyDisplayName, String description, AbstractAttributeDefinizerView parent, QuantityOfMeasureDefaultView quantityOfMeasure)
  {
    super(name, hierarchyDisplayName, description, parent);
    this.quantityOfMeasure = quantityOfMeasure;
  }

  public UnitDefView(int updateCount, String name, String hierarchyDisplayName, ObjectIdentifier objectID, ObjectIdentifier parentID, String description, String displayName, QuantityOfMeasureDefaultView quantityOfMeasure, String classname, String hierarchyID, String counterpartID)
  {
    super(updateCount, name, hierarchyDisplayName, objectID, parentID, description, displayName, classname, hierarchyID, counterpartID);
    this.quantityOfMeasure = quantityOfMeasure;
  }

  public QuantityOfMeasureDefaultView getQuantityOfMeasureDefaultView()
  {
    return quantityOfMeasure;
  }

  public void setQuantityOfMeasureDefaultView(QuantityOfMeasureDefaultView quantityOfMeasure)
  {
    this.quantityOfMeasure = quantityOfMeasure;
  }

  public Enumeration displayUnitsKeys()
  {
    return displayUnits.keys();
  }

  public String getDisplayUnitString(String measurementSystem)
  {
    return (String) displayUnits.get(measurementSystem);
  }

  public void setDisplayUnitString(String measurementSystem, String displayUnit)
  {
    if (displayUnit == null)
      displayUnits.remove(measurementSystem);
    else
      displayUnits.put(measurementSystem, displayUnit);
  }

  public Enumeration defaultDisplayUnitsKeys()
  {
    return Collections.enumeration(defaultDisplayUnits.keySet());
  }

  public String getDefaultDisplayUnitString(String measurementSystem)
  {
    return defaultDisplayUnits.get(measurementSystem);
  }

  public void setDefaultDisplayUnitString(String measurementSystem, String defaultDisplayUnit)
  {
    if (defaultDisplayUnit == null)
      defaultDisplayUnits.remove(measurementSystem);
    else
      defaultDisplayUnits.put(measurementSystem, defaultDisplayUnit);
  }

  public String getConstraintClassname()
  {
    return constraintClassname;
  }

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    super.writeExternal(output);
    output.writeObject(quantityOfMeasure);
    output.writeObject(displayUnits);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
    quantityOfMeasure = (QuantityOfMeasureDefaultView) input.readObject();
    displayUnits = (Hashtable) input.readObject();
  }
}
