/*
 * Shows a dialog with a read-only text area for progress text and an OK button that starts
 * disabled. Callers feed it with appendText and call enableOK when the work is done. OK or the
 * window's close box then disposes it. The constructor lays out both components with GridBagLayout
 * and then calls initialize to load the localized title and button label. setVisible centres the
 * dialog over its parent. addNotify grows the window once by its insets.
 */
package wt.clients.workflow.definer;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.util.ResourceBundle;

import wt.clients.util.ContainerUtility;
import wt.util.WTContext;

class CompileProgress extends Dialog
{
	static private final String versionID = "$Header: /Windchill/current/wt/clients/workflow/definer/CompileProgress.java 6     11/25/98 1:59p jdoe $";

    /**
     * Runs last in the constructor, so the bundle label replaces the literal set on the button.
     * The three-argument constructor calls setTitle after this, so its title replaces the bundle
     * title.
     */
    void initialize()
    {
        ResourceBundle defaultResource = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setTitle (defaultResource.getString("9"));
        okButton.setLabel(defaultResource.getString("0"));
    }
    
    /**
     * Appends the text exactly as given and adds no line break, so callers must include their own
     * newlines.
     */
    void appendText(String t){
      compileProgressTextArea.append(t);
    }
    
    /**
     * Until this is called OK stays disabled, so the close box is the only way to dismiss the
     * dialog.
     */
    void enableOK(){
      okButton.setEnabled(true);
    }
    
    CompileProgress(Frame parent, boolean modal) {
		super(parent, modal);
		setLayout(new GridBagLayout());
		// This call goes to the override below with false, so it skips the centring code and needs
		// no parent on screen yet.
		setVisible(false);
		setSize(430,270);
		setBackground(new java.awt.Color(12632256));
		compileProgressTextArea = new TextArea();
		compileProgressTextArea.setEditable(false);
		// These bounds only hold until GridBagLayout lays out the container, which then sets each
		// component's bounds itself.
		compileProgressTextArea.setBounds(5,5,420,232);
		GridBagConstraints gbc;
		gbc = new GridBagConstraints();
		// The text area is row 1 and takes all extra width and height through the weights and BOTH
		// fill. The button in row 2 keeps its preferred size.
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5,5,5,5);
		((GridBagLayout)getLayout()).setConstraints(compileProgressTextArea,gbc);
		add(compileProgressTextArea);
		okButton = new Button();
		okButton.setLabel("OK");
		okButton.setBounds(199,242,31,23);
        okButton.setBackground(new java.awt.Color(12632256));
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(0,0,5,0);
		((GridBagLayout)getLayout()).setConstraints(okButton,gbc);
		add(okButton);
		okButton.setEnabled(false);
		SymWindow aSymWindow = new SymWindow();
		this.addWindowListener(aSymWindow);
		SymAction lSymAction = new SymAction();
		okButton.addActionListener(lSymAction);
		initialize();
	}
    
    CompileProgress(Frame parent, String title, boolean modal)
    {
        this(parent, modal);
        setTitle(title);
    }
    
    /**
     * When showing, the dialog is centred on its parent's screen position. Integer division
     * truncates. Example: parent at (100,50), 800x600, dialog 430x270 gives x = 100+(800-430)/2 =
     * 285 and y = 50+(600-270)/2 = 215. A dialog larger than its parent gets a negative offset.
     */
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            synchronized(this)
            {
                Component parent;
                Point p;
                Rectangle parentBounds,myBounds;
                parent = getParent();
                // getLocationOnScreen requires the parent to be showing; AWT throws
                // IllegalComponentStateException otherwise.
                p = parent.getLocationOnScreen();
                parentBounds = parent.getBounds();
                myBounds = getBounds();
                
                setLocation(p.x + (parentBounds.width-myBounds.width)/2, p.y + (parentBounds.height-myBounds.height)/2);
            }
        }
        super.setVisible(visible);
    }
    
	/**
	 * The size is read before super.addNotify, while the insets are still unknown. The window is
	 * then grown by the insets so the client area keeps that size, and each child is shifted right
	 * and down by the top-left inset.
	 */
	public void addNotify()
	{
		// Record the size of the window prior to calling parents addNotify.
		Dimension size = getSize();

		super.addNotify();

		// addNotify can run again after dispose and a later show; the flag keeps the size and
		// positions from being shifted twice.
		if (fComponentsAdjusted)
			return;

		// Adjust components according to the insets
		setSize(getInsets().left + getInsets().right + size.width,
			getInsets().top + getInsets().bottom + size.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	// Used for addNotify check.
	boolean fComponentsAdjusted = false;
	TextArea compileProgressTextArea;
	Button okButton;
    
	/**
	 * Disposes on the close box even while OK is still disabled.
	 */
	class SymWindow extends java.awt.event.WindowAdapter
	{
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == CompileProgress.this)
				Frame1_WindowClosing(event);
		}
	}

	void Frame1_WindowClosing(java.awt.event.WindowEvent event)
	{
		dispose();
	}

	class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == okButton)
				okButton_ActionPerformed(event);
		}
	}

	void okButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		dispose();
	}
    
    /**
     * Both the OK button and the close box end here, so the input-method call runs on every way
     * the dialog closes.
     */
    public void dispose()
    {
        ContainerUtility.enableInputMethods(this, false);
        super.dispose();
    }
}
