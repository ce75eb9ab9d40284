/*
 * Holds one bike's sprites, its tilt, the wheel positions that follow from that tilt, its speed
 * and its run timers. setAngle turns a tilt index from 0 to 35 into a body frame and pixel offsets
 * for each wheel from the body's origin. draw paints the body and both wheels from those offsets
 * and picks the wheel animation delay from speed. The wheel-bound getters reuse the same offsets,
 * accelerate and brake step speed, and crash records a single crash time that reset clears.
 */
package trial.gfx;

import javax.microedition.lcdui.Graphics;

import trial.screens.GameState;


public class Rider {
	public SpriteAnimation bike;
	public SpriteAnimation frontWheel;
	public SpriteAnimation rearWheel;
	public byte angle;
	public int bodyFrame;
	public int frontWheelX;
	public int frontWheelY;
	public int rearWheelX;
	public int rearWheelY;
	public int speed;
	public long lastUpdate;
	public long startTime;
	public long elapsed;
	public long pauseTime;
	public long crashTime;
	public int rearWheelOffsetY;
	public int bikeOffsetY;
	public int lean;
	public int pedalCount;
	
	/* creates sprite object */
	public Rider() {
		// Both wheels load the same image strip and cycle frames 0 to 3, while the bike is drawn
		// by the explicit frame index held in bodyFrame.
		bike = new SpriteAnimation("bike.png", (byte) 32, (byte) 32, (byte) 1);
		bike.setFrameRange((byte) 0, (byte) 0);
		frontWheel = new SpriteAnimation("wheelf.png", (byte) 11, (byte) 11, (byte) 0);
		frontWheel.setFrameRange((byte) 0, (byte) 3);
		rearWheel = new SpriteAnimation("wheelf.png", (byte) 11, (byte) 11, (byte) 0);
		rearWheel.setFrameRange((byte) 0, (byte) 3);
		reset();
	}
	
	/**
	 * Tilt 18 maps to body frame 0, so a reset bike always starts in that pose with its wheel
	 * offsets recomputed and all timers and counters cleared.
	 */
	public void reset() {
		angle = (byte) 18;
		setAngle(angle);
		speed = 0;
		startTime = -1;
		lastUpdate = -1;
		pauseTime = 0;
		elapsed = 0;
		crashTime = 0;
		bikeOffsetY = 0;
		rearWheelOffsetY = 0;
		pedalCount = 0;
		lean = 0;
	}
	
	public void draw(Graphics g, int x, int y, int y0, boolean stopped) {
		int fd = 0;
		boolean spin = true;
		
		if (speed == 0) {
			fd = 0;
			spin = false;
		}
		else {
			// Faster means a shorter frame delay: speed 60 fails the 100 and 75 tests but passes
			// 50, giving delay 2. Any negative speed falls through every test to delay 4, so a
			// reversing bike still spins its wheels slowly.
			if (speed > 100) {
				fd = 0;
			}
			else if (speed > 75) {
				fd = 1;
			}
			else if (speed > 50) {
				fd = 2;
			}
			else if (speed > 25) {
				fd = 3;
			}
			else fd = 4;
			frontWheel.setFrameDelay((byte) fd);
			rearWheel.setFrameDelay((byte) fd);
		}
		// A stopped frame freezes both wheels whatever their speed, but the delay chosen above is
		// still applied for later frames.
		if (stopped) spin = false;
		
		// The body uses its own baseline y0, while the wheels hang off y; only the rear wheel gets
		// the extra rearWheelOffsetY.
		bike.drawFrame(g, bodyFrame, x, y0 + bikeOffsetY);
		frontWheel.drawAnimated(g, x + frontWheelX, y + frontWheelY, spin);
		rearWheel.drawAnimated(g, x + rearWheelX, y + rearWheelY + rearWheelOffsetY, spin);
	}
	
