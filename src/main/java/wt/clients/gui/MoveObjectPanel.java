/*
 * Shows a "Context" label and a combo box listing the container references that a selected
 * workflow process template or life cycle template can be moved to. The constructor builds and
 * localizes only the label; displayContext must run after setSelectedObject to create the combo
 * and add both components to the grid-bag layout. Message dialogs, locale lookup and resource
 * loading go through the parent frame or applet and the thread group captured at construction.
 * Combo items are ContainerRef pairs, drawn by ContainerRefRenderer using their stored names.
 */
package wt.clients.gui;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshService;
import wt.fc.Identified;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleTemplate;
import wt.util.WTContext;
import wt.util.WTMessage;
import wt.workflow.definer.WfProcessTemplate;

public class MoveObjectPanel extends Panel
{
	private static final String versionID =
		"$Header: /Windchill/current/wt/clients/gui/ChangeIdentityPanel.java 14    11/23/98 4:27p Abc $";
	Label contextLabel;
	JComboBox moveContext;



	public MoveObjectPanel()
	{
		// Saved so getContext looks up the context by this thread group first, before falling back
		// to the parent applet or the default context.
		contextGroup = WTContext.getContext().getThreadGroup();
		this.setLayout( new GridBagLayout() );
		this.setSize( 413, 93 );
		this.setFont( new Font( "Dialog", Font.PLAIN, 11 ) );
		this.setBackground( java.awt.Color.lightGray );
		contextLabel = new Label( "Context:", Label.RIGHT );
		contextLabel.setBounds( 25, 20, 44, 22 );
		// localize may replace the "Context:" text with the bundle's "nameLbl" entry; if the
		// bundle cannot be loaded, the English text stays.
		localize();
	}

	protected void displayContext()
	{
		WTContainerRef ref = null;
		// Any other object type, including null, leaves ref null, and that null is what
		// MoveObjectDialog.getContainerReferences receives.
		if( selectedObject instanceof WfProcessTemplate )
		{
			ref = ( ( WfProcessTemplate )selectedObject ).getContainerReference();
		}
		else if( selectedObject instanceof LifeCycleTemplate )
		{
			ref = ( ( LifeCycleTemplate )selectedObject ).getContainerReference();
		}
		Set containerReferences = MoveObjectDialog.getContainerReferences( ref );
		// A new combo is built on each call; moveContext stays null until the first call.
		moveContext = new JComboBox();
		moveContext.setRenderer( new ContainerRefRenderer() );
		Object selectedReference = null;

		for( java.util.Iterator i = containerReferences.iterator(); i.hasNext(); )
		{
			WTContainerRef containerRef = ( WTContainerRef )i.next();
			// Each reference is wrapped with its name so the renderer can show the name instead of
			// the item's toString text.
			moveContext.addItem( new ContainerRef( containerRef.getName(), containerRef ) );
		}

		// Both constraints keep the default RELATIVE grid position, so the label and the combo
		// land in one row in the order they are added.
		GridBagConstraints constraints = new GridBagConstraints();
		// The label sits flush right against the combo.
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets( 20, 15, 0, 0 );
		((GridBagLayout)(this.getLayout())).setConstraints( contextLabel , constraints);
		this.add( contextLabel );

		constraints = new GridBagConstraints();
		// Only the combo has horizontal weight, so all extra panel width goes to it while the
		// label keeps its preferred size.
		constraints.weightx = 1.0D;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets( 20, 5, 0, 25 );
		( (GridBagLayout)(this.getLayout()) ).setConstraints( moveContext,constraints );
		this.add( moveContext );
		// These bounds hold only until the grid-bag layout next lays out the panel.
		moveContext.setBounds( 74, 20, 314, 22 );
	}

	private void initResources()
	{
		try
		{
			// resources is static, so the bundle is loaded once, in the locale of the first panel
			// that needs it, and is shared by all later panels.
			resources = ResourceBundle.getBundle( RESOURCES, getContext().getLocale());
			}

		catch (MissingResourceException e)
		{
			showMessageDialog( e.getLocalizedMessage() );
		}
	}

	private void localize()
	{
		try{
			if (resources == null) {
				initResources();
			 }
			// initResources reports a missing bundle and leaves resources null; returning here
			// keeps the default label text.
			if (resources == null)
				return;
			contextLabel.setText( resources.getString( "nameLbl" ) );
		}
		catch(MissingResourceException e){
			showMessageDialog( e.getLocalizedMessage() );
		}
	}

