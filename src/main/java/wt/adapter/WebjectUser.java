package wt.adapter;

import com.infoengine.SAK.IeService;
import com.infoengine.SAK.ObjectWebject;
import com.infoengine.object.factory.Webject;

import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.util.WTException;

/**
 * The user that a webject's DBUSER and PASSWD parameters name, once the directory accepts the
 * password for the user's entry.
 */
public class WebjectUser {

    public static String getUser(Webject webject) throws WTException {
        String name = webject.paramValue("DBUSER");
        if (name.equals("")) {
            return null;
        }
        WTUser user = OrganizationServicesHelper.manager.getAuthenticatedUser(name);
        if (user == null || user.getDn() == null) {
            return null;
        }
        IeService service = new IeService();
        ObjectWebject validate = new ObjectWebject("Validate-User");
        validate.addParam("DBUSER", user.getDn());
        validate.addParam("PASSWD", webject.paramValue("PASSWD"));
        validate.setService(service);
        try {
            validate.invoke();
        } catch (Exception e) {
            throw new WTException(e);
        }
        return service.getGroup() != null && service.getGroup().getStatus() == 0 ? user.getAuthenticationName() : null;
    }
}
