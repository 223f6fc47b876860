package wt.epm.familytable;

import wt.epm.structure.EPMContainedIn;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMFamilyTableCell extends _EPMFamilyTableCell {
  static final long serialVersionUID = 1;

  public static EPMFamilyTableCell newEPMFamilyTableCell(boolean inherited, boolean definedHere, EPMFamilyTableColumn column, EPMContainedIn container)
      throws WTException {
    EPMFamilyTableCell cell = new EPMFamilyTableCell();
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
