package wt.fedInfra.collaboration;

import wt.facade.ixb.CollaborationInfoInputParametersIfc;
import wt.facade.ixb.IxbElement;

public class IXCollaborationInfoInputParam implements CollaborationInfoInputParametersIfc
{
	private IxbElement inputParam;
	private boolean infoRepositoryFlag;
	private String lastknownRepository;

	public IxbElement getInputParam()
	{
		return inputParam;
	}

	public void setInputParam(IxbElement inputParam)
	{
		this.inputParam = inputParam;
	}

	public boolean isInfoRepositoryFlag()
	{
		return infoRepositoryFlag;
	}

	public void setInfoRepositoryFlag(boolean infoRepositoryFlag)
	{
		this.infoRepositoryFlag = infoRepositoryFlag;
	}

	public String getLastknownRepository()
	{
		return lastknownRepository;
	}

	public void setLastknownRepository(String lastknownRepository)
	{
		this.lastknownRepository = lastknownRepository;
	}
}
