package wt.templateutil.processor;

import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import wt.enterprise.URLProcessor;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.httpgw.GatewayURL;
import wt.util.WTException;

public class RedirectObject {

    public void setRedirection(HTTPState state) throws WTException {
        Properties query = new Properties();
        query.put("action", state.getContextAction());
        if (state.getContextObj() instanceof Persistable)
            query.put("oid", new ReferenceFactory().getReferenceString((Persistable) state.getContextObj()));
        String url = GatewayURL.buildAuthenticatedURL(URLProcessor.class.getName(), "URLTemplateAction", query).toExternalForm();
        state.setResponseString(url);
        if (state.getResponseObj() != null) {
            state.getResponseObj().setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
            state.getResponseObj().setHeader("location", url);
        }
    }
}
