/*
 * Non-modal hint window showing an image in an MPJHintPanel, sized to the image plus 30 pixels of
 * height.
 */
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;

import javax.swing.JDialog;

public class MPJHintDialog extends JDialog
{
	MPJHintPanel hintPanel;


	public MPJHintDialog(Frame owner, Image base)
	{
		super(owner, "ヒント", false);
		hintPanel = new MPJHintPanel(base);
		Container cp = getContentPane();
		cp.add(hintPanel);
		setSize(base.getWidth(this), base.getHeight(this) + 30);
	}


	public MPJHintDialog(Frame owner)
	{
		super(owner, "ヒント", false);
		hintPanel = new MPJHintPanel();
		Container cp = getContentPane();
		cp.add(hintPanel);
	}


	public void setImage(Image base)
	{
		hintPanel.setImage(base);
		setSize(base.getWidth(this), base.getHeight(this) + 30);
		repaint();
	}


	public MPJHintPanel getPanel()
	{
		return hintPanel;
	}


	/**
	 * Takes over the other dialog's panel, size and location; adding the panel here moves it out
	 * of the other dialog's content pane.
	 */
	public void exchangeProperty(MPJHintDialog dialog)
	{
		remove(hintPanel);
		hintPanel = dialog.getPanel();
		this.getContentPane().add(hintPanel);
		setSize(dialog.getWidth(), dialog.getHeight());
		setLocation(dialog.getLocation());
	}
}
