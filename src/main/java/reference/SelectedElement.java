package reference;

public class SelectedElement {
}
