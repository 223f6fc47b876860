package wt.csm.ranking.literanking;

import java.util.Hashtable;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.lite.AbstractLiteObject;

public class RankingContextDefaultView extends AbstractLiteObject {

	static final long serialVersionUID = 1;

	private String name;
	private String description;
	private int updateCount;
	private final Hashtable<String, String> criteriaMap = new Hashtable<String, String>();

	public RankingContextDefaultView(String name) {
		this.name = name;
	}

	public RankingContextDefaultView(ObjectIdentifier objectID, int updateCount, String name) {
		super(objectID);
		this.updateCount = updateCount;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) {
		this.updateCount = updateCount;
	}

	public Vector getRankableClassnames() {
		return new Vector(criteriaMap.keySet());
	}

	public String getCriterionClassname(String rankableClassname) {
		return criteriaMap.get(rankableClassname);
	}

	public void setCriterionClassname(String rankableClassname, String criterionClassname) {
		criteriaMap.put(rankableClassname, criterionClassname);
	}

	public String getLocalizedDisplayString() {
		return name;
	}
}
