/*
 * Builds complete HTML pages as strings for reading plans: a plan chooser, a plan details page, a
 * day page, setup question pages, a configuration page and a setup-completed page. Each full-page
 * render method follows one sequence: beginDocument, writeHead (which inlines CSS built from the
 * session held by the host), beginBody with a page class, the page markup, an inline script, then
 * closeBody, closeDocument and finish, which returns the text. The generated scripts report clicks
 * by setting window.location.href to an element id such as "D-5", "R-2", "C-0", "P-<plan id>" or
 * "PLAN-next", so these ids form the contract between the markup and whatever handles that
 * navigation. renderDayItems reuses writeDayItems to produce only the entries markup that the day
 * page keeps in its "container" div.
 */
package app.plan.view;

import app.bible.navigation.BibleNavigator;
import app.settings.ReaderConfig;
import common.CssFilter;
import app.index.IndexSet;
import css.CssMode;
import css.CssRule;
import util.StringUtils;
import app.render.BaseRenderer;
import html.OutputFormat;
import app.language.Language;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import static html.Constants.LINE_BREAK;

/**
 * Renders in the APP format set by the constructor; the branches in writeStyles, writeHeaderImage
 * and renderDay that test for HTML apply only when the inherited format is HTML.
 */
public class PlanPageWriter extends BaseRenderer {

    /**
     * Source of the session settings, the plan list used for day and month names and plan
     * filtering, and the reference formatting used for entry notes.
     */
    private final BibleNavigator host;
    /**
     * Prefix joined to image paths by resolveImageUrl; while it has no text, image paths are
     * written exactly as given.
     */
    private String baseUrl;

    public PlanPageWriter(BibleNavigator host) {
        super(OutputFormat.APP);
        this.host = host;
    }

    private BibleNavigator getHost() {
        return host;
    }

    /**
     * Picks the plan name text for the current text language code, such as "en", rather than the
     * theme.
     */
    private String planTitle(Plan plan) {
        String language = getSession().getTextSettings().getLanguage().getCode();
        return plan.getName().textFor(language);
    }

    /**
     * Fixed rules written after the session rules, so at equal specificity they win the cascade.
     * The three scroller rules keep horizontal scrolling and nowrap (day boxes stay on one line)
     * while hiding the scrollbar in WebKit, legacy Edge and Firefox; a blank box keeps only its
     * bottom border.
     */
    private static List planStyles() {
        List result = new ArrayList();

        result.add(".plan-days-scroller { overflow-x: scroll; white-space: nowrap; margin-top: 6px; margin-bottom: 6px; }");
        result.add(".plan-days-scroller::-webkit-scrollbar { display: none; }");
        result.add(".plan-days-scroller { -ms-overflow-style: none; scrollbar-width: none; }");
        result.add(".plan-day-box { display: inline-block; position:relative; width: 60px; height: 60px; border: 1px solid; border-bottom: 3px solid; text-align: center; cursor: pointer; }");
        result.add(".plan-day-box.selected { border-top: 3px solid; border-left: 3px solid; border-right: 3px solid; border-bottom: 3px; padding-bottom: 2px; }");
        result.add(".plan-day-box.blank { border-top: 1px; border-left: 1px; border-right: 1px; border-bottom: 3px solid; }");
        result.add(".plan-day-box-content { position:absolute; top:50%; left:50%; transform: translate(-50%, -50%); }");

        result.add(".plan-checkbox-image { display:block; }");

        return result;
    }

    /**
     * Returns one of four icon file names chosen by night mode and selection; the chooser script
     * embeds both names so in-page swaps use the same files as the server-rendered icons.
     */
    private String radioIconName(boolean isSelected) {

        if (getSession().isNightMode()) {
            return isSelected ? "ic_radio_button_checked_24_white.png" : "ic_radio_button_unchecked_24_white.png";
        }
        else {
            return isSelected ? "ic_radio_button_checked_24_black.png" : "ic_radio_button_unchecked_24_black.png";
        }
    }

    /**
     * Counts the entries whose note text in the given language is right to left against those
     * whose text is not, and returns true only on a strict majority; a tie, including a day with
     * no entries, returns false.
     */
    private boolean isMajorityCompleted(Day day, String language) {
        int rtlCount = 0;
        int ltrCount = 0;
        for (PlanEntry entry : day.getEntries()) {
            // Entries with a reference get the formatted reference as their notes before the text
            // is read, so the count sees that text as well; it is added once per entry.
            if (entry.hasReference() && entry.getNotes().isEmpty()) {
                String text = getHost().formatReference(
                        getHost().getCurrentBook(),
                        entry.getReference());
                entry.addNoteText(text);
            }
            String text = entry.getNotes().textFor(language);
            if (StringUtils.isRightToLeft(text)) {
                rtlCount += 1;
            }
            else {
                ltrCount += 1;
            }
        }
        // A tie such as two right-to-left entries against two others gives false; writeDayItems
        // uses this result as its right-to-left layout flag.
        return rtlCount > ltrCount;
    }

