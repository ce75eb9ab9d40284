/*
 * Draws text with a black shadow one pixel down and right, then the text in red if selected, else
 * white.
 */
package trial.utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer {

	public static void drawShadowedString(Graphics g, Font f, String string, int x, int y, int anchor,
			boolean selected) {
		g.setFont(f);
		g.setColor(0, 0, 0);
		g.drawString(string, x + 1, y + 1, anchor);
		if (selected) {
			g.setColor(0xff, 0, 0);
		} else {
			g.setColor(0xff, 0xff, 0xff);
		}
		// Drawn last so it covers the shadow, leaving black visible only along the lower-right
		// edge.
		g.drawString(string, x, y, anchor);
	}

}
