package wt.viewmarkup;

import wt.locks.Lockable;
import wt.util.WTPropertyVetoException;

public interface MarkUp extends Lockable {

	public String getName();

	public void setName(String name) throws WTPropertyVetoException;

	public String getDescription();

	public void setDescription(String description) throws WTPropertyVetoException;

	public String getAdditionalInfo();

	public void setAdditionalInfo(String additionalInfo) throws WTPropertyVetoException;

	public MarkUpType getMarkUpType();

	public void setMarkUpType(MarkUpType markUpType) throws WTPropertyVetoException;

	public boolean isAllowCopyForward();

	public void setAllowCopyForward(boolean allowCopyForward) throws WTPropertyVetoException;
}