    /**
     * Uses the direction of the text language; a null language leaves the result false, that is
     * left to right.
     */
    private boolean isRtl() {
        boolean result = false;
        Language translation = getSession().getTextSettings().getLanguage();
        if (translation != null) {
            result = translation.isRightToLeft();
        }
        return result;
    }

    /**
     * Order matters: the default style comes first, then the font size is added to the
     * body.plan-chooser rule before the rules are rendered, so a size of 18 is written into that
     * rule as "font-size: 18px". Next come the session rules, then #plan-page, then planStyles, so
     * the fixed rules come last.
     */
    private void writeStyles() {
        ReaderConfig session = getSession();

        applyStyles(session.getDefaultStyle(), getStyleContext(), output);

        if (session.getFontSize() > 0) {
            CssRule style = session.getTextOptions().findRule("body.plan-chooser");
            if (style != null) {
                String text = session.getFontSize() + "px";
                style.addProperty("font-size", text);
            }
        }

        IndexSet colors = session.getColorSet();
        // Holds the theme, not the text language; it selects colours from the colour set when each
        // rule is rendered.
        String language = session.getTheme();
        CssMode lineMode = outputFormat == OutputFormat.HTML ? CssMode.MULTI_LINE : CssMode.SINGLE_LINE;

        Iterator iterator = session.getTextOptions().iterator();
        while (iterator.hasNext()) {
            CssRule rule = (CssRule) iterator.next();
            // Rules excluded by CssFilter and rules with an empty selector are skipped, so neither
            // produces an empty or unwanted block.
            if (!CssFilter.isExcluded(rule.getSelector())) {
                if (StringUtils.hasText(rule.getSelector())) {
                    String text = rule.render(colors, language, lineMode, isRtl());
                    writeLine(text);
                }
            }
        }
        writeLine("#plan-page {");
        // In HTML the page is capped at 500px wide; in other formats tap highlighting is turned
        // off, and the second declaration overrides the first where transparent is supported.
        if (getFormat() == OutputFormat.HTML) {
            writeLine("    max-width: 500px;");
        }
        else {
            writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            writeLine("    -webkit-tap-highlight-color: transparent;");
        }
        writeLine("}");

        Iterator it = planStyles().iterator();
        while (it.hasNext()) {
            String text = (String) it.next();
            writeLine(text);
        }
    }

    /**
     * Called right after beginDocument by every full-page render method; the title comes from the
     * "Menu_Plans" string and the styles go inline in the head.
     */
    protected void writeHead() {
        startDocument();
        openHead();
        writeMeta();
        String title = getString("Menu_Plans");
        writeLine("<title>" + title + "</title>");
        writeStyleBlock();
        closeHead();
        writeLine("");
    }

    /**
     * Writes the setup page script. It registers its listeners as soon as it runs, not on load, so
     * it must be emitted after the answer markup, as renderSetup does.
     */
    private void writeChooserScript(Question question) {
        writeLine("function onClickItem(e) {");
        writeLine("    var target = e.target;");
        // Walks up from the clicked node to the nearest element with an id. Clicking the icon
        // stops at its img, whose id "I-3" gives the same "3" after substring(2) as the answer div
        // "R-3" or "C-3".
        writeLine("    while (target.id == '') { target = target.parentNode; }");

        writeLine("    index = target.id.substring(2);");
        writeLine("    els = document.getElementsByTagName('img');");
        writeLine("");

        switch (question.getAnswers().getWidget()) {
            case RADIO_BUTTONS:
                writeLine("    for (var i = 0; i < els.length; i++) {");
                // index is a string, and loose equality makes '3' == 3 true, so only the clicked
                // answer's icon is checked. The loop looks up I-0 through I-(n-1), where n is the
                // number of img elements, so it relies on the answer icons being the page's only
                // images.
                writeLine("        isChecked = (i == index);");
                writeLine("        changeRadioButton(i, isChecked);");
                writeLine("    }");

                writeLine("    window.location.href = 'R-' + index;");
                break;

            case CHECKBOXES:
                // Checkbox clicks navigate to 'C-' + index without changing the icon in the page.
                writeLine("    window.location.href = 'C-' + index;");
                break;

            default:
                break;
        }

        writeLine("}");
        writeLine("");
        writeLine("function onClickDateTimeItem(e) {");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    window.location.href = target.id;");
        writeLine("}");

        writeLine("");
        writeLine("function changeRadioButton(index, value) {");
        writeLine("    var el = document.getElementById('I-' + index)");
        writeLine("    if (value) {");
        writeLine("        el.src = '" + radioIconName(true) + "';");
        writeLine("    }");
        writeLine("    else {");
        writeLine("        el.src = '" + radioIconName(false) + "';");
        writeLine("    }");
        writeLine("}");

        writeLine("");
        writeLine("function changeCheckbox(index, value) {");
        writeLine("    var el = document.getElementById('I-' + index)");
        writeLine("    if (value) {");
        writeLine("        el.src = '" + checkboxIconName(true) + "';");
        writeLine("    }");
        writeLine("    else {");
        writeLine("        el.src = '" + checkboxIconName(false) + "';");
        writeLine("    }");
        writeLine("}");

        writeLine("");
        writeLine("els = document.getElementsByTagName('div');");
        writeLine("");
        writeLine("for (var i = 0; i < els.length; i++) {");
        // The class checks are substring matches, so a class such as "plan-setup-answer-date"
        // counts both as a setup answer and as a date item and gets the date and time handler.
        writeLine("    if (els[i].className.indexOf('plan-setup-answer') >= 0) {");
        writeLine("        if ((els[i].className.indexOf('time') >= 0) || (els[i].className.indexOf('date') >= 0)) {");
        writeLine("            els[i].addEventListener('click', onClickDateTimeItem, false);");
        writeLine("        }");
        writeLine("        else {");
        writeLine("            els[i].addEventListener('click', onClickItem, false);");
        writeLine("        }");
        writeLine("    }");
        writeLine("}");

        writeLine("");
    }

