package wt.change2;

public abstract class AnalysisActivity extends VersionableChangeItem {

	static final long serialVersionUID = 1;
}
