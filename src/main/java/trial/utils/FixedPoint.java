/*
 * Turns a whole part and a ten-thousandths fraction into scaled 16.16 fixed point; toInt drops the
 * fraction.
 */
package trial.utils;

public class FixedPoint {

	public static long multiplyScaled(int scale, int whole, int fraction) {
		return ((whole << 16) + fraction * 65535L / 10000L) * scale;
	}
	
	public static int toInt(long fp) {
		return (int)(fp >> 16);
	}
	
}
