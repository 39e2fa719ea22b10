/*
 * buildScreen clears one shared buffer, writes the head (text direction, styles and scripts), then
 * writes the body item by item, with writeLine appending each line. An item's position in the list
 * becomes its id. That id is used in the element ids "item-n", "summary-n" and "checkbox-n", which
 * the scripts look up, and in the link "I-n". So the page and the host's later script calls have
 * to use the same item order.
 */
package app.html;

import app.preferences.SettingItem;
import app.preferences.SettingsSink;
import app.settings2.AppHost;
import app.settings2.AppSettings;

import util.StringUtils;
import util.Translator;

/**
 * Writes the settings screen as an HTML page: the items of AppHost.getSettingsScreen() under
 * their category headings, each with its title and summary (the chosen entry of a list item, the
 * time of a time item, the label of a checkbox item) and, for a checkbox, its box. Tapping item n
 * opens the link "I-n"; the host then updates the page through the scripts
 * changeCheckbox(n, checked) and changeSummary(n, text).
 */
public class SettingsBuilder {

    private final AppHost session;
    private final SettingsSink items;
    /**
     * Reused by every buildScreen call, which clears it first, so one builder must not build two
     * pages at the same time.
     */
    private final StringBuilder html = new StringBuilder();

    public SettingsBuilder(AppHost session) {
        // Without an explicit list, the page shows the host's whole settings screen.
        this(session, session.getSettingsScreen());
    }

    /**
     * A page of the given items only (a screen limited to some of the settings).
     */
    public SettingsBuilder(AppHost session, SettingsSink items) {
        this.session = session;
        this.items = items;
    }

    /**
     * The page, built from the items' values as they are when this is called.
     */
    public String buildScreen() {
        html.setLength(0);
        AppSettings settings = session.getContext();
        // Only the value 1 means right to left, as in the other pages
        boolean rtl = settings.getPreferences().getInt("layout-direction", 0) == 1;
        writeLine("<!DOCTYPE html>");
        writeLine("<html dir=\"" + (rtl ? "rtl" : "ltr") + "\">");
        writeLine("<head>");
        writeLine("<meta charset=\"utf-8\"/>");
        writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>");
        writeLine("<title>Settings</title>");
        writeStyles(settings);
        writeScript();
        writeLine("</head>");
        writeLine("<body class=\"settings\">");
        // Starts as null, so the first item with a category always gets a heading.
        String category = null;
        for (int i = 0; i < items.size(); i++) {
            SettingItem item = items.get(i);
            // A heading is written each time the category changes from the item before
            String itemCategory = item.getCategory();
            // An item with an empty category writes no heading but still replaces the current one;
            // the categories A, empty, A give two A headings.
            if (StringUtils.isNotEmpty(itemCategory) && !itemCategory.equals(category)) {
                writeLine("<div class=\"settings-category\">" + escape(translate(itemCategory))
                        + "</div>");
            }
            category = itemCategory;
            writeItem(i, item);
        }
        writeLine("</body>");
        writeLine("</html>");
        return html.toString();
    }

    private void writeItem(int id, SettingItem item) {
        // The click changes the location to the relative link "I-<id>", which the host reads as
        // the tapped item.
        writeLine("<div class=\"settings-item\" id=\"item-" + id
                + "\" onclick=\"window.location.href='I-" + id + "'\">");
        writeLine("<div class=\"settings-text\">");
        // Translated first, then escaped, so translated text cannot add markup.
        writeLine("<div class=\"settings-title\">" + escape(translate(item.getTitle())) + "</div>");
        writeLine("<div class=\"settings-summary\" id=\"summary-" + id + "\">"
                + escape(getSummary(item)) + "</div>");
        writeLine("</div>");
        // Only checkbox items get an input; other types show just title and summary.
        switch (item.getType()) {
            case CHECKBOX:
                writeLine("<input type=\"checkbox\" class=\"settings-checkbox\" id=\"checkbox-" + id
                        + "\"" + (item.isChecked() ? " checked" : "") + "/>");
                break;
            default:
                break;
        }
        writeLine("</div>");
    }

    /**
     * The same text the settings fragment sends through changeSummary when an item changes.
     */
    private String getSummary(SettingItem item) {
        String summary = "";
        switch (item.getType()) {
            case LIST:
                // A list item's summary is the translation of its current value key.
                summary = translate(item.getValueKey());
                break;
            case CHECKBOX:
                if (item.hasCheckedLabel()) {
                    summary = translate(item.getCheckedLabelKey());
                }
                break;
            case TIME:
                summary = item.getTimeText();
                break;
        }
        // Types without a case, and null results, give an empty summary, which the :empty rule
        // hides.
        return summary != null ? summary : "";
    }

    private void writeStyles(AppSettings settings) {
        writeLine("<style type=\"text/css\">");
        writeLine("body {");
        writeLine("    margin: 0;");
        writeProperty(settings, "font-family", "sans-serif");
        writeProperty(settings, "font-size", "16px");
        writeProperty(settings, "color", "#202020");
        writeProperty(settings, "background-color", "#FFFFFF");
        writeLine("    -webkit-tap-highlight-color: transparent;");
        writeLine("}");
        writeLine(".settings-category { padding: 16px 16px 4px 16px; font-size: 0.85em;"
                + " font-weight: bold; opacity: 0.7; }");
        writeLine(".settings-item { display: flex; align-items: center; padding: 12px 16px;"
                + " border-bottom: 1px solid rgba(128, 128, 128, 0.2); }");
        writeLine(".settings-text { flex: 1; }");
        writeLine(".settings-summary { font-size: 0.85em; opacity: 0.7; }");
        writeLine(".settings-summary:empty { display: none; }");
        // The box follows the item: a tap on it goes to the item's link, not to the box
        writeLine(".settings-checkbox { pointer-events: none; margin: 0 8px; }");
        writeLine("</style>");
    }

    /**
     * A property of the app's "body.settings" style rule, else the given value.
     */
    private void writeProperty(AppSettings settings, String property, String defaultValue) {
        // A non-empty app style value wins; otherwise the given default is written.
        String value = settings.getStyleValue("body.settings", property);
        writeLine("    " + property + ": " + (StringUtils.isNotEmpty(value) ? value : defaultValue)
                + ";");
    }

    private void writeScript() {
        writeLine("<script>");
        writeLine("function changeCheckbox(id, checked) {");
        writeLine("    var el = document.getElementById('checkbox-' + id);");
        writeLine("    if (el) { el.checked = checked; }");
        writeLine("}");
        writeLine("function changeSummary(id, text) {");
        writeLine("    var el = document.getElementById('summary-' + id);");
        // textContent shows the text as it is, so it needs no HTML escaping
        writeLine("    if (el) { el.textContent = text; }");
        writeLine("}");
        writeLine("</script>");
    }

    private String translate(String id) {
        // Every title, category and value key goes through the shared Translator instance.
        return Translator.INSTANCE.translate(id);
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // "&" is replaced first, so the "&" in the entities added afterwards is not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private void writeLine(String line) {
        html.append(line).append('\n');
    }
}
