package css;

public class CssStyle {
}
