package wt.clients.lifecycle.administrator;

import java.util.Enumeration;
import java.util.Vector;

import wt.container.batch.BatchContainer;
import wt.container.batch.BatchContainerFactory;
import wt.container.batch.RoleBatchContainer;
import wt.fc.PersistenceHelper;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.PhaseLink;
import wt.lifecycle.PhaseTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CPhaseTemplateList extends Vector
{
  static final long serialVersionUID = 1;

  CLifeCycleTemplate cLifeCycleTemplate;
  Vector removedPhases = new Vector();

  public CPhaseTemplateList(CLifeCycleTemplate cLifeCycleTemplate)
  {
    this.cLifeCycleTemplate = cLifeCycleTemplate;
  }

  protected void populate() throws WTPropertyVetoException, WTException
  {
    removeAllElements();
    this.removedPhases.removeAllElements();
    LifeCycleTemplate template = this.cLifeCycleTemplate.getLifeCycleTemplate();
    if (PersistenceHelper.isPersistent(template))
    {
      Enumeration phases = LifeCycleHelper.service.getPhaseTemplates(template).elements();
      while (phases.hasMoreElements())
      {
        addElement(new CPhaseTemplate( (PhaseTemplate) phases.nextElement()));
      }
    }
  }

  protected void refresh() throws WTException
  {
    try
    {
      populate();
    }
    catch (WTPropertyVetoException e)
    {
      throw new WTException(e);
    }
  }

  protected void addPhase(CPhaseTemplate cPhaseTemplate)
  {
    addElement(cPhaseTemplate);
    this.cLifeCycleTemplate.setModified(true);
  }

  protected void removePhase(CPhaseTemplate cPhaseTemplate)
  {
    removeElement(cPhaseTemplate);
    if (!cPhaseTemplate.isCreated())
    {
      this.removedPhases.addElement(cPhaseTemplate.getPhaseTemplate());
    }
    this.cLifeCycleTemplate.setModified(true);
  }

  protected void movePhase(CPhaseTemplate moved, CPhaseTemplate before)
  {
    removeElement(moved);
    if (before == null)
    {
      addElement(moved);
    }
    else
    {
      insertElementAt(moved, indexOf(before));
    }
    this.cLifeCycleTemplate.setModified(true);
  }

  protected void save() throws WTException
  {
    LifeCycleTemplate template = this.cLifeCycleTemplate.getLifeCycleTemplate();
    BatchContainer main = this.cLifeCycleTemplate.getMainBatchContainer();
    RoleBatchContainer links = BatchContainerFactory.instantiateRoleBatchContainer(
        this.cLifeCycleTemplate.getTransactionContainer(), "", PhaseLink.class.getName(), "phase", template);

    links.populate(this.removedPhases.elements());
    main.populate(this.removedPhases.elements());
    for (Enumeration removed = this.removedPhases.elements(); removed.hasMoreElements(); )
    {
      Object phase = removed.nextElement();
      links.remove(phase);
      main.remove(phase);
    }
    this.removedPhases.removeAllElements();

    for (Enumeration phases = elements(); phases.hasMoreElements(); )
    {
      CPhaseTemplate cPhaseTemplate = (CPhaseTemplate) phases.nextElement();
      if (cPhaseTemplate.isCreated())
      {
        main.add(cPhaseTemplate.getPhaseTemplate());
        links.add(cPhaseTemplate.getPhaseTemplate());
        cPhaseTemplate.setCreated(false);
      }
      else if (cPhaseTemplate.isModified())
      {
        main.replace(cPhaseTemplate.getPhaseTemplate());
      }
      cPhaseTemplate.setModified(false);
    }
  }
}
