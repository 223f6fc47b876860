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
import wt.lifecycle.PhaseSuccessionContainerImpl;
import wt.lifecycle.PhaseTemplate;
import wt.lifecycle.Transition;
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

    Vector order = phaseTemplates();
    for (int i = 0; i < this.savedOrder.size() - 1; i++)
    {
      Object phase = this.savedOrder.elementAt(i);
      Object savedNext = this.savedOrder.elementAt(i + 1);
      int index = order.indexOf(phase);
      if (index < 0 || index + 1 == order.size() || !order.elementAt(index + 1).equals(savedNext))
      {
        PhaseSuccessionContainerImpl successions = new PhaseSuccessionContainerImpl(
            this.cLifeCycleTemplate.getTransactionContainer(), (PhaseTemplate) phase);
        successions.populate(savedNext, Collections.singletonMap(PhaseSuccession.NAME, Transition.NEXT));
        successions.remove(savedNext, Collections.singletonMap(PhaseSuccession.NAME, Transition.NEXT));
      }
    }

    links.populate(this.removedPhases.elements());
    main.populate(this.removedPhases.elements());
    for (Enumeration removed = this.removedPhases.elements(); removed.hasMoreElements(); )
    {
      Object phase = removed.nextElement();
      links.remove(phase);
      main.remove(phase);
    }
    this.removedPhases.removeAllElements();

    for (int i = 0; i < size(); i++)
    {
      CPhaseTemplate cPhaseTemplate = (CPhaseTemplate) elementAt(i);
      boolean last = i + 1 == size();
      if (cPhaseTemplate.getPhaseTemplate().isFinalPhase() != last)
      {
        try
        {
          cPhaseTemplate.getPhaseTemplate().setFinalPhase(last);
        }
        catch (WTPropertyVetoException e)
        {
          throw new WTException(e);
        }
        cPhaseTemplate.setModified(true);
      }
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

    for (int i = 0; i < order.size() - 1; i++)
    {
      Object phase = order.elementAt(i);
      int saved = this.savedOrder.indexOf(phase);
      if (saved < 0 || saved + 1 == this.savedOrder.size() || !this.savedOrder.elementAt(saved + 1).equals(order.elementAt(i + 1)))
      {
        new PhaseSuccessionContainerImpl(this.cLifeCycleTemplate.getTransactionContainer(), (PhaseTemplate) phase)
            .add(order.elementAt(i + 1), Collections.singletonMap(PhaseSuccession.NAME, Transition.NEXT));
      }
    }
    this.savedOrder = order;
  }
}
