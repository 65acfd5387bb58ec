package zenvizo.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel that draws an image behind its children, placed by an anchor (SwingConstants: CENTER,
 * TOP, LEFT, BOTTOM, RIGHT) and with a transparency from 0 (invisible) to 1 (opaque).
 */
public class BackgroundImagePanel extends JPanel {

	Image image;
	int anchor = SwingConstants.CENTER;
	float transparency = 1f;

	public BackgroundImagePanel(Image image) {
		this.image = image;
	}

	public void setAnchor(int anchor) {
		this.anchor = anchor;
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if( image == null )
			return;
		int w = image.getWidth(this), h = image.getHeight(this);
		int x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;
		if( anchor == SwingConstants.TOP ) y = 0;
		else if( anchor == SwingConstants.BOTTOM ) y = getHeight() - h;
		else if( anchor == SwingConstants.LEFT ) x = 0;
		else if( anchor == SwingConstants.RIGHT ) x = getWidth() - w;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
		g2.drawImage(image, x, y, this);
		g2.dispose();
	}
}
