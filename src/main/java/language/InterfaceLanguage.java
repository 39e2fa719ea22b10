package language;

/**
 * A language the app's interface can be shown in; it is offered only when available.
 */
public class InterfaceLanguage
{
	private final String code;
	private boolean available = true;

	public InterfaceLanguage(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	public boolean isAvailable()
	{
		return available;
	}

	public void setAvailable(boolean value)
	{
		this.available = value;
	}
}
