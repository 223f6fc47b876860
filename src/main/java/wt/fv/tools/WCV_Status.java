package wt.fv.tools;

import java.io.Serializable;

public class WCV_Status implements Serializable
{
	private static final long serialVersionUID = 1L;

	private boolean pendingRevault = false;
	private boolean pendingReplication = false;
	private boolean suppliedBusinessObj = false;

	public boolean isPendingRevault()
	{
		return pendingRevault;
	}

	public void setPendingRevault(boolean pendingRevault)
	{
		this.pendingRevault = pendingRevault;
	}

	public boolean isPendingReplication()
	{
		return pendingReplication;
	}

	public void setPendingReplication(boolean pendingReplication)
	{
		this.pendingReplication = pendingReplication;
	}

	public boolean isSuppliedBusinessObj()
	{
		return suppliedBusinessObj;
	}

	public void setSuppliedBusinessObj(boolean suppliedBusinessObj)
	{
		this.suppliedBusinessObj = suppliedBusinessObj;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if(pendingRevault)
			sb.append("Pending revault|");
		if(pendingReplication)
			sb.append("Pending replication|");
		if(suppliedBusinessObj)
			sb.append("Supplied business object|");
		return sb.toString();
	}
}
