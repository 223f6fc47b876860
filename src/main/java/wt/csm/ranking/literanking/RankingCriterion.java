package wt.csm.ranking.literanking;

import wt.iba.value.IBAHolder;
import wt.util.WTException;

public interface RankingCriterion {

	int calculateRankingValue(IBAHolder holder, RankingDataDefaultView rankingData) throws WTException;
}
