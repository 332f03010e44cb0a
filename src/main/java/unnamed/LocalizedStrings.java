/*
 * Loads localized text from a packed header buffer and per-language resource streams, and draws it
 * with either a system Font or a custom bitmap or rectangle font. loadTextHeader parses counts,
 * language codes, encodings and per-chunk sizes into static tables; loadStringsChunk then streams
 * one chunk's offsets and bytes into storage shared by every chunk of the same group, and
 * getString or getHeaderString point a MenuItem at those bytes. createImageFont parses a font into
 * an Object array and setFont copies its parts into static fields, which drawSubString,
 * getSubStringWidth and the metric getters read; setGraphics must supply a Graphics before
 * drawing. The current language's encoding ties the halves together: an encoding above 1 loads an
 * ISO-to-Unicode charmap and remaps the upper 128 entries of the font's direct index map. Every
 * field is static, so results depend on the order of earlier calls.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class LocalizedStrings
{
	/**
	 * Anchor bits tested by drawSubString for custom fonts; the values match the MIDP Graphics
	 * anchor constants, so one anchor value works for both the system-font path and the custom
	 * path.
	 */
	public static int ANCHOR_BOTTOM = 32;
	public static int ANCHOR_BASELINE = 64;
	public static int ANCHOR_HCENTER = 1;
	public static int ANCHOR_RIGHT = 8;

	/**
	 * Prepended to every log message; assigned once in the static initializer.
	 */
	private static final String SDKUTILS_SDK_PREFIX;

	/**
	 * Chunk 0 is the header chunk, whose strings for all languages are read at once by
	 * loadTextHeader; regular chunks are numbered from 1.
	 */
	private static final int HEADER_CHUNK_INDEX = 0;

	/**
	 * Compared with the low six bits of a font's first byte; the top two bits of that byte are the
	 * rectangle and compacted flags.
	 */
	private static final int VALID_FONT_VERSION = 0x21;

	/**
	 * Mask for the two flag bits at the top of a chunk's descriptor byte; the low six bits hold
	 * the chunk's group id.
	 */
	private static final int CHUNK_PLATFORM = 0xC0;

	/**
	 * When this bit is clear in a chunk's flags the chunk is language-dependent and read from the
	 * current language's resource; when set, loadStringsChunk reads it from resource index 0.
	 */
	private static final int CHUNK_ENC_FLAG = 0x40;

	private static final int CHUNK_ENC_PLATFORM = 0x00;

	/**
	 * CONCAT keeps every chunk of a language in one resource "/t_<code>" that must be skipped
	 * through; SEPARATE gives each chunk its own resource "/t_<code><chunkID>".
	 */
	private static final int CHUNK_CONFIG_CONCAT = 0;
	private static final int CHUNK_CONFIG_SEPARATE = 1;

	/**
	 * Required value of the first byte of the buffer passed to loadTextHeader.
	 */
	private static final int TEXT_FILE_HEADER_VERSION = 1;

	/**
	 * The charmap covers codes 0x80 to 0xFF, so it holds 0x80 entries; codes below 0x80 are looked
	 * up without it.
	 */
	private static final int GCHARMAP_HALF_OFFSET = 0x80;

	/**
	 * Type bits kept in font header byte 10; bit 0x80 of the same byte marks a compacted rectangle
	 * font.
	 */
	private static final int FONT_TYPE_BITMAP = 1;
	private static final int FONT_TYPE_RECTANGLE = 2;
	private static final int FONT_TYPE_SYSTEM = 4;

	/**
	 * Severity levels for log; log also accepts level 2 with the prefix "S:", and any level from
	 * LOG_WARNING up also shows an Alert.
	 */
	private static final int LOG_INFO = 1;
	private static final int LOG_WARNING = 3;
	private static final int LOG_ERROR = 4;

	/**
	 * Reads and discards one byte at a time so the count is exact; returns the number actually
	 * skipped, which is less than n only when the stream ends first.
	 */
	private static long skipBytes(InputStream is, long n) throws IOException
	{
		long total = 0;
		while (total < n)
		{
			int b = is.read();
			if (b == -1) return total;
			
			total++;
		}

		return n;
	}
	
	/**
	 * Builds the eight-slot font object that setFont unpacks: 0 image or pixels, 1 header, 2 char
	 * code table, 3 direct index map, 4 glyph index table, 5 glyph data, 6 palette, 7 the handle
	 * as an Integer. A handle of -1 means slot 0 is an Image drawn with drawRegion; any other
	 * value means slot 0 is a short pixel array and the handle is its scanline length.
	 */
	private static Object packFontData( Object fontImage, byte[] fontBuffer, int imageHandle )
	{
		Object[] chunkData = loadFontChunk(fontBuffer);

		return new Object[] {
			fontImage,
			chunkData[0],
			chunkData[1],
			chunkData[2],
			chunkData[3],
			chunkData[4],
			chunkData[5],
			new Integer(imageHandle)
		};
	}
	
	/**
	 * Passes a handle of -1, so glyphs of this font are drawn from the Image with drawImageRegion.
	 */
	public static Object createImageFont( Image transparentImg, byte[] fontData )
	{
		return packFontData( transparentImg, fontData, -1 );
	}
	
	/**
	 * Clears every font field before installing the new one, so a null font leaves no tables from
	 * the previous font behind. A Font instance is accepted as a system font only when system
	 * fonts are enabled; any other object is treated as the array built by packFontData.
	 */
	public static void setFont( Object font )
	{
		_currentFont = null;
		
		_fontHeader = null;
		_fontImage = null;
		_charCodeTable = null;
		_charIndexMap = null;
		_glyphIndexTable = null;
		_glyphData = null;
		_paletteData = null;
		
		if (font != null)
		{
			if (font instanceof Font && SdkConfig.isSystemFontEnabled())
			{
				// system fonts get a fixed header: no transform, advancing to the right, lines going down
				_fontHeader = new byte[12];
				_fontHeader[0] = 1;
				_fontHeader[1] = 2;
				_fontHeader[7] = (byte)Sprite.TRANS_NONE;
				_fontHeader[8] = 1;
				_fontHeader[9] = 2;
				// Only the system type bit is set in byte 10; the metric bytes stay 0 because the
				// getters ask the Font itself for baseline and height.
				_fontHeader[10] = (byte)(_fontHeader[10] | FONT_TYPE_SYSTEM);
				
				//force Graphics to set new font
				if(_currentGraphics != null)
				{
					_currentGraphics.setFont( (Font)font );
				}
			}
			else if (SdkConfig.isBitmapFontEnabled() || SdkConfig.isRectangleFontEnabled())
			{
				_fontHeader = (byte[])((Object[])font)[1];
				_fontImage = ((Object[])font)[0];
				// The header, index map and other arrays are the same objects held in the font
				// array, so later changes to spacing or the remapped index map persist in that
				// font object.
				_fontHandle = ((Integer)((Object[])font)[7]).intValue();
				
				_charCodeTable = (short[])((Object[])font)[2];
				_charIndexMap = (short[])((Object[])font)[3];
				_glyphIndexTable = (short[])((Object[])font)[4];
				_glyphData = (byte[])((Object[])font)[5];
				_paletteData = (int[])((Object[])font)[6];
				
				// Example: a freshly parsed font has header byte 11 equal to 1; if the current
				// language uses encoding 3, the upper half is remapped and byte 11 becomes 3, so
				// setting the same font again under that language skips the remap.
				if (_languageEncodings != null && _fontHeader[11] != _languageEncodings[_currentLanguage] && _languageEncodings[_currentLanguage] > 1)
				{
					//the font is mapped for another encoding than the current language's, so the ISO offsets must be remapped
					refreshISOOffsets();
				}
			}
		}
		
		// Assigned last; the getters and drawing methods check this field only to log when no font
		// is set.
		_currentFont = font;
	}
	
	/**
	 * Stored as a byte in header byte 6 and read back unsigned by getCharWidth, so the usable
	 * range is 0 to 255; it is added to the width of every character, including missing ones.
	 */
	public static void setCharSpacing( int characterSpacing )
	{
		// extra pixels added to the width of every character
		_fontHeader[6] = (byte)characterSpacing;
	}
	
	/**
	 * Example: ascent 10 and descent 3 with a leading of -20 give 13 - 20 < 0, so the leading is
	 * raised to -13 and getLineSize returns 0. The stored byte is read back signed, so the range
	 * is -128 to 127.
	 */
	public static void setLeadingSpacing( int leadingSpacing )
	{
		// leading is added to ascent + descent to give the line size;
		// a negative leading is capped so that the line size never drops below 0
		if ((_fontHeader[3]&0xFF) + (_fontHeader[4]&0xFF) + leadingSpacing < 0)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "setLeadingSpacing::negative magnitude of leading exceeds ASCENT+DESCENT, adjusting so that lineSize is 0, leading specified: " + leadingSpacing, LOG_WARNING);
			leadingSpacing = -((_fontHeader[3]&0xFF) + (_fontHeader[4]&0xFF));
		}
		
		_fontHeader[2] = (byte)leadingSpacing;
	}
	
	/**
	 * Reads header byte 2 as a signed value; a system font's fixed header leaves it at 0.
	 */
	public static int getLeadingSpacing()
	{
		// returns the spacing between lines of text
		if (_currentFont == null)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "getLeadingSpacing::no font loaded, use setFont(Object)", LOG_ERROR);
		}
		
		return _fontHeader[2];
	}
	
	/**
	 * A system font answers from Font.getBaselinePosition; a custom font returns its ascent byte
	 * read unsigned; -1 comes back only when neither font kind is enabled.
	 */
	public static int getBaselinePosition()
	{
		// returns the distance from the top of the line to the baseline
		if (_currentFont == null)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "getBaselinePosition::no font loaded, use setFont(Object)", LOG_ERROR);
		}
		
		if ((_fontHeader[10]&FONT_TYPE_SYSTEM) != 0 && SdkConfig.isSystemFontEnabled())
		{
			return ((Font)_currentFont).getBaselinePosition();
		}
		else if (SdkConfig.isBitmapFontEnabled() || SdkConfig.isRectangleFontEnabled())
		{
			return _fontHeader[3]&0xFF;
		}
		
		return -1;
	}
	
	/**
	 * Example: ascent 10, descent 3 and leading 2 give a line size of 15; with system fonts the
	 * Font's own height is returned instead.
	 */
	public static int getLineSize()
	{
		// line size is ascent + descent + leading spacing
		if (_currentFont == null)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "getLineSize::no font loaded, use setFont(Object)", LOG_ERROR);
		}
		
		if ((_fontHeader[10]&FONT_TYPE_SYSTEM) != 0 && SdkConfig.isSystemFontEnabled())
		{
			return ((Font)_currentFont).getHeight();
		}
		else if (SdkConfig.isBitmapFontEnabled() || SdkConfig.isRectangleFontEnabled())
		{
			return (_fontHeader[3]&0xFF) + (_fontHeader[4]&0xFF) + _fontHeader[2];
		}
		
		return -1;
	}
	
	/**
	 * Draws the whole string by passing offset 0 and the MenuItem's full length.
	 */
	public static void drawString( MenuItem str, int x, int y, int anchor )
	{
		drawSubString( str, 0, str.length, x, y, anchor );
	}
	
	private static Graphics _currentGraphics;
	
	/**
	 * A system font is reapplied because the selected font belongs to the Graphics object; custom
	 * fonts need nothing here since they draw through fills and image regions.
	 */
	public static void setGraphics( Graphics g )
	{
		_currentGraphics = null;
		_currentGraphics = g;
		if( _currentFont != null )
		{
			if( SdkConfig.isSystemFontEnabled() && (_fontHeader[10]&FONT_TYPE_SYSTEM) != 0 )
			{
				_currentGraphics.setFont( (Font)_currentFont );
			}
		}
	}
	
	/**
	 * Direction codes from header byte 8: 1 moves right, 4 left, 2 down and 8 up; any other code
	 * leaves the pen where it is. Example: code 4 with an advance of 7 subtracts 7 from pos[0].
	 */
	private static void advancePosition( int[] pos, int advance )
	{
		//move the pen along the font's advance direction
		if (_fontHeader[8] == 1)
		{
			pos[0] += advance;
		}
		else if (_fontHeader[8] == 4)
		{
			pos[0] -= advance;
		}
		else if (_fontHeader[8] == 2)
		{
			pos[1] += advance;
		}
		else if (_fontHeader[8] == 8)
		{
			pos[1] -= advance;
		}
	}
	
	/**
	 * Reused buffer for building the system-font text with inner soft hyphens removed.
	 */
	private static StringBuffer _vectorFontBuffer;
	
	/**
	 * The system path copies the characters into a String and lets Graphics.drawString apply the
	 * anchor. The custom path computes the anchor shift in text space, rotates it into screen
	 * space for the advance direction, then for each character finds its glyph, draws its records
	 * at the pen and advances the pen by the character width. The Graphics color is restored at
	 * the end.
	 */
	private static void drawSubString( MenuItem str, int offset, int len, int x, int y, int anchor )
	{
		if (SdkConfig.isDebugEnabled() && _currentGraphics == null)
		{
			log(SDKUTILS_SDK_PREFIX + "drawSubString::Graphics are null, use setGraphics(Graphics)", LOG_ERROR);
		}
		
		if (SdkConfig.isDebugEnabled() && _currentFont == null)
		{
			log(SDKUTILS_SDK_PREFIX + "drawSubString ::Font is null, use setFont(Object)", LOG_ERROR);
		}
		
		if (SdkConfig.isDebugEnabled() && !SdkConfig.isSystemFontEnabled() && !SdkConfig.isBitmapFontEnabled() && !SdkConfig.isRectangleFontEnabled())
		{
			log(SDKUTILS_SDK_PREFIX + "drawSubString ::no font support enabled, you must enable at least 1 type of font support in SDKConfig", LOG_ERROR);
		}

		if (((_fontHeader[10]&FONT_TYPE_SYSTEM) != 0) && SdkConfig.isSystemFontEnabled())
		{
			if (_vectorFontBuffer == null) _vectorFontBuffer = new StringBuffer();
			_vectorFontBuffer.setLength(0);
			
			char ch;
			for (int i = offset; i < offset + len; ++i)
			{
				ch = str.charAt(i);
				if (ch == '\u00AD' && i != offset + len - 1)
				{
					//soft hyphens are only drawn at the end of the substring
				}
				else
				{
					_vectorFontBuffer.append(ch);
				}
			}
			
			if (_fontHeader[7] != Sprite.TRANS_NONE && SdkConfig.isDebugEnabled()) log( SDKUTILS_SDK_PREFIX + "drawSubString ::rendering of system fonts does not support transform: " + _fontHeader[7], LOG_ERROR );

			_currentGraphics.drawString(_vectorFontBuffer.toString(), x, y, anchor);
		}
		else if (SdkConfig.isBitmapFontEnabled() || SdkConfig.isRectangleFontEnabled())
		{
			// Ascent and line size come from the header, so drawing matches getBaselinePosition
			// and getLineSize.
			int ascent = _fontHeader[3]&0xFF;
			int lineSize = getLineSize();
			
			byte fontHeader8 = _fontHeader[8];
			byte fontHeader9 = _fontHeader[9];
			
			boolean vectorialEnabled = (_fontHeader[10]&FONT_TYPE_RECTANGLE) != 0;
			boolean isBitmap4bitsPerPixel = (_fontHeader[10]&0xFFFFFF80) != 0;
			
			int drawX = 0;
			int drawY = 0;

			// RIGHT shifts the start back by the full width and HCENTER by half of it, rounded
			// down by the shift: a width of 15 moves the start back 7; otherwise the given x is
			// the left edge.
			if ((anchor&ANCHOR_RIGHT) != 0)
			{
				int adjustment = 0;
				adjustment += getSubStringWidth(str, offset, len);
				drawX -= adjustment;
			}
			else if ((anchor&ANCHOR_HCENTER) != 0)
			{
				int adjustment = 0;
				adjustment += getSubStringWidth(str, offset, len)>>1;
				drawX -= adjustment;
			}
			
			// BASELINE moves the start up by the ascent and BOTTOM by the whole line size;
			// otherwise y is the top of the line.
			if ((anchor&ANCHOR_BASELINE) != 0)
			{
				int adjustment = 0;
				adjustment += ascent;
				drawY -= adjustment;
			}
			else if ((anchor&ANCHOR_BOTTOM) != 0)
			{
				int adjustment = 0;
				adjustment += lineSize;
				drawY -= adjustment;
			}
			
			// the anchor adjustment is rotated along the advance direction
			if (fontHeader8 == 1)
			{
				x += drawX;
				y += drawY;
			}
			else if (fontHeader8 == 4)
			{
				x -= drawX;
				y -= drawY;
			}
			else if (fontHeader8 == 2)
			{
				x -= drawY;
				y += drawX;
			}
			else if (fontHeader8 == 8)
			{
				x -= drawY;
				y -= drawX;
			}
			
			// _drawPosition is the pen; advancePosition moves it after each character.
			_drawPosition[0] = x;
			_drawPosition[1] = y;
			
			int enc;
			// Encodings 0 and 1 are accepted with any language; any other encoding is expected to
			// match the current language's encoding.
			if ((enc=str.getEncoding())!=1 && enc!=0 && enc!=_languageEncodings[_currentLanguage] && SdkConfig.isDebugEnabled())
			{
				log(SDKUTILS_SDK_PREFIX + "drawSubString::SDKString [" + str.toString() + "] has encoding=" + str.getEncoding() + " but the currently set language has encoding: " + _languageEncodings[_currentLanguage], LOG_ERROR);
			}
			
			// indexes into _glyphOffsets for the horizontal and vertical glyph offset
			byte lineDirection = (byte)((fontHeader8&0xA)!=0 ? (fontHeader8&8)>>2 : (fontHeader9&2)+(~fontHeader9&1) );
			// lineDirection selects the y offset and advanceVector the x offset from
			// _glyphOffsets. Example: header bytes 8 = 1 and 9 = 2 give lineDirection 3 and
			// advanceVector 0, so x uses the record's x offset and y uses ascent minus y offset
			// minus height; code 4 instead gives advanceVector 2, which places the glyph to the
			// left of the pen.
			byte advanceVector = (byte)((fontHeader8&5) != 0 ? (fontHeader8&4)>>1 : ((fontHeader9&1)<<1)+((~fontHeader9&2)>>1) );
			
			if (SdkConfig.isDebugEnabled())
			{
				log(SDKUTILS_SDK_PREFIX + "drawSubString::offset = " + offset + " len = " + len + " \"" + str.toString() + "\"", LOG_INFO);
				if (vectorialEnabled && SdkConfig.isRectangleFontEnabled() && _fontHeader[7] != Sprite.TRANS_NONE)
				{
					log(SDKUTILS_SDK_PREFIX + "drawSubString ::rendering of rectangle fonts does not currently support transform: " + _fontHeader[7], LOG_ERROR);
				}
			}
		
			
			//set first color
			final int initialColor = _currentGraphics.getColor();
			// currColor tracks the color last set, so setColor is called only when a record's
			// palette color differs from it.
			int currColor = initialColor;
			
			for (int i = offset; i < offset + len; ++i)
			{
				short character = str.codeAt(i);

				if (character == '\u00AD' && i != offset + len - 1)
				{
					//soft hyphens are only drawn at the end of the substring
				}
				else
				{
				
					// A glyph index of -1 means the character is not in the font; getCharWidth
					// then uses the font's width for missing characters, header byte 5, plus the
					// spacing.
					short charIndex = getGlyphIndex(character, enc);
					int charWidth = getCharWidth(charIndex);
					
					if (charIndex == -1)
					{
						// A missing space draws nothing but still advances the pen; any other
						// missing character draws a green box crossed in red, charWidth wide and
						// one line high.
						if (character != ' ')
						{
							if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "drawSubString::character not in Font: \\u" + (enc!=0 && character >= 0x80 ? iso2utf(character) : character), LOG_ERROR);
							
							_currentGraphics.setColor( 0x00FF00 ); //green
							_currentGraphics.fillRect( _drawPosition[0], _drawPosition[1], charWidth, lineSize );
							_currentGraphics.setColor( 0xFF0000 ); //red
							// The red set for the cross becomes the tracked color, so the next
							// palette color is applied again.
							currColor = 0xFF0000;
							_currentGraphics.drawLine( _drawPosition[0], _drawPosition[1], _drawPosition[0] + charWidth, _drawPosition[1] + lineSize );
							_currentGraphics.drawLine( _drawPosition[0], _drawPosition[1] + lineSize, _drawPosition[0] + charWidth, _drawPosition[1] );
						}
					}
					else
					{
						// Each glyph starts with a width byte at its index, which getCharWidth
						// reads, followed by a record count byte and then the records, so reading
						// starts one byte past the index.
						short glyphPos = (short)(charIndex + 1);
						byte[] data = _glyphData;
						
						int record_count = data[glyphPos++]&0xFF;
						
						for (int c = 0; c < record_count; ++c)
						{
							// Rectangle record: palette index, signed x offset, signed y offset,
							// then width and height. The y offset is measured up from the
							// baseline: with ascent 10 and y offset 8 the rectangle's top is at
							// pen y + 2.
							if (vectorialEnabled && SdkConfig.isRectangleFontEnabled())
							{
								int paletteIndex = data[glyphPos++]&0xFF;

								int dX = data[glyphPos++];
								int dY = data[glyphPos++];
									
								int wid;
								int hei;
								
								//compacted fonts pack width and height into the nibbles of one byte
								if (isBitmap4bitsPerPixel)
								{
									// Example: a compacted size byte of 0x53 gives width 5 and
									// height 3, so compacted rectangles are at most 15 by 15.
									wid = (data[glyphPos]>>4)&0xF;
									hei = data[glyphPos++]&0xF;
								}
								else
								{
									wid = (data[glyphPos++]&0xFF);
									hei = (data[glyphPos++]&0xFF);
								}
								
								final int color = _paletteData[paletteIndex];
								if (color != currColor)
								{
									_currentGraphics.setColor( color );
									currColor = color;
								}
								
								_currentGraphics.fillRect(_drawPosition[0] + dX, _drawPosition[1] + ascent - dY, wid, hei);
							}
							
							if (!vectorialEnabled && SdkConfig.isBitmapFontEnabled()) 
							{
								// Bitmap record: source x and y in the font image (unsigned),
								// signed x and y offsets, then width and height (unsigned).
								int srcX = data[glyphPos++]&0xFF;
								int srcY = data[glyphPos++]&0xFF;
								int srcW = data[glyphPos++];
								int srcH = data[glyphPos++];
									
								int w = data[glyphPos++]&0xFF;
								int h = data[glyphPos++]&0xFF;
								
								// The four entries are the glyph's offset from the pen for each
								// direction. Example for right-running text: ascent 10, y offset 2
								// and height 7 put the glyph's top at pen y + 1 and its bottom 2
								// pixels above the baseline.
								_glyphOffsets[0] = srcW;
								_glyphOffsets[1] = srcH - ascent;
								_glyphOffsets[2] = -srcW-w;
								_glyphOffsets[3] = ascent - srcH-h;

								x = _drawPosition[0] + _glyphOffsets[advanceVector];
								y = _drawPosition[1] + _glyphOffsets[lineDirection];
								
								// The handle chooses between the pixel-array path and the Image
								// path; both apply the font's transform from header byte 7 and
								// draw at the top-left corner.
								if (_fontHandle != -1)
								{
									drawRotatedPixels((short[])_fontImage, _fontHandle, srcX, srcY, w, h, _fontHeader[7], x, y, 0);
								}
								else
								{
									drawImageRegion((Image)_fontImage, srcX, srcY, w, h, _fontHeader[7], x, y, 0);
								}
							}
						}
					}
					
					
					// The pen advances for missing characters too, so the layout matches
					// getSubStringWidth.
					advancePosition(_drawPosition, charWidth);
				}
			}
			
			// Restores the caller's color, which missing glyphs and palette colors may have
			// changed.
			_currentGraphics.setColor(initialColor);
		}
	}

	/**
	 * Example: spacing 1 and a width byte of 6 give 7; a missing character gets the spacing plus
	 * header byte 5. The index is masked to 16 bits so indices above 32767 are read as positive.
	 */
	private static int getCharWidth(short charIndex)
	{
		final int charSpacing = _fontHeader[6]&0xFF;
		
		return charIndex==-1 ? charSpacing + (_fontHeader[5]&0xFF) : charSpacing + (_glyphData[charIndex & 0xFFFF] & 0xFF);
	}
	
	/**
	 * Encoding 0 searches the whole sorted char code table; a miss returns the table length, which
	 * is the extra last slot of the glyph index table holding -1. Other encodings use the
	 * 256-entry direct map, whose codes must stay within 0 to 255. Example: code 0xE9 in the
	 * current language's encoding reads the entry filled by refreshISOOffsets.
	 */
	private static short getGlyphIndex( short character, int encoding )
	{
		if (encoding == 0)
		{
			return _glyphIndexTable[binarySearch(_charCodeTable, character, 0, _charCodeTable.length-1)];
		}
		else if (character < 128 || encoding == _languageEncodings[_currentLanguage])
		{
			return _glyphIndexTable[_charIndexMap[character]&0xFFFF];
		}
		else
		{
			//the character is in an encoding other than the current one
			return -1;
		}
	}
	
	/**
	 * Measures the whole string from offset 0 to its full length.
	 */
	public static int getStringWidth( MenuItem str )
	{
		return getSubStringWidth( str, 0, str.length );
	}
	
	/**
	 * A system font measures str.toString() with Font.substringWidth; a custom font sums
	 * getCharWidth over each code. Example: two characters with width bytes 5 and 6 and spacing 1
	 * give 6 + 7 = 13.
	 */
	private static int getSubStringWidth( MenuItem str, int offset, int len )
	{
		if (_currentFont == null)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "getSubStringSize::no font loaded, use setFont(Object)", LOG_ERROR);
		}
		
		int length = 0;
		
		if ((_fontHeader[10]&FONT_TYPE_SYSTEM) != 0 && SdkConfig.isSystemFontEnabled())
		{
			length = ((Font)_currentFont).substringWidth(str.toString(), offset, len);
		}
		else if (SdkConfig.isBitmapFontEnabled() || SdkConfig.isRectangleFontEnabled())
		{
			short ch;
			int enc;
			enc = str.getEncoding( );

			for (int i = offset; i < offset+len; ++i)
			{
				ch = str.codeAt( i );
				length += getCharWidth( getGlyphIndex( ch, enc ) );
			}
		}
		
		return length;
	}
	
	
	private static boolean isChunkLoaded(int chunkID)
	{
		//is this chunk the one currently held in its group's storage?
		int groupID = _chunkGroupIDs[chunkID];
		
		// Group storage holds one chunk at a time, and _groupMap names the chunk that last filled
		// it.
		return (_chunkStringData[groupID] != null && _groupMap[groupID] == chunkID);
	}
	
	/**
	 * Returns the number of strings in the chunk. Offsets and data go into the storage of the
	 * chunk's group, allocated once at the group's maximum sizes and then reused, so loading
	 * another chunk of the same group overwrites the bytes that MenuItems from getString still
	 * refer to. While _languageSwitching is set, an already loaded chunk is read again.
	 */
	public static int loadStringsChunk(int chunkID)
	{	
		if (SdkConfig.isDebugEnabled())
		{
			if (_currentLanguage == -1)
			{
				log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::language must be selected first!", LOG_ERROR);
			}
			
			if (chunkID < 1 || chunkID >= _chunkGroupIDs.length)
			{
				log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::chunkID '" + chunkID + "' is out of bounds, valid range is [1," + _chunkGroupIDs.length + "] inclusive", LOG_ERROR);
			}
			
			if (midlet == null)
			{
				log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::midlet is null, use setMidlet(MIDlet)", LOG_ERROR);
			}
		}
		
		if (isChunkLoaded(chunkID) && !_languageSwitching)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::chunkID: " + chunkID + " already loaded, it won't be loaded again", LOG_WARNING);
			return _numStringsPerChunk[chunkID];
		}

		InputStream is = null;

		try
		{
			// Example: a chunk whose 0x40 flag bit is set reads from the first language's
			// resource, whatever language is current.
			int resIndex = (_chunkFlags[chunkID]&CHUNK_ENC_FLAG) == CHUNK_ENC_PLATFORM ? _currentLanguage : 0;
			
			if (_chunkConfig == CHUNK_CONFIG_CONCAT)
			{
				if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::chunkID: " + chunkID + " is being loaded using CHUNK_CONFIG_CONCAT for resIndex: " + resIndex, LOG_INFO);
				
				//concatenated chunks, we have the chunk sizes table to aid in skipping
				is = midlet.getClass().getResourceAsStream( "/t_" + _languageCodes[resIndex] );
				
				// Example: loading chunk 3 skips chunks 1 and 2; a chunk with 4 strings and 100
				// data bytes takes (4 + 1) * 2 + 100 = 110 bytes. A language file other than index
				// 0 is expected to hold only chunks whose bit is clear, so the other chunks are
				// not skipped there.
				for (int i = 1; i < chunkID; ++i)
				{
					//skip each preceding chunk stored in this file: its offsets table ((numStrings + 1) shorts) plus its string data
					if ((_chunkFlags[i]&CHUNK_ENC_FLAG)==CHUNK_ENC_PLATFORM || resIndex==0)
						skipBytes( is, (_numStringsPerChunk[i]+1<<1) + (_chunkSizes[resIndex][i]&0xFFFF) );
				}
			}
			else if (_chunkConfig == CHUNK_CONFIG_SEPARATE)
			{
				if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::chunkID: " + chunkID + " is being loaded using CHUNK_CONFIG_SEPARATE for resIndex: " + resIndex, LOG_INFO);
				
				//separate bundles per language per chunk,nothing to skip
				is = midlet.getClass().getResourceAsStream( "/t_" + _languageCodes[resIndex] + chunkID );
			}
			else
			{
				if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::illegal value of chunk config: " + _chunkConfig, LOG_ERROR);
			}

			// The group id picks which offsets and data storage this chunk overwrites.
			final int groupID = _chunkGroupIDs[chunkID];
			
			//offsets
			if (_chunkStringOffsets[groupID] == null)
			{
				// _groupMaxNumOffsets was set by loadTextHeader to the largest string count in the
				// group plus one, so any chunk of the group fits.
				_chunkStringOffsets[groupID] = new short[_groupMaxNumOffsets[groupID]];
				if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::allocating _chunkStringOffsets[" + groupID + "] to be of size: " + _groupMaxNumOffsets[groupID], LOG_INFO);
			}
			
			for (int i = 0; i < _numStringsPerChunk[chunkID] + 1; ++i)
			{
				_tmpBuffer[0] = (byte)is.read();
				_tmpBuffer[1] = (byte)is.read();

				// Each offset is a byte position in the chunk's data; the last one marks the end
				// of the final string.
				_chunkStringOffsets[groupID][i] = readShort(_tmpBuffer,0);
				if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::_chunkStringOffsets[" + groupID + "][" + i + "]: " + (_chunkStringOffsets[groupID][i]&0xFFFF), LOG_INFO);
			}
			
			//data
			if (_chunkStringData[groupID] == null)
			{
				// Sized to the group's largest chunk over all languages, read unsigned, so later
				// loads in the group reuse this array.
				_chunkStringData[groupID] = new byte[_groupMaxSize[groupID]&0xFFFF];
				if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::allocating _chunkStringData[" + groupID + "] to be of size: " + (_groupMaxSize[groupID]&0xFFFF), LOG_INFO);
			}
				
			// Reads exactly this chunk's size for the chosen resource, taken from the header's
			// per-language size table.
			readBytes( is, _chunkStringData[groupID], 0, _chunkSizes[resIndex][chunkID]&0xFFFF );
			
			// Marks this chunk as the group's current content; isChunkLoaded and the early return
			// above depend on it.
			_groupMap[groupID] = (byte)chunkID;
			
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::_groupMap[" + groupID + "]: " + chunkID, LOG_INFO);
			
			is.close();
		}
		catch (IOException e)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadStringsChunk::IOException, e.msg: " + e.getMessage(), LOG_ERROR);
		}
		
		// The string count is returned even when reading failed and was only logged.
		return _numStringsPerChunk[chunkID];
	}
	
	/**
	 * Buffer layout: version byte, config byte, three-byte encoding bit set, a two-byte header
	 * string count, then language, group and chunk counts; per language a five-byte code,
	 * encoding, font differentiator and header offsets; the header string data; per chunk a flag
	 * and group byte, a string count and one size per language. Returns the language count, or 0
	 * when the midlet is unset or the version differs. It must run before setCurrentLanguage can
	 * accept an index.
	 */
	public static int loadTextHeader(byte[] buffer)
	{
		int index = 0;

		if (midlet == null)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::the MIDlet must be set first, use setMidlet(MIDlet)", LOG_ERROR);
			
			return 0;
		}

		int version = buffer[index++];
		if (version != TEXT_FILE_HEADER_VERSION )
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::unsupported text header format:" + version, LOG_ERROR);

			return 0;
		}

		_chunkConfig = buffer[index++];
		_textEncodings = 0;
		// Big-endian 24-bit set where bit i means encoding i occurs in the text; loadCharMap
		// counts these bits to find a charmap's position in its file.
		_textEncodings |= (buffer[index++]&0xFF) << 16;
		_textEncodings |= (buffer[index++]&0xFF) << 8;
		_textEncodings |= buffer[index++]&0xFF;
		
		short numHeaderStrings = readShort(buffer,index);
		index+=2;
		
		byte numLanguages, numChunks, numChunkGroups;
		
		numLanguages = buffer[index++];
		numChunkGroups = buffer[index++];
		numChunks = buffer[index++];
		
		// Storage arrays are indexed by group id, so every group id in the chunk descriptors must
		// be at most numChunkGroups.
		final int numChunkStoringNeeded = numChunkGroups + 1; //HEADER + one storage per group
		final int numActualChunks = numChunks + 1; //HEADER + NORMAL CHUNKS

		if (SdkConfig.isDebugEnabled())
		{
			log(SDKUTILS_SDK_PREFIX + "loadTextHeader::_chunkConfig = " + _chunkConfig, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadTextHeader::_textEncodings = " + _textEncodings, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadTextHeader::numHeaderStrings = " + numHeaderStrings, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadTextHeader::numLangs = " + numLanguages, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadTextHeader::numGroups = " + numChunkGroups, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadTextHeader::numChunks = " + numChunks, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadTextHeader::numStorageChunks = " + numChunkStoringNeeded, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadTextHeader::numActualChunks = " + numActualChunks, LOG_INFO);
		}

		_languageEncodings = new byte[numLanguages];
		_languageCodes = new String[numLanguages];
		_languageFontDifferentiator = new byte[numLanguages];

		_numStringsPerChunk = new short[numActualChunks];
		_chunkFlags = new byte[numActualChunks];
		_chunkGroupIDs = new byte[numActualChunks];
		_chunkSizes = new short[numLanguages][numActualChunks];
		
		_groupMaxSize = new short[numActualChunks];
		_groupMaxNumOffsets =  new short[numActualChunks];
		_groupMap = new byte[numActualChunks];

		_chunkStringData = new byte[numChunkStoringNeeded][];
		_chunkStringOffsets = new short[numChunkStoringNeeded][];

		_numStringsPerChunk[HEADER_CHUNK_INDEX] = numHeaderStrings;
		final short SIZE_OF_HEADER_CHUNK_OFFSETS_TABLE = (short)(numHeaderStrings+1); //the +1 is for termination byte offset
		
		for (int i = 0; i < numLanguages; ++i)
		{
			// Five bytes per code with padding removed by trim, for example "en" followed by three
			// spaces becomes "en".
			_languageCodes[i] = new String(buffer, index, 5).trim();
			index+=5;
			
			_languageEncodings[i] = buffer[index++];
			
			_languageFontDifferentiator[i] = buffer[index++];

			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::_languageISOCodes[" + i + "]: " + _languageCodes[i], LOG_INFO);
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::_languageEncodings[" + i + "]: " + _languageEncodings[i], LOG_INFO);
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::_languageFontDifferentiator[" + i + "]: " + _languageFontDifferentiator[i], LOG_INFO);

			if (numHeaderStrings > 0)
			{
				if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::reading header string offsets for lang: " + i, LOG_INFO);
				
				//for each language read the header offsets
				if (_chunkStringOffsets[HEADER_CHUNK_INDEX] == null) _chunkStringOffsets[HEADER_CHUNK_INDEX] = new short[numLanguages*SIZE_OF_HEADER_CHUNK_OFFSETS_TABLE];

				for (int j = 0; j < SIZE_OF_HEADER_CHUNK_OFFSETS_TABLE; ++j)
				{
					// Offsets of all languages sit in one flat array. Example: 3 header strings
					// give 4 offsets per language, so language 1's offsets occupy entries 4 to 7.
					_chunkStringOffsets[HEADER_CHUNK_INDEX][i*SIZE_OF_HEADER_CHUNK_OFFSETS_TABLE + j] = readShort(buffer, index);
					if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::_chunkStringOffsets[HEADER_CHUNK_INDEX][" + (i*SIZE_OF_HEADER_CHUNK_OFFSETS_TABLE + j) + "]: " + (_chunkStringOffsets[HEADER_CHUNK_INDEX][i*SIZE_OF_HEADER_CHUNK_OFFSETS_TABLE + j]&0xFFFF), LOG_INFO);
					index+=2;
				}
			}
		}
		
		if (numHeaderStrings > 0)
		{
			//the last offset is the total size of the header strings data of all languages
			short headerTextDataLength = _chunkStringOffsets[HEADER_CHUNK_INDEX][numLanguages*SIZE_OF_HEADER_CHUNK_OFFSETS_TABLE - 1];

			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::headerChunkLen = " + headerTextDataLength, LOG_INFO);
			
			//for all language header strings allocate the total data size
			_chunkStringData[HEADER_CHUNK_INDEX] = new byte[headerTextDataLength];

			System.arraycopy(buffer, index, _chunkStringData[HEADER_CHUNK_INDEX], 0, headerTextDataLength);
			index += headerTextDataLength;
		}
		else
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::skipping allocation and reading of header string offsets and data because numHeaderStrings == 0", LOG_INFO);
		}
		
		for (int i = 1; i < numActualChunks; ++i)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::reading data for chunk: " + i, LOG_INFO);
			
			//read flags
			_chunkFlags[i] = (byte)(buffer[index]&CHUNK_PLATFORM);
			// Example: a descriptor byte of 0x43 gives flags 0x40 and group 3.
			_chunkGroupIDs[i] = (byte)(buffer[index]&(~CHUNK_PLATFORM));
			index++;
			
			//read the number of strings in this chunk
			_numStringsPerChunk[i] = readShort(buffer, index);
			index+=2;
			
			// Example: a group holding chunks of 10 and 14 strings needs 15 offsets.
			if ((_numStringsPerChunk[i]+1) > _groupMaxNumOffsets[_chunkGroupIDs[i]])
			{
				_groupMaxNumOffsets[_chunkGroupIDs[i]] = (short)(_numStringsPerChunk[i]+1); //the +1 is for the last offset (EOF offset)
				if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::setting _groupMaxNumOffsets[" + _chunkGroupIDs[i] + "]: " + _groupMaxNumOffsets[_chunkGroupIDs[i]], LOG_INFO );
			}
			
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::_chunkFlags[" + i + "]: " + _chunkFlags[i], LOG_INFO);
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::_chunkGroup[" + i + "]: " + _chunkGroupIDs[i], LOG_INFO);
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader:: _numStringsPerChunk[" + i + "]: " + _numStringsPerChunk[i], LOG_INFO);

			//for each language read the real size of this chunk:
			for (int j = 0; j < numLanguages; ++j)
			{
				_chunkSizes[j][i] = readShort(buffer, index);
				if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::chunkSize[" + j + "][" + i + "]: " + (_chunkSizes[j][i]&0xFFFF), LOG_INFO);
				
				//track the largest chunk of each group so its storage can hold any of them
				if ( (_chunkSizes[j][i]&0xFFFF) > (_groupMaxSize[_chunkGroupIDs[i]]&0xFFFF) )
				{
					 // Sizes are compared unsigned, so a value of 0x9000 counts as 36864 bytes and
					 // not as a negative number.
					 _groupMaxSize[_chunkGroupIDs[i]] = _chunkSizes[j][i];
					 if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadTextHeader::setting _groupMaxSize[" + _chunkGroupIDs[i] + "]: " + (_groupMaxSize[_chunkGroupIDs[i]]&0xFFFF), LOG_INFO);
				}
				
				index+=2;
			}
		}
		
		// Uses whatever language is current, 0 unless it was changed earlier, and loads a charmap
		// only for encodings above 1.
		if (_languageEncodings[_currentLanguage] > 1)
		{
			loadCharMap( _languageEncodings[_currentLanguage] );
		}
		
		return numLanguages;
	}
	
	/**
	 * Header strings are stored as two bytes per character, so the byte span is halved and the
	 * encoding is 0. Example: with 3 header strings, string 1 of language 2 is at entry 1 + 4 * 2
	 * = 9 and its length is (entry 10 - entry 9) / 2.
	 */
	public static MenuItem getHeaderString( int langID, int stringID, MenuItem string )
	{
		if (SdkConfig.isDebugEnabled())
		{
			log(SDKUTILS_SDK_PREFIX + "getHeaderString::getting stringID: " + stringID + " for language: " + langID, LOG_INFO);
			
			if (stringID >= _numStringsPerChunk[HEADER_CHUNK_INDEX])
			{
				log(SDKUTILS_SDK_PREFIX + "getHeaderString::stringID: " + stringID + " is not in the header strings chunk, use getString(int,SDKString)", LOG_ERROR);
			}
		}
		
		final int overrallStringIndex = stringID + (_numStringsPerChunk[HEADER_CHUNK_INDEX]+1)*langID;
		
		if (string == null) string = new MenuItem();

		string.data = _chunkStringData[HEADER_CHUNK_INDEX];
		string.offset = _chunkStringOffsets[HEADER_CHUNK_INDEX][overrallStringIndex];
		string.length = (short)(_chunkStringOffsets[HEADER_CHUNK_INDEX][overrallStringIndex+1] - _chunkStringOffsets[HEADER_CHUNK_INDEX][overrallStringIndex]>>1);
		string.encoding = 0;
		
		if (SdkConfig.isDebugEnabled())
		{
			log(SDKUTILS_SDK_PREFIX + "getHeaderString::string.toString(): " +string.toString(), LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "getHeaderString::string.off: " +string.offset, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "getHeaderString::string.len: " +string.length, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "getHeaderString::string.encoding: " +string.encoding, LOG_INFO);
		}
		
		return string;
	}
	
	/**
	 * String ids run across all chunks in order, starting with the header chunk. Example: header
	 * 5, chunk 1 with 10 and chunk 2 with 8 strings give sums 5, 15 and 23, so id 17 is string 17
	 * - 15 = 2 of chunk 2. Only a null group buffer is checked, so the caller must have loaded
	 * that chunk and not replaced it with another of its group.
	 */
	public static MenuItem getString( int stringID, MenuItem string )
	{
		if (SdkConfig.isDebugEnabled())
		{
			log(SDKUTILS_SDK_PREFIX + "getString::getting stringID: " + stringID, LOG_INFO);

			if (_currentLanguage == -1)
			{
				log(SDKUTILS_SDK_PREFIX + "getString::language must be selected first!", LOG_ERROR);
			}
		}

		int chunkID = -1;

		//find the chunk holding this string
		int i = 0;
		int numStringsSum = 0;

		for (;i < _numStringsPerChunk.length; ++i)
		{
			numStringsSum += _numStringsPerChunk[i];

			if (stringID >= numStringsSum)
			{
				continue;
			}

			chunkID = i;
			
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "getString::found stringID: " + stringID + " in chunkID: " + chunkID, LOG_INFO);
			
			break;
		}
		
		if (SdkConfig.isDebugEnabled())
		{
			if (chunkID == -1)
			{
				log(SDKUTILS_SDK_PREFIX + "getString::failed to get the chunkID for stringID: " + stringID, LOG_ERROR);
			}
			else if (chunkID == HEADER_CHUNK_INDEX)
			{
				log(SDKUTILS_SDK_PREFIX + "getString::use getHeaderString(int,int,SDKString) to load stringID: " + stringID, LOG_ERROR);
			}
		}

		int chunkStringOffset = stringID - (numStringsSum - _numStringsPerChunk[chunkID]);

		final int groupID = _chunkGroupIDs[chunkID];
		
		if (SdkConfig.isDebugEnabled())
		{
			log(SDKUTILS_SDK_PREFIX + "getString::calculated first stringID for this chunk as: " + (numStringsSum - _numStringsPerChunk[chunkID]), LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "getString::chunkOffset: " + chunkStringOffset, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "getString::groupID: " + groupID, LOG_INFO);
			if (_chunkStringData[groupID] == null)
			{
				log(SDKUTILS_SDK_PREFIX + "getString::first load chunkID: " + chunkID + " before you can get stringID: " + stringID, LOG_ERROR);
			}
		}
		
		if (string == null) string = new MenuItem();
		
		string.data = _chunkStringData[groupID];
		// Offsets are read unsigned so data up to 65535 bytes can be addressed.
		string.offset = _chunkStringOffsets[groupID][chunkStringOffset]&0xFFFF;
		string.length = (short)((_chunkStringOffsets[groupID][chunkStringOffset + 1]&0xFFFF) - (_chunkStringOffsets[groupID][chunkStringOffset]&0xFFFF));

		byte sdkChunkEncoding = _languageEncodings[_currentLanguage];
		
		// Either flag bit set makes the string encoding 0; a chunk with neither bit uses the
		// current language's encoding.
		if ((_chunkFlags[chunkID]&CHUNK_PLATFORM) != CHUNK_ENC_PLATFORM)
		{
			sdkChunkEncoding = 0;
		}
		
		if (sdkChunkEncoding == 0)
		{
			//we convert a length in bytes into a length in chars
			string.length >>= 1;
		}
		
		string.encoding = sdkChunkEncoding;

		if (SdkConfig.isDebugEnabled())
		{
			log(SDKUTILS_SDK_PREFIX + "getString::string.toString(): " + string.toString(), LOG_INFO );
			log(SDKUTILS_SDK_PREFIX + "getString::string.off: " + string.offset, LOG_INFO );
			log(SDKUTILS_SDK_PREFIX + "getString::string.len: " + string.length, LOG_INFO );
			log(SDKUTILS_SDK_PREFIX + "getString::string.encoding: " + string.encoding, LOG_INFO );
		}
		
		return string;
	}
	
	
	/**
	 * Index into the language tables, 0 until setCurrentLanguage accepts another index.
	 */
	private static byte _currentLanguage = 0;
	
	public static int getCurrentLanguage()
	{
		return _currentLanguage;
	}
	
	
	/**
	 * An out-of-range index, or a call before loadTextHeader, leaves the language unchanged and
	 * returns false; choosing the current language returns true without reloading. On a change,
	 * every loaded language-dependent chunk is read again for the new language, with
	 * _languageSwitching bypassing loadStringsChunk's early return, and a new charmap is loaded if
	 * the encoding changed to one above 1.
	 */
	public static boolean setCurrentLanguage( int langIndex )
	{
		int prevLanguage = _currentLanguage;
		
		if (_languageCodes != null && langIndex >= 0 && langIndex < _languageCodes.length)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "setCurrentLanguage::setting _langIndex: " + langIndex, LOG_INFO);
			_currentLanguage = (byte)langIndex;
		}
		else
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "setCurrentLanguage::invalid index: " + langIndex, LOG_ERROR);
		}
		

		if (_currentLanguage != prevLanguage)
		{
			_languageSwitching = true;
		
			for (int i = 1; i < _chunkGroupIDs.length; ++i)
			{
				if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "setCurrentLanguage::checking storage for chunkID: " + i + " ,groupID: " + _chunkGroupIDs[i], LOG_INFO );
				
				// reload stored chunks whose content depends on the language
				if (isChunkLoaded(i) && (_chunkFlags[i]&CHUNK_ENC_FLAG) == CHUNK_ENC_PLATFORM)
				{
					loadStringsChunk(i);
				}
			}
			
			_languageSwitching = false;
			
			//a new charmap is needed when the encoding changes to a non-default one
			if (_languageEncodings[_currentLanguage] != _languageEncodings[prevLanguage] && _languageEncodings[_currentLanguage] > 1)
			{
				loadCharMap(_languageEncodings[_currentLanguage]);
			}
		}
		
		return _currentLanguage == langIndex;
	}

	/**
	 * Used to open resources, read application properties and show error Alerts, so setMidlet must
	 * come before loading text.
	 */
	public static MIDlet midlet;
	
	public static void setMidlet(MIDlet midlet)
	{
		LocalizedStrings.midlet = midlet;
	}
	
	/**
	 * Returns currentLanguage unchanged unless it is -1, and 0 whenever only one language exists.
	 * Otherwise the Force-Locale application property picks the mode: missing or shorter than 2
	 * matches the device locale; "menu" matches the device locale and returns a found index i as
	 * -1 - i (index 2 gives -3); "auto-xx" matches the device locale, then xx loosely; any other
	 * value matches itself loosely, then the device locale. -1 means nothing matched.
	 */
	public static int chooseLanguage( final int currentLanguage )
	{
		int retVal = currentLanguage;
		
		if (midlet == null)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "chooseLanguage::midlet instance not set. Call setMidlet() first!", LOG_ERROR);
		}
		
		//only one language, nothing to choose
		if (_languageCodes.length == 1)
		{
			return 0;
		}
		
		String forceLocale = midlet.getAppProperty("Force-Locale");
		
		String[] locales = new String[_languageCodes.length];
		System.arraycopy(_languageCodes, 0, locales, 0, locales.length);

		final int MODE_FORCED = 0;
		final int MODE_MENU = 1;
		final int MODE_AUTO = 2;
		final int MODE_AUTO_EXACT = 3;
		final int MODE_AUTO_LOOSE = 4;
		
		int mode = MODE_FORCED;

		if (currentLanguage == -1)
		{
			//none selected, check the force property, the locale property or to display selection menu:

			if (forceLocale == null)
			{
				mode = MODE_AUTO;
			}
			else
			{
				forceLocale = forceLocale.toLowerCase().trim();

				if (forceLocale.length() < 2)
				{
					mode = MODE_AUTO;
				}
				else if (forceLocale.equals("menu"))
				{
					mode = MODE_MENU;
				}
				else if (forceLocale.startsWith("auto-"))
				{
					mode = MODE_AUTO_EXACT;
					forceLocale = forceLocale.substring(5);
				}
				else
				{
					mode = MODE_AUTO_LOOSE;
				}
			}
			
			
			//first reduce the locale to it's 2 chars language code if (and only if) it is a unique new locale, e.g. en-GB & en-US -> en (just once)
			for (int i = 0; i < locales.length; ++i)
			{
			
				// Example: codes "en-GB", "fr-FR" and "fr-CA" become "en", "fr-FR" and "fr-CA",
				// since only the English code has a unique two-letter prefix.
				if (locales[i].length() > 2)
				{
					String curLang = locales[i].substring( 0, 2 );
					
					boolean isUniqueNewLocale = true;
					
					for (int j = 0; j < locales.length; ++j)
					{
						if (i == j)
							continue;
						
						if (locales[j].startsWith( curLang ))
						{
							isUniqueNewLocale = false;
							break;
						}
					}

					if (isUniqueNewLocale)
					{
						locales[i] = curLang; 
					}
				}
			}

			
			if (mode == MODE_AUTO || mode == MODE_AUTO_EXACT || mode == MODE_MENU)
			{
				//try to find exact matching language
				
				retVal = findLocaleIndex( locales );
				
				if (mode == MODE_MENU && retVal > -1)
				{
					//in menu mode a found language is returned negated
					retVal = -1 - retVal;
				}
			}
			
			if (mode == MODE_AUTO_LOOSE || ( mode == MODE_AUTO_EXACT && retVal == -1))
			{
				//try to find loose matching language
				for (int i = 0; i < locales.length; ++i)
				{
					// A loose match takes the first code that begins the forced value, so "de-at"
					// selects a code "de".
					if (forceLocale.startsWith( locales[i] ))
					{
						//pick this one
						retVal = i;
						break;
					}
				}
			}
			
			if (mode == MODE_AUTO_LOOSE && retVal == -1)
			{
				// fall back to the device locale
				retVal = findLocaleIndex( locales );
			}
		}
		
		return retVal;
	}
	
	public static int getFontDifferentiator( int langIndex )
	{
		// Returns the per-language byte read from the text header for choosing a font.
		if ((SdkConfig.isDebugEnabled() && langIndex < 0) || langIndex >= _languageFontDifferentiator.length)
		{
			log(SDKUTILS_SDK_PREFIX + "getFontDifferentiator::langIndex out of bounds", LOG_ERROR);
		}
		
		return _languageFontDifferentiator[langIndex];
	}
	
	/**
	 * Set only while setCurrentLanguage reloads chunks, so loadStringsChunk reads them even though
	 * they count as loaded.
	 */
	private static boolean _languageSwitching = false;
	
	/**
	 * Pen position shared by drawSubString and advancePosition.
	 */
	private static int[] _drawPosition = new int[2];

	/**
	 * Scratch offsets for one bitmap record, indexed by lineDirection and advanceVector.
	 */
	private static int[] _glyphOffsets = new int[4];
	
	private static byte[] _chunkFlags;
	private static byte[] _chunkGroupIDs;

	private static short[] _numStringsPerChunk;
	
	/**
	 * Size in bytes of each chunk per language, indexed as [language][chunk].
	 */
	private static short[][] _chunkSizes;
	private static short[] _groupMaxSize;
	private static short[] _groupMaxNumOffsets;
	/**
	 * For each group, the chunk currently held in its storage.
	 */
	private static byte[] _groupMap;
	
	private static short[][] _chunkStringOffsets;
	private static byte[][] _chunkStringData;
	
	private static byte[] _languageEncodings;
	private static int _textEncodings;
	private static String[] _languageCodes;
	private static byte[] _languageFontDifferentiator;
	private static byte _chunkConfig;
	

	
	/**
	 * Shared two-byte scratch for big-endian reads in loadStringsChunk and loadCharMap.
	 */
	private static final byte[] _tmpBuffer = new byte[2];
	
	//font variables
	private static Object _currentFont;
	private static byte[] 		_fontHeader;
	private static Object 		_fontImage;
	/**
	 * -1 for Image fonts; otherwise the scanline length of the pixel array in the font's first
	 * slot.
	 */
	private static int _fontHandle;
	private static short[] 		_charCodeTable;
	/**
	 * 256 entries mapping a code below 0x100 to its position in the char code table, or to the
	 * table length when absent.
	 */
	private static short[] 		_charIndexMap;
	private static short[] 		_glyphIndexTable;
	private static byte[] 		_glyphData;
	private static int[] 		_paletteData;

	/**
	 * Unicode value for each code 0x80 to 0xFF of the current encoding, filled by loadCharMap.
	 */
	private static short[] _isoToUTFTable;
	   
	private static StringBuffer _logBuffer;
	
	/**
	 * Prints only when debugging is on and the level reaches SdkConfig's log level. Warnings and
	 * errors also replace the current screen with an Alert that stays until dismissed, which needs
	 * the midlet set.
	 */
	public static void log( final String message, int LOG_LEVEL )
	{
		if (LOG_LEVEL >= SdkConfig.getLogLevel() && SdkConfig.isDebugEnabled())
		{
			if (_logBuffer == null) _logBuffer = new StringBuffer();
			
			_logBuffer.setLength( 0 );
			
			switch( LOG_LEVEL )
			{
				case LOG_INFO: 
					_logBuffer.append( "I:" );
					break;
				case 2: 
					_logBuffer.append( "S:" );
					break;
				case LOG_WARNING: 
					_logBuffer.append( "W:" );
					break;
				case LOG_ERROR: 
					_logBuffer.append( "E:" );
					break;
				default:
					break;
			}

			if (LOG_LEVEL >= LOG_WARNING)
			{
				Alert errorAlert = new Alert( "", message, null, AlertType.ERROR );
				errorAlert.setTimeout( Alert.FOREVER );
				Display.getDisplay( midlet ).setCurrent( errorAlert );
			}
			
			_logBuffer.append( message );
			System.out.println( _logBuffer.toString() );
		}
	}

	/**
	 * Big-endian: bytes 0x01 and 0x2C give 300, while 0xFF and 0xFE give -2, so callers mask with
	 * 0xFFFF when they need an unsigned value.
	 */
	public static short readShort(byte[] buffer, int offset)
	{
		return (short)((buffer[offset]&0xFF)<<8 | buffer[offset+1]&0xFF);
	}
	
	/**
	 * Valid only for codes 0x80 to 0xFF after loadCharMap has filled the table; code 0xE9 reads
	 * entry 0x69.
	 */
	public static short iso2utf( short char_code ) //short, only 16 bits!
	{
		if ((char_code < 0x80 || char_code > 0xFF) && SdkConfig.isDebugEnabled())
		{
			log(SDKUTILS_SDK_PREFIX + "iso2utf::character code: " + char_code + " is out of bounds for this method (must be in the range 128-255)", LOG_ERROR);
		}
		
		return _isoToUTFTable[char_code - 0x80];
	}
	

	/**
	 * Reads the device locale from the microedition.locale system property and returns -1 when it
	 * is missing or shorter than 2. Codes are tested in order: a longer code starting with the
	 * device locale stops the search with -1 (device "en" against "en-gb"), and the first code
	 * that the device locale starts with wins (device "fr-ca" against "fr").
	 */
	private static byte findLocaleIndex( String[] locales )
	{
		byte retVal = -1;
		
		String userLocale = System.getProperty( "microedition.locale" );
		
		if (userLocale == null)
		{
			return retVal;
		}
		
		userLocale = userLocale.toLowerCase().trim();
		final int len = userLocale.length();
		
		if (len < 2)
		{
			return retVal;
		}
		
		for (int i = 0; i < locales.length; ++i)
		{
			// a longer locale that starts with the device locale means there is no exact match
			if (locales[i].length() > len && locales[i].startsWith( userLocale ) )
			{
				retVal = -1;
				break;
			}
			
			if (userLocale.startsWith( locales[i] ) )
			{
				retVal = (byte)i;
				break;
			}
		}
		
		return retVal;
	}
	
	
	private static void drawRotatedPixels
		(
			short[]		pixels,
			
			int			scanlength,
			int			srcX,
			int			srcY,
			int			width,
			int			height,
			
			int			_transform,
			int 		x,
			int 		y,
			int 		_anchor
		)
	{
		 // Sprite rotations map to the opposite DirectGraphics rotation, 90 to 270 and 270 to 90,
		 // and the mirrored 180 case becomes a vertical flip; an unknown transform value draws
		 // untransformed. The anchor argument is not used.
		 DirectGraphics g = DirectUtils.getDirectGraphics(_currentGraphics);
		 int realTransform = 0;
		 switch (_transform)
		 {
		 case Sprite.TRANS_MIRROR:
			 realTransform = DirectGraphics.FLIP_HORIZONTAL;
			 break;
		 case Sprite.TRANS_MIRROR_ROT90:
			 realTransform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90;
			 break;
		 case Sprite.TRANS_MIRROR_ROT180:
			 realTransform = DirectGraphics.FLIP_VERTICAL;
			 break;
		 case Sprite.TRANS_MIRROR_ROT270:
			 realTransform = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270;
			 break;
		 case Sprite.TRANS_NONE:
			 realTransform = 0;
			 break;
		 case Sprite.TRANS_ROT90:
			 realTransform = DirectGraphics.ROTATE_270;
			 break;
		 case Sprite.TRANS_ROT180:
			 realTransform = DirectGraphics.ROTATE_180;
			 break;
		 case Sprite.TRANS_ROT270:
			 realTransform = DirectGraphics.ROTATE_90;
			 break;
		 }
		 
		 // The start offset walks rows by the scanline length: srcX 3, srcY 2 and scanline 64
		 // start at element 131 of the 4444 ARGB pixels.
		 g.drawPixels(pixels, true, srcX + (srcY * scanlength), scanlength, x, y, width, height, realTransform, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	
	private static void drawImageRegion
		( 
				Image image,
				
				int x_src,
				int y_src,
				int width,
				int height,
				int transform,
				int x_dest,
				int y_dest,
				int anchor 
		)
	{
		// Draws the glyph's region of the font image with the given transform and anchor.
		_currentGraphics.drawRegion( image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor );
	}
	
	
	//System internal utils
	private static int binarySearch( short[] arr, int element, int minIndex, int maxIndex )
	{
		//returns arr.length when the element is not found
		if (minIndex > maxIndex) return arr.length;
		
		// The array must be sorted ascending as unsigned 16-bit values. Example: searching 0x43 in
		// {0x41, 0x42, 0xE9} checks 0x42, then 0xE9, then returns 3, which is the -1 slot of the
		// glyph index table.
		final int midIndex = (minIndex + maxIndex)>>1;
		
		final int indexEl = arr[midIndex] & 0xFFFF;

		if (element == indexEl)
		{
			return midIndex;
		}
		else if (element < indexEl)
		{
			return binarySearch( arr, element, minIndex, midIndex-1 );
		}
		else
		{
			return binarySearch( arr, element, midIndex+1, maxIndex );
		}
	}

	/**
	 * The "/charmap" resource holds one 256-byte table of 128 big-endian shorts for each encoding
	 * present in the text, ordered by encoding number. After loading, an active custom font has
	 * its upper index map rebuilt.
	 */
	private static void loadCharMap( byte encoding )
	{
		if (SdkConfig.isDebugEnabled())
		{
			int LOG_LEVEL;
			String message;
			
			if (encoding < 2)
			{
				message = SDKUTILS_SDK_PREFIX + "loadCharMap::encoding: " + encoding + " should not be searched in the charmap binary!";
				LOG_LEVEL = LOG_ERROR;
			}
			else
			{
				message = SDKUTILS_SDK_PREFIX + "loadCharMap::loading charmap for encoding: " + encoding;
				LOG_LEVEL = LOG_INFO;
			}
			
			log(message, LOG_LEVEL);
		}
		
		//how many charmaps of earlier encodings to skip
		int skipCharmapSets = 0;
		for (int i = 1; i < encoding; ++i)
		{
			//each earlier encoding present in the text has its own charmap in the file
			if ( (_textEncodings&(1<<i)) != 0 )
			{
				// Example: with bits 1, 2 and 5 set, encoding 5 skips 2 tables, that is 512 bytes.
				++skipCharmapSets;
			}
		}
		
		//allocate the table once
		if ( _isoToUTFTable == null )
		{
			_isoToUTFTable = new short[GCHARMAP_HALF_OFFSET];
		}

		InputStream charmapBin = null;
		
		try
		{
			charmapBin = midlet.getClass().getResourceAsStream( "/charmap" );
			skipBytes( charmapBin, skipCharmapSets<<8 );
			
			//read 0x80 shorts
			for (int i = 0; i < GCHARMAP_HALF_OFFSET; ++i)
			{
				_tmpBuffer[0] = (byte)charmapBin.read();
				_tmpBuffer[1] = (byte)charmapBin.read();
				
				_isoToUTFTable[i] = readShort(_tmpBuffer,0);
			}
			
			charmapBin.close();
		}
		catch (IOException e)
		{
			if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "loadCharMap::IOException, e.msg: " + e.getMessage(), LOG_ERROR);
		}
		
		//generate ISO-8859-X offsets, unless a system font is set
		if (_currentFont != null && (_fontHeader[10]&FONT_TYPE_SYSTEM)==0 && (SdkConfig.isBitmapFontEnabled()||SdkConfig.isRectangleFontEnabled()))
		{
			refreshISOOffsets();
		}
	}
	


	/**
	 * Parses a font chunk into its header, lookup tables, glyph data and palette.
	 * @param data - Chunk Data
	 */
	private static Object[] loadFontChunk(byte[] data)
	{
		int index = 0;

		// 0 - Byte Header
		int version =  data[index++];
		// Byte 0 carries the version in its low six bits; bytes 1 to 7 become header bytes 0 to 6:
		// text direction, line direction, leading, ascent, descent, missing-character width and
		// spacing.
		if (SdkConfig.isDebugEnabled() && (version&0x3F) != VALID_FONT_VERSION)
		{
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::unsupported font version:" + version, LOG_ERROR);
		}
		// Bit 0x80 marks a rectangle font and bit 0x40 a compacted one.
		boolean isRectFont = (version & 0x80) != 0;
		boolean isCompacted = (version & 0x40) != 0;
		
		if (isRectFont && !SdkConfig.isRectangleFontEnabled())
		{
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::detected rectangle font but support disabled, use SDKConfig to enable", LOG_ERROR);
		}
		
		final byte[] fontHeader = new byte[12];
		System.arraycopy(data, index, fontHeader, 0, 7);
		index+=7;

		//transform
		fontHeader[7] = (byte)Sprite.TRANS_NONE;
		//advance and line direction start as the font's text and line direction
		fontHeader[8] = fontHeader[0];
		fontHeader[9] = fontHeader[1];
		fontHeader[10] = (byte)((isRectFont) ? FONT_TYPE_RECTANGLE : FONT_TYPE_BITMAP);
		// Sets bit 0x80 of header byte 10, which drawSubString tests with the same mask to read
		// nibble sizes.
		if (isCompacted) fontHeader[10] |= 0xFFFFFF80;
		
		
		// 8 - WORD - Number Of Chars In This Font
		final int fontCharCount = readShort(data, index);
		index+=2;

		// 10 - WORD - Number Of Total Glyphs
		final int totalGlyphsCount = readShort(data, index);
		index+=2;

		if (SdkConfig.isDebugEnabled())
		{
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::fontVersion = " + version, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::textDirection = " + fontHeader[0], LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::lineDirection = " + fontHeader[1], LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::leading = " + fontHeader[2], LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::ascent = " + fontHeader[3], LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::descent = " + fontHeader[4], LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::space space= " + fontHeader[5], LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::char space= " + fontHeader[6], LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::numChars = " + fontCharCount, LOG_INFO);
			log(SDKUTILS_SDK_PREFIX + "loadFontChunk::numTotalGlyphs = " + totalGlyphsCount, LOG_INFO);
		}
		
		
		// 12 - WORD[] - Char Code Table
		final short[] charCodeTable = new short[fontCharCount];
		for (int i = 0; i < fontCharCount; ++i)
		{
			charCodeTable[i] = readShort(data, index);
			index+=2;
		}
		
		// 12+numchars*2 - WORD[] - Glyph Index Table
		short[] glyphIndexTable = new short[fontCharCount+1]; //+1 for the entry used by characters not in the font
		for (int i = 0; i < fontCharCount; ++i)
		{
			glyphIndexTable[i] = readShort(data, index);
			index+=2;
		}
		
		//characters that are not found map to the last entry
		glyphIndexTable[glyphIndexTable.length-1]=-1;
		
		final int recordPixelSize;
		if (isRectFont && SdkConfig.isRectangleFontEnabled())
		{
			if (!isCompacted)
			{
				recordPixelSize = 5; //palette index + x(SIGNED BYTE) + y(SIGNED BYTE) + width(UNSIGNED BYTE) + height(UNSIGNED BYTE)
			}
			else
			{
				recordPixelSize = 4; //palette index + x(SIGNED BYTE) + y(SIGNED BYTE) + width/height(UNSIGNED NIBBLES)
			}
		}
		else
		{
			recordPixelSize = 6; //srcX(UNSIGNED BYTE) + srcY(UNSIGNED BYTE) + offsetX(SIGNED BYTE) + offsetY(SIGNED BYTE) + width(UNSIGNED BYTE) + height(UNSIGNED BYTE)
		}
		
		// Each character adds 2 bytes, its width and record count, and each record adds
		// recordPixelSize bytes. Example: 50 characters with 80 bitmap records take 100 + 480 =
		// 580 bytes.
		final int glyphTableLength = fontCharCount*2 + totalGlyphsCount*recordPixelSize;

		final byte[] glyphData = new byte[glyphTableLength];
		System.arraycopy(data, index, glyphData, 0, glyphTableLength);
		index+=glyphTableLength;
		
		int[] paletteData = null;
		
		//reading the palette table for the case we have a rectangle font
		if (isRectFont && SdkConfig.isRectangleFontEnabled())
		{
			// The color count is a signed byte, so at most 127 colors; each color is four
			// big-endian bytes, and Graphics.setColor uses only the low 24 bits.
			int paletteDataColors = data[index++];
			
			paletteData = new int[paletteDataColors];
			
			for (int i = 0; i < paletteDataColors; ++i)
			{
				paletteData[i] = ((data[index]&0xFF)<<24 | (data[index+1]&0xFF)<<16 | (data[index+2]&0xFF)<<8 | data[index+3]&0xFF);
				
				index += 4;
			}
		}
		
		final short[] charIndexMap = new short[256]; //direct lookup for character codes below 0x100
		for (short character = 0; character < GCHARMAP_HALF_OFFSET; ++character)
		{
			// Positions in the char code table, or its length when absent, so getGlyphIndex
			// reaches the -1 slot for missing characters.
			charIndexMap[character] = (short) binarySearch(charCodeTable, character, 0, charCodeTable.length - 1);
		}

		//the upper half is mapped later for the current language's encoding
		fontHeader[11] = 1;
		
		return new Object[] { fontHeader, charCodeTable, charIndexMap, glyphIndexTable, glyphData, paletteData};
	}

	private static int readBytes(InputStream in, byte[] buffer, int offset, int length) throws IOException
	{
		int b;
		for (int i = 0; i < length; ++i)
		{
			// Returns -1 only when the stream ends before the first byte; otherwise the number of
			// bytes actually stored.
			if ((b=in.read())==-1)	return  (i==0) ? -1 : i;

			buffer[i+offset] = (byte)b;
		}
		
		return length;
	}

	/**
	 * Translates each code 0x80 to 0xFF through iso2utf and searches the Unicode value in the char
	 * code table, then records the language's encoding in header byte 11 so setFont can skip a
	 * repeat. It needs _isoToUTFTable loaded and a custom font set.
	 */
	private static void refreshISOOffsets()
	{
		if (SdkConfig.isDebugEnabled()) log(SDKUTILS_SDK_PREFIX + "refreshISOOffsets::mapping offsets for encoding: " + _languageEncodings[_currentLanguage], LOG_INFO);
		
		for (short i = GCHARMAP_HALF_OFFSET; i < 0x100; ++i)
		{
			_charIndexMap[i] = (short)binarySearch(_charCodeTable, iso2utf(i), 0, _charCodeTable.length-1);
		}
		
		_fontHeader[11] = _languageEncodings[ _currentLanguage ];
	}

	/**
	 * The class holds only static members, so no instances are made.
	 */
	private LocalizedStrings()
	{
	}
	
	static
	{
		//the log prefix is only set when debugging is enabled
		if (SdkConfig.isDebugEnabled())
		{
			// The field is final, so each branch must assign it exactly once.
			SDKUTILS_SDK_PREFIX = "SDKUtils::";
		}
		else
		{
			SDKUTILS_SDK_PREFIX = null;
		}
	}
}
