package wt.vc.views;

import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ViewService {

    public View[] getAllViews() throws WTException;

    public View getView(String viewName) throws WTException;
}
