package wt.csm.ranking.service;

import java.util.Enumeration;
import java.util.Vector;

import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.service.ClassificationObjectsFactory;
import wt.csm.ranking.RankingContext;
import wt.csm.ranking.RankingData;
import wt.csm.ranking.literanking.RankingContextDefaultView;
import wt.csm.ranking.literanking.RankingDataDefaultView;
import wt.fc.PersistenceHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class RankingObjectsFactory {

	private RankingObjectsFactory() {
	}

	public static RankingContext newRankingContext(RankingContextDefaultView view) throws WTException {
		RankingContext context = RankingContext.newRankingContext(view.getName());
		try {
			context.setDescription(view.getDescription());
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		Vector classnames = view.getRankableClassnames();
		for (int i = 0; i < classnames.size(); i++) {
			String classname = (String) classnames.elementAt(i);
			context.setCriteriaMap(classname, view.getCriterionClassname(classname));
		}
		return context;
	}

	public static RankingContextDefaultView newRankingContextDefaultView(RankingContext context) {
		RankingContextDefaultView view = new RankingContextDefaultView(PersistenceHelper.getObjectIdentifier(context),
				context.getPersistInfo().getUpdateCount(), context.getName());
		view.setDescription(context.getDescription());
		for (Enumeration classnames = context.getCriteriaMap().keys(); classnames.hasMoreElements();) {
			String classname = (String) classnames.nextElement();
			view.setCriterionClassname(classname, context.getCriterionClassname(classname));
		}
		return view;
	}

	public static RankingData newRankingData(RankingDataDefaultView view) throws WTException {
		RankingContext context = (RankingContext) PersistenceHelper.manager.refresh(view.getContext().getObjectID());
		ClassificationNode node = (view.getNode() == null) ? null
				: (ClassificationNode) PersistenceHelper.manager.refresh(view.getNode().getObjectID());
		RankingData data = RankingData.newRankingData(context, node);
		try {
			data.setData(view.getData());
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return data;
	}

	public static RankingDataDefaultView newRankingDataDefaultView(RankingData data) throws WTException {
		ClassificationNode node = data.getNode();
		ClassificationNodeDefaultView nodeView = (node == null) ? null : ClassificationObjectsFactory.newClassificationNodeDefaultView(node);
		return new RankingDataDefaultView(PersistenceHelper.getObjectIdentifier(data), data.getPersistInfo().getUpdateCount(),
				newRankingContextDefaultView(data.getContext()), nodeView, data.getData());
	}
}