    /**
     * Assigning window.onload replaces any earlier handler, and a click on any element with class
     * plan-button navigates to that element's id, such as "PLAN-next".
     */
    private void writeButtonScript() {
        writeLine("function onClickButton(e) {");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    window.location.href = target.id;");
        writeLine("}");
        writeLine("");
        writeLine("window.onload = function() {");
        writeLine("    els = document.getElementsByClassName('plan-button');");
        writeLine("");
        writeLine("    for (var i = 0; i < els.length; i++) {");
        writeLine("        els[i].addEventListener('click', onClickButton, false);");
        writeLine("    }");
        writeLine("");
        writeLine("}");
    }

    /**
     * Writes one box per schedule day, each with id "D-" plus its day number. An active selected
     * completed box gets "plan-day-box selected plan-day-box-selected plan-day-box-completed", and
     * an inactive unselected one gets "plan-day-box plan-day-box-empty plan-day-box-uncompleted".
     * The boxes are appended through getBuilder between the writeLine calls that open and close
     * the scroller.
     */
    private void writeDayBoxes(Plan plan, int selected) {
        // The strip is padded to at least this many boxes; a 5-day plan gets 3 blank boxes after
        // its days.
        final int minBoxes = 8;

        writeLine(divStartWithId("plan-days-scroller", "scroller"));

        List days = plan.getSchedule();
        // One Calendar is reused for all dated days; setTime resets it for each record before its
        // fields are read.
        Calendar calendar = Calendar.getInstance();
        PlanList planList = getHost().getHighlights();
        Locale locale = getLocale();

        StringBuilder html = getBuilder();

        Iterator iterator = days.iterator();
        while (iterator.hasNext()) {
            Day record = (Day) iterator.next();
            boolean notActive = !record.isActive();
            String c = "plan-day-box";
            if (notActive) {
                c += " plan-day-box-empty";
            }
            // Selection compares day numbers, not list positions, so it matches the number passed
            // to renderDay.
            if (record.getDayNumber() == selected) {
                c += " selected plan-day-box-selected";
            }
            else if (record.isActive()) {
                c += " plan-day-box-unselected";
            }
            // Only an active day can show as completed; inactive days are always marked
            // uncompleted.
            if (record.isActive() && record.isCompleted()) {
                c += " plan-day-box-completed";
            }
            else {
                c += " plan-day-box-uncompleted";
            }

            String dayLine1 = "";
            String dayLine2 = "";
            String dayLine3 = "";
            String dayAllLines;
            // day of week
            if (record.isDated()) {
                calendar.setTime(record.getDate());
                dayLine1 = planList.getShortDayName(locale, calendar);
                dayLine1 = div("plan-day-box-weekday", dayLine1);
                // day of month
                dayLine2 = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
                dayLine2 = div("plan-day-box-number", dayLine2);
                // month of year
                dayLine3 = planList.getShortMonthName(locale, calendar).toUpperCase();
                dayLine3 = div("plan-day-box-month", dayLine3);
            }
            // day of plan
            else {
                String number = Integer.toString(record.getDayNumber());
                String text = getString("Plans_Day");
                dayLine1 = div("plan-day-box-weekday", text);
                dayLine2 = div("plan-day-box-number", number);
            }
            // build string containing all the parts of the cell
            dayAllLines = dayLine1 + dayLine2 + dayLine3;
            dayAllLines = "<div class=\"plan-day-box-content\">" + dayAllLines + "</div>";

            html.append("<div class=\"" + c + "\" id=\"D-" + record.getDayNumber() + "\">");
            html.append(dayAllLines);
            html.append("</div>");
        }
        if (plan.getDayCount() < minBoxes) {
            int blanksNeeded = minBoxes - plan.getDayCount();
            writeBlankDays(plan, blanksNeeded);
        }
        writeLine(closeDiv());
    }

