package markup;

public class Attributes {
}
