package unnamed;

/**
 * Build switches of the text engine (LocalizedStrings). The game ships a bitmap font only, and
 * debug logging stays off.
 */
public final class SdkConfig
{
	public static boolean isDebugEnabled()
	{
		return false;
	}

	public static boolean isBitmapFontEnabled()
	{
		return true;
	}

	public static boolean isRectangleFontEnabled()
	{
		return false;
	}

	public static boolean isSystemFontEnabled()
	{
		return false;
	}

	public static int getLogLevel()
	{
		return 4;
	}

	private SdkConfig()
	{
	}
}
