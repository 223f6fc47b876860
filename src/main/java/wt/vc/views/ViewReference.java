package wt.vc.views;

import wt.fc.CachedObjectReference;
import wt.util.WTException;

public class ViewReference extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public static ViewReference newViewReference(View view) throws WTException {
        ViewReference reference = new ViewReference();
        reference.initialize(view);
        return reference;
    }

    public String getName() {
        View view = (View) getObject();
        return view == null ? null : view.getName();
    }
}
