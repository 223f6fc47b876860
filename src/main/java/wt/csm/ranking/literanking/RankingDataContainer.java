package wt.csm.ranking.literanking;

import java.io.Serializable;
import java.util.Vector;

public class RankingDataContainer implements Serializable {

	static final long serialVersionUID = 1;

	private final Vector<RankingDataDefaultView> rankingData = new Vector<RankingDataDefaultView>();

	public void addRankingData(RankingDataDefaultView view) {
		rankingData.addElement(view);
	}

	public void clearContainer() {
		rankingData.clear();
	}

	public RankingDataDefaultView[] getNewRankingData() {
		return withState(RankingDataDefaultView.NEW);
	}

	public RankingDataDefaultView[] getChangedRankingData() {
		return withState(RankingDataDefaultView.CHANGED);
	}

	public RankingDataDefaultView[] getDeletedRankingData() {
		return withState(RankingDataDefaultView.DELETED);
	}

	public RankingDataDefaultView[] getUnchangedRankingData() {
		return withState(RankingDataDefaultView.UNCHANGED);
	}

	private RankingDataDefaultView[] withState(int state) {
		Vector<RankingDataDefaultView> result = new Vector<RankingDataDefaultView>();
		for (RankingDataDefaultView view : rankingData) {
			if (view.getState() == state)
				result.addElement(view);
		}
		return result.toArray(new RankingDataDefaultView[result.size()]);
	}
}
