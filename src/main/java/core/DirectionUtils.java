package core;

public class DirectionUtils {
}
