package wt.csm.ranking.literanking;

import java.util.Hashtable;

import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.fc.ObjectIdentifier;
import wt.iba.value.IBAHolder;
import wt.lite.AbstractLiteObject;
import wt.util.WTPropertyVetoException;

public class RankingDataDefaultView extends AbstractLiteObject {

	static final long serialVersionUID = 1;

	public static final int UNCHANGED = 0;
	public static final int CHANGED = 1;
	public static final int DELETED = 2;
	public static final int NEW = 3;

	private RankingContextDefaultView context;
	private ClassificationNodeDefaultView node;
	private Hashtable data;
	private transient IBAHolder holder;
	private int state = NEW;
	private int updateCount;

	public RankingDataDefaultView(RankingContextDefaultView context, ClassificationNodeDefaultView node, Hashtable data) {
		this.context = context;
		this.node = node;
		this.data = data;
	}

	public RankingDataDefaultView(ObjectIdentifier objectID, int updateCount, RankingContextDefaultView context,
			ClassificationNodeDefaultView node, Hashtable data) {
		super(objectID);
		this.updateCount = updateCount;
		this.context = context;
		this.node = node;
		this.data = data;
		this.state = UNCHANGED;
	}

	public RankingContextDefaultView getContext() {
		return context;
	}

	public ClassificationNodeDefaultView getNode() {
		return node;
	}

	public Hashtable getData() {
		return data;
	}

	public void setData(Hashtable data) {
		this.data = data;
		if (state == UNCHANGED)
			state = CHANGED;
	}

	public IBAHolder getHolder() {
		return holder;
	}

	public void setHolder(IBAHolder holder) {
		this.holder = holder;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) throws WTPropertyVetoException {
		this.state = state;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) throws WTPropertyVetoException {
		this.updateCount = updateCount;
	}
}
