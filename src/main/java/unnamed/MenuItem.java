package unnamed;

/**
 * A piece of text as LocalizedStrings reads it: length characters starting at byte offset in
 * data. Encoding 0 is UCS-2 big-endian (two bytes per character); any other encoding takes one
 * byte per character. getString fills the four fields with a slice of a loaded chunk; the String
 * constructor and append store their text as encoding 0 in a data array of their own.
 */
public class MenuItem
{
	public byte[] data;
	public int offset;
	public short length;
	public byte encoding;

	public MenuItem()
	{
	}

	public MenuItem(final String s)
	{
		this.setText(s);
	}

	private void setText(final String s)
	{
		final int n = s.length();
		this.data = new byte[n << 1];
		for (int i = 0; i < n; ++i)
		{
			final char c = s.charAt(i);
			this.data[i << 1] = (byte)(c >> 8);
			this.data[(i << 1) + 1] = (byte)c;
		}
		this.offset = 0;
		this.length = (short)n;
		this.encoding = 0;
	}

	public short codeAt(final int index)
	{
		if (this.encoding == 0)
		{
			final int pos = this.offset + (index << 1);
			return (short)((this.data[pos] & 0xFF) << 8 | this.data[pos + 1] & 0xFF);
		}
		return (short)(this.data[this.offset + index] & 0xFF);
	}

	public char charAt(final int index)
	{
		return (char)this.codeAt(index);
	}

	public int getEncoding()
	{
		return this.encoding;
	}

	public void append(final String s)
	{
		this.setText(new StringBuffer(this.toString()).append(s).toString());
	}

	public String toString()
	{
		if (this.data == null)
		{
			return null;
		}
		final StringBuffer sb = new StringBuffer(this.length);
		for (int i = 0; i < this.length; ++i)
		{
			sb.append(this.charAt(i));
		}
		return sb.toString();
	}
}
