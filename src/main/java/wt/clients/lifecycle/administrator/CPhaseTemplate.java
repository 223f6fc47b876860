package wt.clients.lifecycle.administrator;

import java.beans.PropertyVetoException;
import java.util.Vector;

import wt.clients.util.PersistableItem;
import wt.lifecycle.PhaseTemplate;
import wt.lifecycle.State;
import wt.util.WTPropertyVetoException;

public class CPhaseTemplate extends PersistableItem
{
  PhaseTemplate phaseTemplate;
  Vector roles = new Vector();

  public CPhaseTemplate(State state) throws WTPropertyVetoException
  {
    this.phaseTemplate = new PhaseTemplate();
    this.phaseTemplate.setName(state.toString());
    this.phaseTemplate.setPhaseState(state);
    setCreated(true);
  }

  public CPhaseTemplate(PhaseTemplate phaseTemplate)
  {
    this.phaseTemplate = phaseTemplate;
  }

  public void addRole(String role) throws PropertyVetoException
  {
    if (!this.roles.contains(role))
    {
      this.roles.addElement(role);
      setModified(true);
    }
  }

  public void deleteRole(String role)
  {
    if (this.roles.removeElement(role))
      setModified(true);
  }

  protected PhaseTemplate getPhaseTemplate()
  {
    return this.phaseTemplate;
  }
}
