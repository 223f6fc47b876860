package wt.navigation;

public class TransformMatrixRefreshTag implements NavigationTag {

	private static final long serialVersionUID = 1L;

	private boolean isRefreshRequired;

	public boolean isRefreshRequired() {
		return isRefreshRequired;
	}

	public void setIsRefreshRequired(boolean isRefreshRequired) {
		this.isRefreshRequired = isRefreshRequired;
	}
}
