package insertions;

/**
 * An item placed relative to a reference (placement pos ref caption).
 */
public class Insertion {

	private final InsertPosition position;
	private final String target;
	private String caption;

	public Insertion(InsertPosition position, String target) {
		this.position = position;
		this.target = target;
	}

	public InsertPosition getPosition() {
		return position;
	}

	public String getTarget() {
		return target;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
