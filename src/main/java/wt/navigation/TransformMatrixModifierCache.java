package wt.navigation;

public class TransformMatrixModifierCache implements NavigationMarkerCache {

	private static final long serialVersionUID = 1L;

	private int refreshCount;

	public void refresh() {
		refreshCount++;
	}

	public int getRefreshCount() {
		return refreshCount;
	}
}
