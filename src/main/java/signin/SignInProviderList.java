/*
 * A list of sign-in providers that can be searched by id.
 */
package signin;

import java.util.ArrayList;

/**
 * The sign-in services of the app definition.
 */
public class SignInProviderList extends ArrayList<SignInProvider> {

	/**
	 * The provider with this id; null when there is none.
	 */
	public SignInProvider find(String id) {
		for (SignInProvider provider : this) {
			// A linear scan in which the first provider with an equal id wins; a null id never
			// matches, and every stored provider needs a non-null id.
			if (provider.getId().equals(id)) {
				return provider;
			}
		}
		return null;
	}
}
