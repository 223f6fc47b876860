package wt.content;

import wt.notify.SimpleEmailNotification;
import wt.notify.WTDistributionList;
import wt.session.SessionHelper;
import wt.util.WTException;

public class QuarantinedContentNotifier {

    private static QuarantinedContentNotifier instance;

    private QuarantinedContentNotifier() {
    }

    public static synchronized QuarantinedContentNotifier getQuarantinedContentNotifierInstance() {
        if (instance == null) {
            instance = new QuarantinedContentNotifier();
        }
        return instance;
    }

    public void sendNotification(String subject) throws WTException {
        WTDistributionList distributionList = new WTDistributionList(SessionHelper.manager.getAdministrator());
        SimpleEmailNotification notification = new SimpleEmailNotification(distributionList);
        notification.setSender("System");
        notification.setSubject(subject);
        notification.setBody(subject);
        notification.send();
    }
}
