/*
 * Draws one image scaled to fit the panel while keeping its aspect ratio, centred along the axis
 * that has room to spare; with no image only the background is painted.
 */
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

// ヒント用パネルを表すクラス

public class MPJHintPanel extends JPanel {

	// データフィールド

	Image image;

	// 各種コンストラクタ

	public MPJHintPanel() {
		image = null;
	}

	public MPJHintPanel(Image base) {
		setImage(base);
	}

	// イメージを設定する
	public void setImage(Image base) {
		image = base;
	}

	// メイン描画を行う（縦横比を保ったまま中央に表示）
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		if(image == null) return;

		// Ratios are scaled by 100 so integer division can compare them; the smaller one is the
		// side that limits the fit.
		int wTimes = getWidth() * 100 / image.getWidth(this);
		int hTimes = getHeight() * 100 / image.getHeight(this);

		// For example, a 200x200 panel and a 400x200 image give 50 < 100, so the image is drawn
		// 100 high at y 50.
		if(wTimes < hTimes) {
			int hSize = image.getHeight(this) * getWidth() / image.getWidth(this);
			g.drawImage(image, 0, (getHeight() - hSize) / 2, getWidth(), hSize, this);
		} else {
			int wSize = image.getWidth(this) * getHeight() / image.getHeight(this);
			g.drawImage(image, (getWidth() - wSize) / 2, 0, wSize, getHeight(), this);
		}
	}
}
