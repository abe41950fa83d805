/*
 * Panel with an author text field above a scrolling comment area. The constructor flag makes both
 * of them editable or read-only, and the getters and setters pass text straight to and from those
 * two components.
 */
import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

// 作者とコメントなどを表示するパネル

public class MPJInfoPanel extends JPanel {

	JTextField fieldEditor = new JTextField(18);
	JTextArea areaComment = new JTextArea(10, 15);

	// コンストラクタ
	public MPJInfoPanel(boolean activateF) {

		// With false, code can still set the text through setAuther and setComment, but the user
		// cannot type into either component.
		fieldEditor.setEditable(activateF);
		areaComment.setEditable(activateF);

		JPanel panelAuther = new JPanel();
		panelAuther.add(new JLabel("作者："));
		panelAuther.add(fieldEditor);

		JPanel panelComment = new JPanel();
		panelComment.setLayout(new BorderLayout());
		panelComment.add(new JLabel("コメント："), BorderLayout.NORTH);
		panelComment.add(new JScrollPane(areaComment), BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(panelAuther, BorderLayout.NORTH);
		add(panelComment, BorderLayout.CENTER);
	}

	public void setAuther(String aut) {
		fieldEditor.setText(aut);
	}

	public String getAuther() {
		return fieldEditor.getText();
	}

	public void setComment(String com) {
		areaComment.setText(com);
	}

	public String getComment() {
		return areaComment.getText();
	}
}
