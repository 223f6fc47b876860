package wt.clients.lifecycle.administrator;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import wt.container.batch.BatchContainer;
import wt.container.batch.BatchContainerFactory;
import wt.container.batch.RoleBatchContainer;
import wt.fc.PersistenceHelper;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.PhaseLink;
import wt.lifecycle.PhaseSuccession;
import wt.lifecycle.PhaseTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CPhaseTemplateList extends Vector
{
  static final long serialVersionUID = 1;

  CLifeCycleTemplate cLifeCycleTemplate;
  Vector removedPhases = new Vector();
  Vector savedOrder = new Vector();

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
    this.savedOrder = phaseTemplates();
  }

  private Vector phaseTemplates()
  {
    Vector order = new Vector();
    for (Enumeration phases = elements(); phases.hasMoreElements(); )
    {
      order.addElement(((CPhaseTemplate) phases.nextElement()).getPhaseTemplate());
    }
    return order;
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

    Vector order = phaseTemplates();
    for (int i = 0; i < order.size(); i++)
    {
      Object phase = order.elementAt(i);
      int saved = this.savedOrder.indexOf(phase);
      Object next = (i + 1 < order.size()) ? order.elementAt(i + 1) : null;
      Object savedNext = (saved >= 0 && saved + 1 < this.savedOrder.size()) ? this.savedOrder.elementAt(saved + 1) : null;
      if (next == null ? savedNext != null : !next.equals(savedNext))
      {
        RoleBatchContainer successions = BatchContainerFactory.instantiateRoleBatchContainer(
            this.cLifeCycleTemplate.getTransactionContainer(), "", PhaseSuccession.class.getName(), "successor", phase);
        if (next == null)
        {
          successions.populate(Collections.enumeration(Collections.singleton(savedNext)));
          successions.remove(savedNext);
        }
        else
        {
          successions.add(next);
        }
      }
    }
    this.savedOrder = order;
  }
}
