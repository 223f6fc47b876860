package wt.vc.views;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

public class StandardViewService extends StandardManager implements ViewService, Serializable {

	private static final String CLASSNAME = StandardViewService.class.getName();
	private static final String RESOURCE = "wt.vc.views.viewsResource";
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	private static final String VARIATIONS_ENABLED = "/wt/vc/views/variationsEnabled";

	private transient volatile boolean viewsLoaded;

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardViewService newStandardViewService() throws WTException {
		StandardViewService instance = new StandardViewService();
		instance.initialize();
		return instance;
	}

	public View[] getAllViews() throws WTException {
		loadSiteViews();
		List<View> views = new ArrayList<View>();
		QueryResult qr = PersistenceServerHelper.manager.query(new QuerySpec(View.class));
		while (qr.hasMoreElements())
			views.add((View) qr.nextElement());
		views.sort(Comparator.comparingInt(View::getSortId));
		return views.toArray(new View[views.size()]);
	}

	public View getView(String viewName) throws WTException {
		loadSiteViews();
		return findView(viewName);
	}

	public boolean areVariationsEnabled(wt.inf.container.WTContainerRef containerRef) throws WTException {
		return Boolean.TRUE.equals(wt.preference.PreferenceHelper.service.getValue(VARIATIONS_ENABLED, "WINDCHILL",
				containerRef == null ? null : containerRef.getReferencedContainer()));
	}

	public ViewManageable newBranchForViewAndVariations(ViewManageable version, String viewName, Variation1 variation1, Variation2 variation2) throws WTException, WTPropertyVetoException {
		View view = getView(viewName);
		if (view == null)
			throw new ViewException(RESOURCE, viewsResource.VIEW_NOT_FOUND, new Object[] { viewName });
		Versioned versioned = (Versioned) version;
		ViewManageable branch = (ViewManageable) VersionControlHelper.service.newVersion(versioned,
				VersionControlHelper.getVersionIdentifier(versioned), IterationIdentifier.newIterationIdentifier());
		ViewHelper.assignToView(branch, view);
		branch.setVariation1(variation1);
		branch.setVariation2(variation2);
		return branch;
	}

	private View findView(String viewName) throws WTException {
		QuerySpec qs = new QuerySpec(View.class);
		qs.appendSearchCondition(new SearchCondition(View.class, View.NAME, SearchCondition.EQUAL, viewName));
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		return qr.hasMoreElements() ? (View) qr.nextElement() : null;
	}

	private synchronized void loadSiteViews() throws WTException {
		if (viewsLoaded)
			return;
		String names;
		try {
			names = WTProperties.getLocalProperties().getProperty("wt.vc.views.siteViews", "");
		}
		catch (IOException e) {
			throw new WTException(e);
		}
		int sortId = 0;
		for (String name : names.split(",")) {
			name = name.trim();
			if (name.isEmpty())
				continue;
			sortId++;
			if (findView(name) == null) {
				try {
					View view = new View();
					view.setName(name);
					view.setSortId(sortId);
					PersistenceHelper.manager.save(view);
				}
				catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				logger.info("View " + name + " created");
			}
		}
		viewsLoaded = true;
	}
}
