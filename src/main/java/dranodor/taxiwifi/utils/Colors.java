/*
 * Named color constants, where green is a dark (0, 80, 0) and lime is the platform's full bright
 * green.
 */
package dranodor.taxiwifi.utils;

import android.graphics.Color;

public class Colors {
	public static final int COLOR_RED = Color.RED;
	public static final int COLOR_YELLOW = Color.YELLOW;
	public static final int COLOR_GREEN = Color.rgb(0, 80, 0);
	public final static int COLOR_LIME = Color.GREEN;
	public final static int COLOR_ORANGE = Color.rgb(255, 165, 0);
}
