package trial.utils;

public class FixedPoint {

	public static long multiplyScaled(int scale, int int_, int fract) {
		long s = ((int_ << 16) + fract * 65535L / 10000L) * scale;
		return s;
	}
	
	public static int toInt(long fp) {
		return (int)(fp >> 16);
	}
	
}