    /**
     * Writes the header image only in HTML format and only when the plan has images, using the
     * default image resolved against baseUrl.
     */
    private void writeHeaderImage(Plan plan) {
        if (getFormat() == OutputFormat.HTML) {
            if (!plan.getImages().isEmpty()) {
                String url = plan.getImages().getDefault().getPath();
                url = resolveImageUrl(url);
                writeLine(openDiv("plan-image"));
                writeLine("<img width=\"100%\" src=\"" + url + "\">");
                writeLine(closeDiv());
            }
        }
    }

    private void writeStyleBlock() {
        writeLine("<style type=\"text/css\">");
        writeStyles();
        writeLine("</style>");
    }

    /**
     * Blank boxes carry no id, so renderDay's click registration, which needs an id starting with
     * "D-", skips them; the no-break space gives the inner div content.
     */
    private void writeBlankDays(Plan plan, int blanksNeeded) {
        StringBuilder html = getBuilder();

        for (int i = 0; i < blanksNeeded; i++) {
            html.append("<div class=\"plan-day-box blank\">");
            html.append("<div class=\"plan-day-box-content\">");
            // U+0000A0 no break space
            html.append("&nbsp;");
            html.append("</div>");
            html.append("</div>");
        }
    }

    /**
     * A null or inactive day gets the "Plans_Day_Items_Empty" message. Otherwise headings close
     * any open table, and runs of other entries share one table that opens lazily. Entries
     * [HEADING, REFERENCE, NOTES, HEADING, REFERENCE] give a heading, a two-row table, a heading
     * and a one-row table.
     */
    private void writeDayItems(Day planDay) {
        if ((planDay != null) && planDay.isActive()) {
            Day day = planDay;
            String language = getSession().getTextSettings().getLanguage().getCode();
            // Called before the loop because it fills the notes of reference entries, so the
            // labels read below show the formatted reference text.
            boolean rtl = isMajorityCompleted(day, language);
            boolean writingRows = false;
            int rowIndex = 0;

            Iterator iterator = day.getEntries().iterator();
            while (iterator.hasNext()) {
                PlanEntry entry = (PlanEntry) iterator.next();
                // An entry counts as completed when it is collapsed, which picks the checkbox icon
                // and the completed class.
                boolean completed = entry.isCollapsed();
                String label = entry.getNotes().textFor(language);
                if (entry.getType() == SectionType.HEADING) {
                    if (writingRows) {
                        writeLine("</table>");
                        writingRows = false;
                    }
                    String text = div("plan-item-heading", label);
                    writeLine(text);
                }
                else {
                    if (!writingRows) {
                        String c = "plan-items-table";
                        if (rtl) {
                             c = c + " plan-items-table-rtl";
                        }
                        writeLine("<table class=\"" + c + "\">");
                        writingRows = true;
                    }

                    writeLine(
                        "<tr class=\"plan-item\" id=\"R-" + rowIndex + "\">");
                    String c;
                    String text;
                    // Reference and notes entries are wrapped in a span of their own class; any
                    // other type gets an empty title cell.
                    switch (entry.getType()) {
                        case REFERENCE:
                            c = "plan-item-reference";
                            text = label;
                            text = span(c, text);
                            break;

                        case NOTES:
                            c = "plan-item-notes";
                            text = label;
                            text = span(c, text);
                            break;

                        default:
                            text = "";
                            break;
                    }

                    // The image id "C-n" shares its index with the row id "R-n". Clicking the
                    // checkbox stops at the image and navigates to "C-n", while clicking the title
                    // walks up to the row and navigates to "R-n".
                    String resource = checkboxIconName(completed);
                    resource = resolveImageUrl(resource);
                    String image =
                        "<img class=\"plan-checkbox-image\"" +
                            " id=\"C-" + rowIndex + "\"" +
                            " src=\"" + resource + "\">";
                    // Right to left puts the title cell before the checkbox cell and adds
                    // plan-item-title-rtl; left to right reverses the order.
                    if (rtl) {
                        c = "plan-item-title";
                        if (completed) {
                            c += " plan-item-completed";
                        }
                        c += " plan-item-title-rtl";
                        writeLine("<td class=\"" + c + "\">" + text + "</td>");
                        String cell = "<td class=\"plan-item-checkbox\">" + image + "</td>";
                        writeLine(cell);
                    }
                    else {
                        String cell = "<td class=\"plan-item-checkbox\">" + image + "</td>";
                        writeLine(cell);

                        c = "plan-item-title";
                        if (completed) {
                            c += " plan-item-completed";
                        }
                        writeLine("<td class=\"" + c + "\">" + text + "</td>");
                    }

                    writeLine("</tr>");
                }
                // Incremented for headings too, so ids follow entry positions. In the example
                // above the rows are R-1, R-2 and R-4.
                rowIndex += 1;
            }
            // Closes the last table when the final entry was not a heading.
            if (writingRows) {
                writeLine("</table>");
            }
        }
        else {
            String text = getString("Plans_Day_Items_Empty");
            writeLine(div("plan-items-empty", text));
        }
    }

