/*
 * Stand-in for com.nokia.mid.ui (the Nokia UI API, which is not available here). It does only
 * what LocalizedStrings calls: getDirectGraphics, whose drawPixels draws nothing.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(final short[] pixels, final boolean transparency, final int offset, final int scanlength, final int x, final int y, final int width, final int height, final int manipulation, final int format)
			{
			}
		};
	}

	private DirectUtils()
	{
	}
}
