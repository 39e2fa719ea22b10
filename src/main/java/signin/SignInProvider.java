/*
 * Holds a sign-in provider's id, fixed at construction.
 */
package signin;

/**
 * A sign-in service a book collection can require, by its id.
 */
public class SignInProvider {

	private final String id;

	public SignInProvider(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