    /**
     * For each answer it writes an outer div (class plan-setup-answer, id "C-i"), a side div
     * placed by text direction, an icon "I-i" and the name div. divStartWithId takes the class
     * first and the element id second, as the day page's script finds "scroller" by id. The icon
     * path is not passed through resolveImageUrl.
     */
    private void writeCheckboxAnswers(Question question) {
        AbstractCollection answers = question.getAnswers();

        String resource;
        String label;

        boolean rtl = isRtl();

        int index = 0;
        Iterator iterator = answers.iterator();
        while (iterator.hasNext()) {
            Answer answer = (Answer) iterator.next();
            // The answer text is a string key resolved through getString, not shown as is.
            label = getString(answer.getText());

            String id = "plan-setup-answer";
            String anchor = "C-" + index;
            String text = divStartWithId(id, anchor);
            writeLine(text);

            id = rtl ? "plan-setup-answer-radio-right" : "plan-setup-answer-radio-left";
            text = openDiv(id);
            writeLine(text);

            resource = checkboxIconName(answer.isFlagged());
            id = "I-" + index;
            text = "<img id=\"" + id + "\"" + " src=\"" + resource + "\">";
            text = "<span>" + text + "</span>";
            writeLine(text);
            text = closeDiv();
            writeLine(text);

            text = div("plan-setup-answer-name", label);
            writeLine(text);

            text = closeDiv();
            writeLine(text);

            index += 1;
        }
    }

    /**
     * The answer title is expected as yyyy-MM-dd; a title that fails to parse gives a null date
     * and an empty button label.
     */
    private void writeDateAnswer(Question question) {
        String isoDate = question.getAnswers().getTitle();
        Date date = parseDate(isoDate);
        String dateText = formatDate(date);

        writeLine(openDiv("plan-setup-answer-center"));
        writeLine(button("plan-setup-answer-date", "PLAN-date", dateText));
        writeLine(closeDiv());
    }

    /**
     * Works like writeCheckboxAnswers but uses "R-i" ids and radio icons, matching the ids and
     * icon names used by the chooser script.
     */
    private void writeRadioAnswers(Question question) {
        List answers = question.getAnswers();

        String resource;
        String label;

        boolean rtl = isRtl();

        int index = 0;
        Iterator iterator = answers.iterator();
        while (iterator.hasNext()) {
            Answer answer = (Answer) iterator.next();
            label = getString(answer.getText());

            String id = "plan-setup-answer";
            String anchor = "R-" + index;
            String text = divStartWithId(id, anchor);
            writeLine(text);

            id = rtl ? "plan-setup-answer-radio-right" : "plan-setup-answer-radio-left";
            text = openDiv(id);
            writeLine(text);

            resource = radioIconName(answer.isFlagged());
            id = "I-" + index;
            text = "<img id=\"" + id + "\"" + " src=\"" + resource + "\">";
            text = "<span>" + text + "</span>";
            writeLine(text);
            text = closeDiv();
            writeLine(text);

            text = div("plan-setup-answer-name", label);
            writeLine(text);

            text = closeDiv();
            writeLine(text);

            index += 1;
        }
    }

    /**
     * The time title is shown on the button unchanged, with no parsing or locale formatting.
     */
    private void writeTimeAnswer(Question question) {
        String time = question.getAnswers().getTitle();

        writeLine(openDiv("plan-setup-answer-center"));
        writeLine(button("plan-setup-answer-time", "PLAN-time", time));
        writeLine(closeDiv());
    }

