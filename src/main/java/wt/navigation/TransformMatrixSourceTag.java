package wt.navigation;

/**
 * Holds transform matrix associated to the part used occurrence.
 */
public class TransformMatrixSourceTag implements NavigationTag {

	private static final long serialVersionUID = 1L;

	// three rows holding the rotation part of the transformation matrix followed by the translation
	// (see getTransformParams)
	private double[][] params = new double[4][3];

	/**
	 * Resets transform parameter matrix.
	 */
	public void clearTransformParams() {
		// Zeroes the array currently held, which may be one passed to setTransformParams.
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 3; c++)
				params[r][c] = 0.0;
	}

	/**
	 * Keeps the caller's array without copying it. toString expects at least four rows.
	 */
	public void setTransformParams(double[][] params) {
		this.params = params;
	}

	public double[][] getTransformParams() {
		return this.params;
	}

	@Override
	public String toString() {
		// Prints the three rotation rows, then the translation.
		StringBuffer buf = new StringBuffer();
		this.arrayToString(buf, "TransformMatrixSourceTag: rotation1", params[0]);
		this.arrayToString(buf, "rotation2", params[1]);
		this.arrayToString(buf, "rotation3", params[2]);
		this.arrayToString(buf, "translation", params[3]);
		return buf.toString();
	}

	private void arrayToString(StringBuffer buf, String label, double[] params) {
		buf.append(label + "=");
		for (int i = 0; i < params.length; i++)
			buf.append((i == 0 ? "[" : ",") + params[i]);
		buf.append("] ");
	}
}
