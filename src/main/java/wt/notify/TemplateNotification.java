package wt.notify;

public interface TemplateNotification extends Notification {

	public Object getTemplateProcessor();
}
