package wt.change2;

public class WTAnalysisActivity extends AnalysisActivity {

	static final long serialVersionUID = 1;
}
