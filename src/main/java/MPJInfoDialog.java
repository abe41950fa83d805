/*
 * Modal dialog that shows an author and a comment in a read-only info panel above an OK button.
 * Callers fill it through setInfoData before showing it, and OK only hides it, so the same
 * instance can be shown again.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

// 作者とコメントなどを表示するダイアログ

public class MPJInfoDialog extends JDialog implements ActionListener {

	MPJInfoPanel infoPanel = new MPJInfoPanel(false);
	JButton buttonOk = new JButton("OK");

	public MPJInfoDialog(MPJApp frm) {
		super(frm, "情報", true);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(buttonOk);

		Container cp = getContentPane();
		cp.add(infoPanel, BorderLayout.CENTER);
		cp.add(buttonPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);

		buttonOk.addActionListener(this);
	}

	// "no" の場合は "-" を表示する
	public void setInfoData(String aut, String com) {
		// The NO_STR marker from MPJOutPlayerDialog means there is no value, so a dash is shown
		// instead of the marker text.
		if(!aut.equals(MPJOutPlayerDialog.NO_STR)) {
			infoPanel.setAuther(aut);
		} else {
			infoPanel.setAuther("-");
		}
		if(!com.equals(MPJOutPlayerDialog.NO_STR)) {
			infoPanel.setComment(com);
		} else {
			infoPanel.setComment("-");
		}
	}

	// ボタン動作
	@Override
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();
		if(object == buttonOk) {
			setVisible(false);
		}
	}
}
