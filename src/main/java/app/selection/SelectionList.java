package app.selection;

public class SelectionList {
}
