/*
 * Stand-in for com.nokia.mid.ui (the Nokia UI API, which is not available here). It does only
 * what LocalizedStrings calls: the transform and pixel-format constants and drawPixels.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;
	int TYPE_USHORT_4444_ARGB = 4444;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
