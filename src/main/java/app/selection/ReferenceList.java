package app.selection;

public class ReferenceList {
}
