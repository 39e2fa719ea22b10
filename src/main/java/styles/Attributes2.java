package styles;

public class Attributes2 {
}
