package wt.vc.views;

import wt.fc.CachedObjectReference;

public class ViewReference extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public String getName() {
        View view = (View) getObject();
        return view == null ? null : view.getName();
    }
}
