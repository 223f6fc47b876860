package wt.navigation;

public class TransformMatrixModifierTag implements NavigationTag {

	private static final long serialVersionUID = 1L;

	private double[][] params = new double[4][3];

	public void setTransformParams(double[][] params) {
		this.params = params;
	}

	public double[][] getTransformParams() {
		return this.params;
	}
}
