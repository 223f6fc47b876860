package wt.vc.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;

public class ViewConfigSpec implements ConfigSpec {

    static final long serialVersionUID = 1;

    private ViewReference view;
    private boolean parentIncluded;

    public static ViewConfigSpec newViewConfigSpec(View view) throws WTException {
        ViewConfigSpec spec = new ViewConfigSpec();
        spec.view = (view == null) ? null : ViewReference.newViewReference(view);
        return spec;
    }

    public ViewReference getView() {
        return view;
    }

    public boolean isParentIncluded() {
        return parentIncluded;
    }

    public void setParentIncluded(boolean parentIncluded) throws WTPropertyVetoException {
        this.parentIncluded = parentIncluded;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        Class target = querySpec.getClassAt(0);
        if (!parentIncluded && ViewManageable.class.isAssignableFrom(target))
            ViewHelper.appendWhereView(querySpec, target, new int[] { 0 }, view, false);
        return querySpec;
    }

    public QueryResult process(QueryResult results) throws WTException {
        Vector<Object> selected = new Vector<Object>();
        results.reset();
        while (results.hasMoreElements()) {
            Object element = results.nextElement();
            if (!(element instanceof ViewManageable) || accepts(((ViewManageable) element).getView()))
                selected.add(element);
        }
        results.reset();
        return new QueryResult(new ObjectVector(selected));
    }

    private boolean accepts(ViewReference candidate) throws WTException {
        if (view == null || candidate == null)
            return view == null && candidate == null;
        ObjectIdentifier wanted = view.getKey();
        if (wanted.equals(candidate.getKey()))
            return true;
        if (!parentIncluded)
            return false;
        View own = (View) view.getObject();
        View other = (View) candidate.getObject();
        return own != null && other != null && other.getSortId() < own.getSortId();
    }

    public Object getRelationalConfigSpec() throws WTException {
        return this;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeObject(view);
        output.writeBoolean(parentIncluded);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        view = (ViewReference) input.readObject();
        parentIncluded = input.readBoolean();
    }
}
