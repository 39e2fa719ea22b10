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

	public String getSigningIdentity()
	{
		return signingIdentity;
	}

	public void setSigningIdentity(String value)
	{
		this.signingIdentity = value;
	}

	public String getSigningIdentityHash()
	{
		return signingIdentityHash;
	}

	public void setSigningIdentityHash(String value)
	{
		this.signingIdentityHash = value;
	}

	public String getProvisioningProfile()
	{
		return provisioningProfile;
	}

	public void setProvisioningProfile(String value)
	{
		this.provisioningProfile = value;
	}

	/**
	 * The provisioning profile of the app's extension (ext-provisioning-profile).
	 */
	public String getExtProvisioningProfile()
	{
		return extProvisioningProfile;
	}

	public void setExtProvisioningProfile(String value)
	{
		this.extProvisioningProfile = value;
	}
}
