package core;

public class TextEntry {
}
