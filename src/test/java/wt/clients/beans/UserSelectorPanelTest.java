package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ResourceBundle;

import org.junit.Test;

import wt.clients.AppletHost;
import wt.util.WTContext;

/** The user selector is the principal selection panel for users, and its bean info hands on the panel's properties. */
public class UserSelectorPanelTest {

	@Test
	public void selectsUsersAndDescribesItsInheritedProperties() throws Exception {
		BeanInfo info = Introspector.getBeanInfo(UserSelectorPanel.class);
		assertEquals(UserSelectorPanel.class, info.getBeanDescriptor().getBeanClass());
		PropertyDescriptor participant = null;
		for (PropertyDescriptor p : info.getPropertyDescriptors())
			if (p.getName().equals("selectedParticipant"))
				participant = p;
		assertNotNull(participant);
		assertNotNull(participant.getWriteMethod());

		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("UserSelectorPanel test");
		try {
			UserSelectorPanel panel = AppletHost.show(frame, UserSelectorPanel::new, 400, 80);
			assertTrue(panel.isShowing());
			assertEquals(ResourceBundle.getBundle("wt.clients.beans.BeansRB", WTContext.getContext().getLocale()).getString("36"),
					panel.principalLabel.getText());
		}
		finally {
			frame.dispose();
		}
	}
}
