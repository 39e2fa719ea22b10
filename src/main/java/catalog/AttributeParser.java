package catalog;

public class AttributeParser {
}