	protected static String RESOURCES = "wt.clients.gui.GuiRB";
	protected static ResourceBundle resources = null;
	private Applet parentApplet = null;
	private Frame parentFrame = null;
	private Object selectedObject = null;
	private Identified identifiedObject = null;
	private Vector listeners = null;
	private ThreadGroup contextGroup = null;

	public void setParentApplet(Applet applet){
		parentApplet = applet;
		}

	public Applet getParentApplet(){
		return parentApplet;
		}

	public void setParentFrame(Frame frame){
		parentFrame = frame;
		}

	public Frame getParentFrame(){
		Frame pFrame = null;
		// An explicitly set frame wins over the applet.
		if (parentFrame != null)
			pFrame = parentFrame;
		else if (parentApplet != null) {
			Container cnt = parentApplet.getParent();
			// Climbs the applet's container chain to the first enclosing Frame.
			while (!( cnt instanceof Frame))
				cnt = cnt.getParent();
			pFrame = (Frame)cnt;
		}
		return pFrame;
	}

	public void setSelectedObject(Object obj) {
		selectedObject = obj;
	}

	public Object getSelectedObject() {
		return selectedObject;
	}

	protected void showMessageDialog( String msg ){
		// The parent frame is disposed once show returns; with no frame at all, the message goes
		// only to standard error.
		if ( getParentFrame() != null ){
			( new MessageDialog( getParentFrame(), true, msg ) ).show();
			getParentFrame().dispose();
		}
		else
			System.err.println( msg );
	}

	protected WTContext getContext(){
		WTContext ctx = null;
		if ( contextGroup != null )
			ctx = WTContext.getContext( contextGroup );
		else if ( parentApplet != null )
			ctx = WTContext.getContext( parentApplet );
		if ( ctx == null )
			ctx = WTContext.getContext();
		return ctx;
	}

	protected String getLocalizedMessage( String key, Object [] objarray ) {
		return WTMessage.getLocalizedMessage ( RESOURCES, key, objarray, getContext().getLocale());
	}

	protected void dispatchRefresh(Object obj, int type)
	{
		// The event's source is this panel's parent container, not the panel itself.
		RefreshEvent event = new RefreshEvent(this.getParent(), type, obj);

		RefreshService refreshService = RefreshService.getRefreshService();
		refreshService.dispatchRefresh(event);
	}

	public void enablePanel( boolean enable )
	{
		// isAncestorOf is false for a null or not-yet-added combo, so this does nothing before
		// displayContext.
		if( isAncestorOf( moveContext ) )
		{
			moveContext.setEnabled( enable );
		}
	}

	private void updateNameLayout()
	{
		GridBagLayout gbl = (GridBagLayout) this.getLayout();
		// GridBagLayout.getConstraints returns a copy, so the changed weights take effect only
		// through the setConstraints calls below.
		GridBagConstraints labelConstraints = gbl.getConstraints( contextLabel );
		GridBagConstraints moveConstraints = gbl.getConstraints( moveContext );
		// Equal vertical weights let the label and the combo share any spare height instead of
		// staying pinned to the top.
		labelConstraints.weighty = 1.0;
		moveConstraints.weighty = 1.0;
		gbl.setConstraints( contextLabel, labelConstraints );
		gbl.setConstraints( moveContext, moveConstraints );
		refresh();
	}

	public void refresh()
	{
		// invalidate marks the layout stale, so doLayout recomputes positions from the current
		// constraints before the repaint.
		invalidate();
		doLayout();
		repaint();
	}

	/**
	 * Pairs a container reference with the name shown for it in the combo.
	 */
	class ContainerRef
	{
		private String context_Name;
		private WTContainerRef context_Ref;


		public ContainerRef( String name, WTContainerRef context )
		{
			context_Name = name;
			context_Ref = context;
		}

		public String getName()
		{
			return context_Name;
		}

		public WTContainerRef getContext()
		{
			return context_Ref;
		}
	}

	class ContainerRefRenderer extends BasicComboBoxRenderer
	{

		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
		{
			// The superclass call sets colors, font and the value's toString text; the stored name
			// then replaces that text, and a null value keeps the superclass's text.
			super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
			if( value != null )
			{
				setText( ( ( ContainerRef )value ).getName() );
			}
			return this;
		}
	}
}
