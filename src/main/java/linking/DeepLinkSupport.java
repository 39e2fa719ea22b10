/*
 * Holds a deep-linking on/off flag, which is off until set, and a fixed minimum SDK level.
 */
package linking;

/**
 * Whether the app uses deep linking (Branch), and the lowest Android SDK level it runs on.
 */
public class DeepLinkSupport
{
	public static final int MIN_SDK = 21;

	private boolean enabled = false;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean value)
	{
		this.enabled = value;
	}
}
