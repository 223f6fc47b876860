package wt.sandbox;

import java.io.Serializable;

import wt.folder.Folder;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.team.TeamTemplateReference;
import wt.vc.views.ViewReference;

public class InitialCheckinData implements Serializable
{
    static final long serialVersionUID = 1;

    private WTContainerRef targetContainerRef;
    private LifeCycleTemplateReference lifeCycleTemplateRef;
    private TeamTemplateReference teamTemplateRef;
    private Folder folder;
    private ViewReference view;
    private String number;
    private String name;
    private String cadName;
    private boolean renumberIfRequired;

    public WTContainerRef getTargetContainerRef()
    {
        return targetContainerRef;
    }

    public void setTargetContainerRef(WTContainerRef targetContainerRef)
    {
        this.targetContainerRef = targetContainerRef;
    }

    public LifeCycleTemplateReference getLifeCycleTemplateRef()
    {
        return lifeCycleTemplateRef;
    }

    public void setLifeCycleTemplateRef(LifeCycleTemplateReference lifeCycleTemplateRef)
    {
        this.lifeCycleTemplateRef = lifeCycleTemplateRef;
    }

    public TeamTemplateReference getTeamTemplateRef()
    {
        return teamTemplateRef;
    }

    public void setTeamTemplateRef(TeamTemplateReference teamTemplateRef)
    {
        this.teamTemplateRef = teamTemplateRef;
    }

    public Folder getFolder()
    {
        return folder;
    }

    public void setFolder(Folder folder)
    {
        this.folder = folder;
    }

    public ViewReference getView()
    {
        return view;
    }

    public void setView(ViewReference view)
    {
        this.view = view;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getCadName()
    {
        return cadName;
    }

    public void setCadName(String cadName)
    {
        this.cadName = cadName;
    }

    public boolean isRenumberIfRequired()
    {
        return renumberIfRequired;
    }

    public void setRenumberIfRequired(boolean renumberIfRequired)
    {
        this.renumberIfRequired = renumberIfRequired;
    }
}
