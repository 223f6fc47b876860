package wt.clients.ixb.util;

import java.awt.Font;

import javax.swing.JButton;

public class ButtonWithFixedTooltip extends JButton
{
  private final String fixedTip;

  public ButtonWithFixedTooltip(String label, String tip, Font font)
  {
    super(label);
    fixedTip = tip;
    super.setToolTipText(tip);
    if (font != null)
      setFont(font);
  }

  public void setToolTipText(String text)
  {
    super.setToolTipText(fixedTip);
  }
}
