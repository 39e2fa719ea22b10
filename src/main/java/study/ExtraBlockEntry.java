package study;

public class ExtraBlockEntry {
}