	public void setAngle(byte angle) {
		this.angle = angle;
		
		// Indexed by tilt: tilts 0 to 18 run backwards through frames 18 down to 0, and tilts 19
		// to 35 map straight to the same frame number. For example, tilt 3 gives frame 15.
		final byte[] angles = {
			18, 17, 16, 15, 14, 13, 12, 11, 10, 9,
			8, 7, 6, 5, 4, 3, 2, 1, 0, 19,
			20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
			30, 31, 32, 33, 34, 35
		};
		// An angle outside 0 to 35 throws ArrayIndexOutOfBoundsException here, after this.angle
		// has already been stored.
		bodyFrame = angles[this.angle];
		
		// Each case sets both wheels' top-left offsets for that body frame, so draw and the bound
		// getters always agree with the current pose.
		switch (bodyFrame) {
			case 0:
				frontWheelX = 1;
				frontWheelY = 17;
				rearWheelX = 22;
				rearWheelY = 17;
				break;
			case 1:
				frontWheelX = 3;
				frontWheelY = 19;
				rearWheelX = 23;
				rearWheelY = 15;
				break;
			case 2:
				frontWheelX = 4;
				frontWheelY = 20;
				rearWheelX = 23;
				rearWheelY = 13;
				break;
			case 3:
				frontWheelX = 6;
				frontWheelY = 21;
				rearWheelX = 24;
				rearWheelY = 11;
				break;
			case 4:
				frontWheelX = 8;
				frontWheelY = 22;
				rearWheelX = 23;
				rearWheelY = 9;
				break;
			case 5:
				frontWheelX = 8;
				frontWheelY = 21;
				rearWheelX = 22;
				rearWheelY = 6;
				break;
			case 6:
				frontWheelX = 10;
				frontWheelY = 22;
				rearWheelX = 21;
				rearWheelY = 4;
				break;
			case 7:
				frontWheelX = 12;
				frontWheelY = 21;
				rearWheelX = 19;
				rearWheelY = 2;
				break;
			case 8:
				frontWheelX = 14;
				frontWheelY = 21;
				rearWheelX = 18;
				rearWheelY = 1;
				break;
			case 9:
				frontWheelX = 16;
				frontWheelY = 20;
				rearWheelX = 16;
				rearWheelY = -1;
				break;
				
			case 10:
				frontWheelX = 18;
				frontWheelY = 19;
				rearWheelX = 14;
				rearWheelY = -1;
				break;
			case 11:
				frontWheelX = 19;
				frontWheelY = 17;
				rearWheelX = 11;
				rearWheelY = -1;
				break;
			case 12:
				frontWheelX = 20;
				frontWheelY = 16;
				rearWheelX = 9;
				rearWheelY = -2;
				break;
			case 13:
				frontWheelX = 21;
				frontWheelY = 14;
				rearWheelX = 7;
				rearWheelY = -1;
				break;
			case 14:
				frontWheelX = 21;
				frontWheelY = 12;
				rearWheelX = 6;
				rearWheelY = -1;
				break;
			case 15:
				frontWheelX = 21;
				frontWheelY = 10;
				rearWheelX = 4;
				rearWheelY = 0;
				break;
			case 16:
				frontWheelX = 21;
				frontWheelY = 8;
				rearWheelX = 2;
				rearWheelY = 1;
				break;
			case 17:
				frontWheelX = 21;
				frontWheelY = 7;
				rearWheelX = 1;
				rearWheelY = 3;
				break;
			case 18:
				frontWheelX = 20;
				frontWheelY = 5;
				rearWheelX = 0;
				rearWheelY = 5;
				break;
				
			case 19:
				frontWheelX = 0;
				frontWheelY = 14;
				rearWheelX = 19;
				rearWheelY = 18;
				break;
			case 20:
				frontWheelX = -1;
				frontWheelY = 13;
				rearWheelX = 19;
				rearWheelY = 20;
				break;
			case 21:
				frontWheelX = -1;
				frontWheelY = 10;
				rearWheelX = 17;
				rearWheelY = 21;
				break;	
			case 22:
				frontWheelX = -1;
				frontWheelY = 8;
				rearWheelX = 15;
				rearWheelY = 22;
				break;
			case 23:
				frontWheelX = 0;
				frontWheelY = 6;
				rearWheelX = 13;
				rearWheelY = 22;
				break;
			case 24:
				frontWheelX = 0;
				frontWheelY = 5;
				rearWheelX = 11;
				rearWheelY = 22;
				break;
			case 25:
				frontWheelX = 1;
				frontWheelY = 3;
				rearWheelX = 9;
				rearWheelY = 22;
				break;
			case 26:
				frontWheelX = 3;
				frontWheelY = 2;
				rearWheelX = 7;
				rearWheelY = 22;
				break;
			case 27:
				frontWheelX = 5;
				frontWheelY = 1;
				rearWheelX = 5;
				rearWheelY = 21;
				break;
			case 28:
				frontWheelX = 6;
				frontWheelY = 0;
				rearWheelX = 3;
				rearWheelY = 20;
				break;
			case 29:
				frontWheelX = 8;
				frontWheelY = -1;
				rearWheelX = 1;
				rearWheelY = 18;
				break;
				
			case 30:
				frontWheelX = 10;
				frontWheelY = -1;
				rearWheelX = 1;
				rearWheelY = 17;
				break;
			case 31:
				frontWheelX = 12;
				frontWheelY = -1;
				rearWheelX = -1;
				rearWheelY = 16;
				break;
			case 32:
				frontWheelX = 14;
				frontWheelY = 0;
				rearWheelX = -1;
				rearWheelY = 13;
				break;
			case 33:
				frontWheelX = 16;
				frontWheelY = 0;
				rearWheelX = -1;
				rearWheelY = 11;
				break;
			case 34:
				frontWheelX = 17;
				frontWheelY = 2;
				rearWheelX = -2;
				rearWheelY = 8;
				break;
			case 35:
				frontWheelX = 19;
				frontWheelY = 3;
				rearWheelX = -1;
				rearWheelY = 7;
				break;
		}
	}

