package wt.notify.templateProcessor;

import wt.util.WTPropertyVetoException;

public interface NotificationTemplateProcessor {

	public TemplateProcessorState getState();

	public void setState(TemplateProcessorState state) throws WTPropertyVetoException;
}
