package study;

public class ExtraBlock {
}
