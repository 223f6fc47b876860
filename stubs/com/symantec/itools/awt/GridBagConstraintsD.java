package com.symantec.itools.awt;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Replaces the GridBagConstraintsD of the Symantec Visual Cafe runtime (com.symantec.itools.awt): grid bag
 * constraints given in one constructor call, as the form designer wrote them.
 */
public class GridBagConstraintsD extends GridBagConstraints {

	public GridBagConstraintsD(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty,
			int anchor, int fill, Insets insets, int ipadx, int ipady) {
		super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady);
	}
}
