/*
 * Draws one frame at a time from an image whose equally sized frames are stacked vertically, by
 * clipping to a single frame and shifting the image upward. setFrameRange picks the looping span,
 * and each drawAnimated call draws the current frame and then advances it.
 */
package trial.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
	private Image image;
	private byte frameWidth;
	private byte frameHeight;
	public int offsetX;
	public int offsetY;
	private byte currentFrame;
	private byte frameDelay;
	private byte loopFrame;
	private byte lastFrame;
	private byte frameTick;
	private boolean loaded;
	
	public SpriteAnimation(
		String fileName,
		byte frameWidth,
		byte frameHeight,
		byte frameDelay
	) {
		this.frameWidth  = frameWidth;
		this.frameHeight = frameHeight;
		offsetX = 0;
		offsetY = 0;
		this.frameDelay = frameDelay;
		try {
			System.out.println("pa " + fileName);
			image = Image.createImage("/" + fileName);
			System.out.println("pb");
		}
		catch(Exception ex) {
			System.out.println("error when loading file " + fileName + ": " + ex.toString());
		}
		loaded = true;
		currentFrame = 0;
	}
	
	public void drawAnimated(Graphics g, int x, int y, boolean animate) {
		if (!loaded) return;
		g.setClip(x, y, frameWidth, frameHeight);
		// Shifting up by index times height puts the wanted frame in the clip: frame 2 at height
		// 16 draws the image 32 pixels higher, so its rows 32 to 47 show.
		g.drawImage(image, x, y - currentFrame * frameHeight, 0);
		
		// Because of the post-increment, a delay of 2 advances the frame only on every third call.
		if (frameTick++ >= frameDelay) {
			frameTick = 0;
			
			if (currentFrame != lastFrame) {
				currentFrame++;
			}
			else {
				// Without animate, the sequence stays on lastFrame.
				if (animate) {
					currentFrame = loopFrame;
				}
			}
		}
	}
	
	public void drawFrame(Graphics g, int nframe, int x, int y) {
		if (!loaded) return;
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x, y - nframe * frameHeight, 0);
	}
	
	public void setFrameRange(byte loopFrame, byte lastFrame) {
		this.loopFrame = loopFrame;
		this.lastFrame = lastFrame;
		// Stepping forward from here reaches lastFrame only if it is not below loopFrame.
		currentFrame = loopFrame;
	}

	public void release() {
		image = null;
	}
	
	public void setFrameDelay(byte fd) {
		frameDelay = fd;
	}
}
