/*
 * Holds one entry's photo, vote count, selected flag and two rectangles starting at -1.
 */
package org.lorrolio.ukrainianelections;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Presik {

	Bitmap photo;

	Rect golos_rect = new Rect(-1,-1,-1,-1);

	Rect pres_rect = new Rect(-1,-1,-1,-1);

	Boolean selected = false;
	
	long votes = 0;
	
}