    /**
     * The fixed US locale keeps the numeric pattern independent of the user's locale; a
     * ParseException is swallowed and gives null.
     */
    public static Date parseDate(String isoDate) {
        Date result = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            result = dateFormat.parse(isoDate);
        }
        catch (ParseException ignore) {
        }
        return result;
    }

    /**
     * Formats as day, full month name and year in the session locale, falling back to US when
     * getLocale returns null; a null date gives "".
     */
    protected String formatDate(Date date) {
        String result = "";
        Locale locale = getLocale();
        if (locale == null) {
            locale = Locale.US;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", locale);
        if (date != null) {
            result = dateFormat.format(date);
        }
        return result;
    }

    private String checkboxIconName(boolean isSelected) {

        if (getSession().isNightMode()) {
            return isSelected ? "ic_checkbox_24_white.png" : "ic_checkbox_outline_24_white.png";
        }
        else {
            return isSelected ? "ic_checkbox_24_black.png" : "ic_checkbox_outline_24_black.png";
        }
    }

    /**
     * Reads through the host on every call, so a change to the host's session shows up in the next
     * page rendered.
     */
    private ReaderConfig getSession() {
        return host.getSession();
    }

    /**
     * With baseUrl "assets", "x.png" becomes "assets/x.png".
     */
    private String resolveImageUrl(String image) {
        if (StringUtils.hasText(baseUrl)) {
            return baseUrl + "/" + image;
        }
        else {
            return image;
        }
    }

    /**
     * The question name is a string key; each "~" becomes a no-break space so the joined words
     * never wrap apart. An unrecognised widget writes an empty answers div, and the script comes
     * after all the markup that it binds.
     */
    public String renderSetup(Plan plan, Question question) {
        beginDocument();
        writeHead();
        beginBody("plan-setup");

        String text = getString(question.getName());
        text = text.replace("~", "&nbsp;");
        writeLine(div("plan-setup-question", text));
        writeLine(openDiv("plan-setup-answers"));

        switch (question.getAnswers().getWidget()) {
            case RADIO_BUTTONS:
                writeRadioAnswers(question);
                break;

            case CHECKBOXES:
                writeCheckboxAnswers(question);
                break;

            case DATE:
                writeDateAnswer(question);
                break;

            case TIME:
                writeTimeAnswer(question);
                break;

            default:
                break;
        }

        writeLine(closeDiv());
        text = getString("Button_Next");
        writeLine(button("plan-button", "PLAN-next", text));
        writeLine(LINE_BREAK);
        writeLine("<script>");
        writeChooserScript(question);
        writeButtonScript();
        writeLine("</script>");
        closeBody();
        closeDocument();
        return finish();
    }

    /**
     * "en" maps to Locale.US and "fr" to Locale.FRENCH. Any other code takes the first available
     * locale whose language equals the code, so which regional variant wins depends on the
     * platform's list order, and the JVM default is used when none matches. The code is compared
     * as given, so an upper-case code finds no match.
     */
    public Locale getLocale() {
        Locale result = null;

        String name = getSession().getTextSettings().getLanguage().getCode();
        switch (name) {
            case "en":
                result = Locale.US;
                break;

            case "fr":
                result = Locale.FRENCH;
                break;

            default:
                Locale[] locales = Locale.getAvailableLocales();
                for (Locale locale : locales) {
                    String lang = locale.getLanguage().toLowerCase();
                    if (lang.equals(name)) {
                        result = locale;
                        break;
                    }
                }
                if (result == null) {
                    result = Locale.getDefault();
                }
        }
        return result;
    }

    /**
     * Lists the plans that filterByType keeps for the given set. Each plan is a link to "P-<id>"
     * whose inline onclick paints it with the theme's ContentsItemTouchColor. The image block is
     * fixed at half width, and the title and day-count block appears only for plans with a name.
     */
    public String renderChooser(EnumSet which) {
        beginDocument();
        writeHead();
        beginBody("plan-chooser");

        writeLine("<div id=\"plan-page\">");

        String language = getSession().getTheme();
        String c = getSession().getColorSet().lookup("ContentsItemTouchColor", language);
        c = "onclick=\"javascript:this.style.background='" + c + "';\"";

        Iterator iterator = getHost().getHighlights().filterByType(which).iterator();
        while (iterator.hasNext()) {
            Plan record = (Plan) iterator.next();

            String href = "P-" + record.getId();
            String classes = "plan-chooser-link";
            String data = "href=\"" + href + "\"" + " class=\"" + classes + "\" " + c;
            writeLine("<a " + data + ">");

            classes = "plan-chooser-plan";
            writeLine(openDiv(classes));

            if (!record.getImages().isEmpty()) {
                String image = record.getImages().getDefault().getPath();
                image = resolveImageUrl(image);
                String style = "50%";
                style = StringUtils.hasText(style) ? " style=\"width:" + style + ";\"" : "";
                classes = "plan-image-block";
                String attrib = "class=\"" + classes + "\"" + style;
                writeLine("<div " + attrib + ">");
                classes = "plan-image";
                attrib = "class=\"" + classes + "\"";
                writeLine("<img " + attrib + " src=\"" + image + "\">");
                writeLine(closeDiv());
            }

            if (record.hasName()) {
                classes = "plan-text-block";
                writeLine("<div class=\"" + classes + "\">");
                String text = planTitle(record);
                classes = "plan-chooser-title";
                writeLine("<div class=\"" + classes + "\">" + text + "</div>");
                String msg = getFormattedString("Plans_Number_Days", record.getDayCount());
                classes = "plan-chooser-days";
                writeLine("<div class=\"" + classes + "\">" + msg + "</div>");
                writeLine(closeDiv());
            }

            writeLine(closeDiv());
            writeLine("</a>");
        }

        writeLine(closeDiv());
        closeBody();
        closeDocument();
        return finish();
    }

    /**
     * Writes three info-and-button pairs with the ids PLAN-setup-reminders, PLAN-setup-dates and
     * PLAN-stop. Replacing " :" with "&nbsp;:" keeps each colon on the line of the word before it,
     * and the plan-button class lets writeButtonScript bind the buttons.
     */
    public String renderConfig() {

        beginDocument();
        writeHead();
        beginBody("plan-config");

        String text = getString("Plans_Config_Setup_Reminders_Info");
        text = text.replace(" :", "&nbsp;:");
        writeLine(div("plan-config-info", text));
        text = getString("Plans_Config_Setup_Reminders_Button");
        writeLine(button("plan-button plan-config-button", "PLAN-setup-reminders", text));
        text = getString("Plans_Config_Change_Dates_Info");
        text = text.replace(" :", "&nbsp;:");
        writeLine(div("plan-config-info", text));
        text = getString("Plans_Config_Change_Dates_Button");
        writeLine(button("plan-button plan-config-button", "PLAN-setup-dates", text));
        text = getString("Plans_Config_Stop_Plan_info");
        text = text.replace(" :", "&nbsp;:");
        writeLine(div("plan-config-info", text));
        text = getString("Plans_Button_Stop_Plan");
        writeLine(button("plan-button plan-config-button", "PLAN-stop", text));
        writeLine(LINE_BREAK);
        writeLine("<script>");
        writeButtonScript();
        writeLine("</script>");
        closeBody();
        closeDocument();
        return finish();
    }

    /**
     * The day number both selects a box and looks up the Day record, which writeDayItems accepts
     * as null. The onload script looks up the box "D-<day>". Row click handlers are attached only
     * when the plan is started, so the rows of an unstarted plan do not respond.
     */
    public String renderDay(Plan plan, int day) {
        Day record = plan.getDay(day);

        boolean started = plan.isStarted();

        beginDocument();
        writeHead();
        beginBody("plan-day");

        writeLine("<div id=\"plan-page\">");

        writeHeaderImage(plan);
        writeDayBoxes(plan, day);
        writeLine(LINE_BREAK);
        writeLine(divStartWithId("plan-items", "container"));
        writeDayItems(record);
        writeLine(closeDiv());

        writeLine(closeDiv());
        writeLine(LINE_BREAK);
        writeLine("<script>");

        writeLine("function onClickDay(e) {");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    var dayId = target.id.substring(2);");
        // In APP format the selection classes are moved in the page before navigating to the box
        // id; in other formats the click loads a static file named from the plan id and the day
        // number.
        if (getFormat() == OutputFormat.APP) {
            writeLine("    const prevDay = document.querySelector('.plan-day-box-selected');");
            writeLine("    prevDay.classList.remove('plan-day-box-selected');");
            writeLine("    prevDay.classList.remove('selected');");
            writeLine("    prevDay.classList.add('plan-day-box-unselected');");
            writeLine("    const dayDiv  = document.getElementById('D-' + dayId);");
            writeLine("    dayDiv.classList.remove('plan-day-box-unselected');");
            writeLine("    dayDiv.classList.add('selected');");
            writeLine("    dayDiv.classList.add('plan-day-box-selected');");
            writeLine("    window.location.href = target.id;");
        }
        else {
            writeLine("    window.location.href = \"plan-" + plan.getId() + "-\" + dayId + \".html\";");
        }
        writeLine("}");
        writeLine("");

        writeLine("function onClickItem(e) {");
        String language = getSession().getTheme();
        String c = getSession().getColorSet().lookup("PlanItemTouchColor", language);
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        // The colour comes from the theme's PlanItemTouchColor and is written into the script as a
        // literal.
        writeLine("    target.style.backgroundColor = '" + c + "';");
        writeLine("    window.location.href = target.id;");
        writeLine("}");
        writeLine("");
        // Empties the container and moves the parsed nodes across from a temporary div, so the
        // shape that renderDayItems produces can replace the current entries without reloading the
        // page.
        writeLine("function replaceHtmlInsideContainer(htmlString) {");
        writeLine("    const containerDiv = document.getElementById('container');");
        writeLine("    containerDiv.innerHTML = '';");
        writeLine("    const tempDiv = document.createElement('div');");
        writeLine("    tempDiv.innerHTML = htmlString;");
        writeLine("    while (tempDiv.firstChild) {");
        writeLine("        containerDiv.appendChild(tempDiv.firstChild);");
        writeLine("    }");
        writeLine("    tempDiv.remove();");
        writeLine("}");
        writeLine("");
        writeLine("window.onload = function () {");

        writeLine("    var el = document.getElementById(\"scroller\");");
        writeLine("    var elRect = el.getBoundingClientRect();");
        writeLine("    var elDay = document.getElementById(\"D-" + day + "\");");
        writeLine("    var elDayRect = elDay.getBoundingClientRect();");
        // Scrolls only when the strip has a width and the selected box ends past it; the box's
        // right edge then lands mid-strip. With the strip at left 0 and width 400 and the box's
        // right edge at 700, scrollLeft becomes 500.
        writeLine("    if ((elRect.width > 0) && (elDayRect.right > elRect.width)) {");
        writeLine("        el.scrollLeft = elDayRect.right - elRect.left - (elRect.width / 2);");
        writeLine("    }");
        writeLine("");
        writeLine("    els = document.getElementsByTagName('div');");
        writeLine("");
        writeLine("    for (var i = 0; i < els.length; i++) {");
        writeLine("        if ((els[i].className.indexOf('plan-day-box') >= 0) && (els[i].id.indexOf('D-') == 0)) {");
        writeLine("            els[i].addEventListener('click', onClickDay, false);");
        writeLine("        }");
        writeLine("    }");
        writeLine("");

        if (started) {
            writeLine("    els = document.getElementsByTagName('tr');");
            writeLine("");
            writeLine("    for (var i = 0; i < els.length; i++) {");
            writeLine("        if (els[i].className.indexOf('plan-item') >= 0) {");
            writeLine("            els[i].addEventListener('click', onClickItem, false);");
            writeLine("        }");
            writeLine("    }");
        }


        writeLine("}");
        writeLine("</script>");
        closeBody();
        closeDocument();
        return finish();
    }

    /**
     * Shows the title when the plan has a name, the day count, the description when it is not
     * empty, and the start date for started or completed plans. Spaces in the date become no-break
     * spaces so the date never wraps, and an unparseable start date shows as "".
     */
    public String renderDetails(Plan plan) {
        beginDocument();
        writeHead();
        beginBody("plan-details");

        writeLine("<div id=\"plan-page\">");

        writeHeaderImage(plan);

        if (plan.hasName()) {
            String text = planTitle(plan);
            writeLine(div("plan-title", text));
        }

        String text = getFormattedString("Plans_Number_Days", plan.getDayCount());
        writeLine(div("plan-days", text));

        if (!plan.getDescription().isEmpty()) {
            String language = getSession().getTextSettings().getLanguage().getCode();
            writeLine(div("plan-description", plan.getDescription().textFor(language)));
        }

        String startDate = formatDate(parseDate(plan.getStartDate())).replace(" ", "&nbsp;");
        switch (plan.getState()) {
            case STARTED: {
                text = getFormattedString("Plans_Date_Started", startDate);
                writeLine(div("plan-state-and-date", text));
                break;
            }

            case COMPLETED: {
                text = getFormattedString("Plans_Date_Completed", startDate);
                writeLine(div("plan-state-and-date", text));
                break;
            }

            default: {
                break;
            }
        }

        String c;
        String id;
        String label;

        // A plan that is not started gets a start button labelled "start again" when completed; a
        // started plan gets a continue button instead. Each button's id is the link target.
        if (!plan.isStarted()) {
            c = "plan-button-block";
            writeLine(openDiv(c));
            label = getString(plan.getState() == PlanType.COMPLETED ? "Plans_Button_Start_Again" : "Plans_Button_Start_Plan");
            id = "PLAN-" + "start";
        }
        else {
            c = "plan-button-block";
            writeLine(openDiv(c));
            label = getString("Plans_Button_Continue_Reading");
            id = "PLAN-" + "continue";
        }

        c = "plan-button";
        writeLine(button(c, id, label));
        writeLine(closeDiv());
        // Closes #plan-page, the page's outer div.
        writeLine(closeDiv());

        writeLine("<script>");
        writeButtonScript();
        writeLine("</script>");

        closeBody();
        closeDocument();
        return finish();
    }

    /**
     * Clears the shared output directly instead of calling beginDocument, so the result has no
     * head or body. It is only the entries markup that renderDay places in the "container" div.
     */
    public String renderDayItems(Day planDay) {
        output.setLength(0);
        writeDayItems(planDay);
        return finish();
    }

    public String renderSetupCompleted(Plan plan, PlanStep step) {
        String word1 = null;
        String word2 = null;
        String name;

        beginDocument();
        writeHead();
        beginBody("plan-setup");

        // Each step picks a title and a message key; any other step leaves both null, and they are
        // passed to div as such.
        switch (step) {
            case START:
                word1 = getString("Plans_Setup_Start_Completed_Title");
                name = "Plans_Setup_Start_Completed_Message";
                word2 = getString(name);
                break;

            case DATES:
                word1 = getString("Plans_Setup_Dates_Completed_Title");
                name = "Plans_Setup_Dates_Completed_Message";
                word2 = getString(name);
                break;

            case REMINDERS:
                word1 = getString("Plans_Setup_Reminders_Completed_Title");
                name = "Plans_Setup_Reminders_Completed_Message";
                word2 = getString(name);
                break;

            default:
                break;
        }

        writeLine(div("plan-setup-title", word1));
        writeLine(div("plan-setup-message", word2));
        word1 = getString("Button_Continue");
        writeLine(button("plan-button", "PLAN-continue", word1));

        writeLine("<script>");
        writeButtonScript();
        writeLine("</script>");

        closeBody();
        closeDocument();
        return finish();
    }

}
