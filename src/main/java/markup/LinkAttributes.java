package markup;

public class LinkAttributes {
}
