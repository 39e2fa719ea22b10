/*
 * Holds the keystore, its alias and both passwords as strings that a reader sets one at a time.
 */
package config;

/**
 * The keystore used to sign the app's package.
 */
public class FileStore
{
	private String keystore;
	private String keystorePassword;
	private String alias;
	private String aliasPassword;

	public void setKeystore(String value)
	{
		this.keystore = value;
	}

	public void setKeystorePassword(String value)
	{
		this.keystorePassword = value;
	}

	public void setAlias(String value)
	{
		this.alias = value;
	}

	public void setAliasPassword(String value)
	{
		this.aliasPassword = value;
	}
}
