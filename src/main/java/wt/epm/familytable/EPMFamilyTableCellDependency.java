package wt.epm.familytable;

import wt.epm.structure.EPMContainedIn;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMFamilyTableCellDependency extends _EPMFamilyTableCellDependency {
  static final long serialVersionUID = 1;

  public static EPMFamilyTableCellDependency newEPMFamilyTableCellDependency(boolean inherited, boolean definedHere, EPMFamilyTableColumn column, EPMContainedIn container)
      throws WTException {
    EPMFamilyTableCellDependency cell = new EPMFamilyTableCellDependency();
    cell.initialize();
    try {
      cell.setInherited(inherited);
      cell.setDefinedHere(definedHere);
      cell.setColumn(column);
      cell.setContainer(container);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    }
    return cell;
  }
}
