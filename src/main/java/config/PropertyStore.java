/*
 * Holds the signing identity, its hash and two provisioning profiles as strings that a reader
 * sets. The ext profile is kept apart from the main profile.
 */
package config;

/**
 * Signing properties used when the app's package is re-signed.
 */
public class PropertyStore
{
	private String signingIdentity;
	private String signingIdentityHash;
	private String provisioningProfile;
	private String extProvisioningProfile;

	public void setSigningIdentity(String value)
	{
		this.signingIdentity = value;
	}

	public void setSigningIdentityHash(String value)
	{
		this.signingIdentityHash = value;
	}

	public void setProvisioningProfile(String value)
	{
		this.provisioningProfile = value;
	}

	public void setExtProvisioningProfile(String value)
	{
		this.extProvisioningProfile = value;
	}
}