	/* get front wheel bounds */
	public int getFrontWheelLeft() {
		return frontWheelX + 5;
	}
	
	public int getFrontWheelTop() {
		final int[] tops = {
			13,12,12,11,11,
			10,10, 9, 8, 0,
			 0, 0, 0, 0, 0,
			 0, 0, 0, 0, 0,
			 0, 0, 0, 0, 0,
			 0, 0, 0,20,18,
			17,15,14,14,13,
			13
		};
		// This table is indexed by tilt, not by body frame, and a zero entry falls back to a fixed
		// 11. Tilt 0 is frame 18 with frontWheelY 5, giving 5 + 13 + 5 = 23, while tilt 9 is frame
		// 9 with frontWheelY 20 and a zero entry, giving 20 + 11 = 31.
		if (tops[angle] != 0)
			return frontWheelY + tops[angle] + 5;
		else
			return frontWheelY + 11;
	}

	public int getFrontWheelRight() {
		return frontWheelX + 11;
	}
	
	/* get rear wheel bounds */
	public int getRearWheelLeft() {
		return rearWheelX + 5;
	}
	
	public int getRearWheelTop() {
		final int[] tops = {
			13,12,12,13,14,
			16,18,21,23, 0,
			 0, 0, 0, 0, 0,
			 0, 0, 0, 0, 0,
			 0, 0, 0, 0, 0,
			 0, 0, 0, 9,11,
			 9,10,11,11,11,
			10
		};
		// Same scheme as the front wheel, but added to rearWheelY and using the rear wheel's own
		// table.
		if (tops[angle] != 0)
			return rearWheelY + tops[angle] + 5;
		else
			return rearWheelY + 11;
	}
	
	public int getRearWheelRight() {
		return rearWheelX + 11;
	}
	
	public void accelerate(boolean accl) {
		if (accl) {
			// Held acceleration adds 5 only while speed is below 125, so from zero it stops at
			// exactly 125. Passing false adds 1 without that check.
			if (speed < 125) speed += 5;
		}
		else {
			speed += 1;
		}
	}
	
	public void brake(boolean brake) {
		if (brake) {
			// Held braking subtracts 10 only while speed is above -50, so from a multiple of 10 it
			// stops at exactly -50. Passing false subtracts 1 without a check.
			if (speed > -50) speed -= 10;
		}
		else {
			speed -= 1;
		}
	}
	
	public void crash(byte what) {
		// Only the first crash plays song 3 and stamps the time; later calls return here until
		// reset sets crashTime back to 0.
		if (isCrashed()) return;
		GameState gs = GameState.getInstance();
		gs.playSong(3);
		crashTime = System.currentTimeMillis();
	}
	
	public boolean isCrashed() {
		return crashTime != 0;
	}
	
	/* free mem */
	public void dispose() {
		bike.release();
		bike = null;
		frontWheel.release();
		frontWheel = null;
		rearWheel.release();
		rearWheel = null;
		System.gc();
	}
}
