package app.plan.view;

/**
 * A plan setup question.
 */
public class Question {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
