package wt.effectivity.engine;

import java.io.IOException;
import java.io.Serializable;
import java.util.BitSet;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class AATLight implements Serializable {

	static final long serialVersionUID = 1;

	private EffTypeRank[][] msnToEffTypeAndRankArray = new EffTypeRank[CalculatedEffectivityType.getNbTypes()][0];

	public static int getMaxNumber() {
		try {
			return Integer.parseInt(WTProperties.getLocalProperties().getProperty("wt.effectivity.engine.maxMSN", "9999").trim());
		}
		catch (IOException e) {
			throw new WTRuntimeException(e);
		}
	}

	public EffTypeRank[][] getMsnToEffTypeAndRankArray() {
		return msnToEffTypeAndRankArray;
	}

	public void setEffTypeRank(int msn, CalculatedEffectivityType effType, EffTypeRank effTypeRank) {
		int type = effType.ordinal();
		if (msnToEffTypeAndRankArray[0].length < msn) {
			for (int t = 0; t < msnToEffTypeAndRankArray.length; t++) {
				EffTypeRank[] row = new EffTypeRank[msn];
				System.arraycopy(msnToEffTypeAndRankArray[t], 0, row, 0, msnToEffTypeAndRankArray[t].length);
				msnToEffTypeAndRankArray[t] = row;
			}
		}
		msnToEffTypeAndRankArray[type][msn - 1] = effTypeRank;
	}

	public BitSet getEffTypeVector(String effTypeId) {
		BitSet vector = new BitSet();
		for (int type = 0; type < msnToEffTypeAndRankArray.length; type++) {
			EffTypeRank[] row = msnToEffTypeAndRankArray[type];
			for (int msn = 0; msn < row.length; msn++) {
				if (row[msn] != null && row[msn].getEffTypeId().equals(effTypeId)) {
					if (type == CalculatedEffectivityType.VERSION.ordinal())
						vector.set(row[msn].getRank() - 1);
					else
						vector.set(msn);
				}
			}
		}
		return vector;
	}

	public int effTypeRkToMsn(String effTypeId, int rank) {
		EffTypeRank[] row = msnToEffTypeAndRankArray[CalculatedEffectivityType.VERSION.ordinal()];
		int msn = 0;
		for (int i = 0; i < row.length && msn == 0; i++) {
			if (row[i] != null && row[i].getEffTypeId().equals(effTypeId) && row[i].getRank() == rank)
				msn = i + 1;
		}
		return msn;
	}
}
