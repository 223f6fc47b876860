package wt.clients.lifecycle.administrator;

import wt.clients.util.PersistableItem;
import wt.lifecycle.PhaseTemplate;
import wt.lifecycle.State;
import wt.util.WTPropertyVetoException;

public class CPhaseTemplate extends PersistableItem
{
  PhaseTemplate phaseTemplate;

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

  protected PhaseTemplate getPhaseTemplate()
  {
    return this.phaseTemplate;
  }
}
