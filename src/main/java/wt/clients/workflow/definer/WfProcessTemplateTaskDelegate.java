package wt.clients.workflow.definer;

import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshService;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.workflow.definer.WfProcessTemplate;

public class WfProcessTemplateTaskDelegate extends TaskDelegate
{
    private ProcessNavigatorFrame processNavigatorFrame;

    public ProcessNavigatorFrame getProcessNavigatorFrame()
    {
        return processNavigatorFrame;
    }

    private WfProcessTemplate getTemplate()
    {
        return (WfProcessTemplate) ((objReference != null) ? objReference.getObject() : object);
    }

    private void open(WfProcessTemplate template, boolean editable) throws WTException
    {
        processNavigatorFrame = new ProcessNavigatorFrame(template,
                (template == null) ? Util.getContext() : template.getContainerReference(), editable);
        processNavigatorFrame.setLocationRelativeTo(parentApplet);
        processNavigatorFrame.setVisible(true);
    }

    public void launchCreateTask() throws TaskDelegateException
    {
        try {
            open(null, true);
        }
        catch (WTException e) {
            throw new TaskDelegateException(e);
        }
    }

    public void launchUpdateTask() throws WTException
    {
        open(getTemplate(), true);
    }

    public void launchViewTask() throws WTException
    {
        open(getTemplate(), false);
    }

    public void launchDeleteTask() throws WTException
    {
        WfProcessTemplate template = getTemplate();
        if (!confirmAction(WTMessage.getLocalizedMessage("wt.clients.workflow.definer.DefinerRB", DefinerRB.WORKFLOW_DELETE_CONFIRMATION, new Object[] { template.getName() })))
            return;
        try {
            if (WorkInProgressHelper.isWorkingCopy(template))
                WorkInProgressHelper.service.undoCheckout(template);
            else {
                for (QueryResult iterations = VersionControlHelper.service.allIterationsOf(template.getMaster()); iterations.hasMoreElements();)
                    PersistenceHelper.manager.delete((Persistable) iterations.nextElement());
                PersistenceHelper.manager.delete(template.getMaster());
            }
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        RefreshService.getRefreshService().dispatchRefresh(new RefreshEvent(this, 2, template));
    }
}
