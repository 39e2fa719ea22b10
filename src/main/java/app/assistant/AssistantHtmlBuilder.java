/*
 * Builds the assistant's two HTML pages: a task list for a chapter request and a response page for
 * one task's answer. Both pages go through the inherited renderer in the same order:
 * startDocument, appendHead with its inline style block, the body content, an inline script,
 * closeBody, endDocument, then getOutput. On the task page each shown task links to an "AT-"
 * address. The response page carries script functions that add text to the response area and then
 * reveal the buttons and footer. The language field picks the text from each localized label and
 * defaults to "en".
 */
package app.assistant;

import common.CssFilter;

import app.index.IndexSet;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.ChapterRequest;

import css.CssRule;
import css.CssMode;

import util.StringUtils;

import app.render.BaseRenderer;
import html.OutputFormat;

import app.settings.ReaderConfig;

public class AssistantHtmlBuilder extends BaseRenderer {

    private final AssistantSettings settings;
    private final BibleNavigator appModel;
    private String language="en";

    public AssistantHtmlBuilder(BibleNavigator appModel, AssistantSettings settings) {
        super(OutputFormat.APP);
        this.appModel=appModel;
        this.settings=settings;
    }
    /**
     * The ampersand is replaced first; doing it later would turn the "&" of the entities added by
     * the other replacements into "&amp;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
    /**
     * Escapes first, so angle brackets in the text show as text, then adds only bold, italic and
     * line-break markup. Bold runs before the single-asterisk pattern, so "**a** *b*" becomes
     * "<b>a</b> <i>b</i>"; in the other order "**" would match as empty italics. Both patterns are
     * non-greedy and do not cross line breaks.
     */
    static String markdownToHtml(String text) {
        String html = escapeHtml(text);
        html = html.replaceAll("\\*\\*(.*?)\\*\\*", "<b>$1</b>");  // Bold
        html = html.replaceAll("\\*(.*?)\\*", "<i>$1</i>");  // Italics
        html = html.replace("\n", "<br/>");  // New lines
        return html;
    }
    private AssistantSettings getSettings() {
        return settings;
    }
    // A single verse, several verses or the whole chapter
    private Scope getScope(ChapterRequest chapterRequest) {
        Scope result;
        if (chapterRequest.hasVerses()) {
            if (chapterRequest.isRange() || chapterRequest.isList()) {
                result=Scope.VERSES;
            }
            else {
                result=Scope.VERSE;
            }
        }
        else {
            result=Scope.CHAPTER;
        }
        return result;
    }
    /**
     * Uses double quotes inside, so the markup can be put into the single-quoted strings of the
     * response script, which finds and removes it by exact text.
     */
    private String cursorHtml() {
        return "<div class=\"assistant-cursor\" id=\"cursor\"></div>";
    }

    private String getLanguage() {
        return language;
    }

    private BibleNavigator getAppModel() {
        return appModel;
    }

    // Only the value 1 means right to left, as in the other pages
    private boolean isRightToLeft() {
        return getAppModel().getSession().getPreferences().getInt("layout-direction", 0) == 1;
    }

    /**
     * Adds the font face, sets the reader font size on the two assistant body rules when it is
     * positive, and writes each text-options rule whose selector has text and is not excluded by
     * CssFilter. Fixed rules for the visible and hidden toggles and the blinking cursor follow.
     */
    private void appendStyles() {
        ReaderConfig config=getAppModel().getSession();

        addFontFace(config.getFontFamily(), getFontPath(), fontFaceOptions);
        if (config.getFontSize()>0) {
            CssRule body=config.getTextOptions().findRule("body.assistant-tasks");
            if (body!=null) {
                body.addProperty("font-size", config.getFontSize() + "px");
            }
            body=config.getTextOptions().findRule("body.assistant-response");
            if (body!=null) {
                body.addProperty("font-size", config.getFontSize() + "px");
            }
        }
        IndexSet idx=config.getColorSet();
        String scriptCode= config.getTheme();
        // Multi-line CSS is used only for HTML output; any other format, such as APP, gets
        // single-line rules.
        CssMode lineMode=(outputFormat==OutputFormat.HTML? CssMode.MULTI_LINE:CssMode.SINGLE_LINE);
        for(CssRule rule:(Iterable<CssRule>) config.getTextOptions()) {
            if (!CssFilter.isExcluded(rule.getSelector()) && StringUtils.hasText(rule.getSelector())) {
                addLine(rule.render(idx, scriptCode, lineMode, isRightToLeft()));
            }
        }
        // The page script switches these classes: showFooter sets "visible" on the buttons and
        // footer, and hideCursor sets "hidden" on the cursor.
        addLine(".visible { display: block; }");
        addLine(".hidden { display: none; }");
        addLine(".assistant-cursor { display:inline-block; width:0.7em; height:0.7em; font-weight:bold; background-color:#444444; margin-left:0.2em; margin-right:0.2em; animation:blink 1.5s infinite; }");
        addLine("@keyframes blink { 0%, 100% { opacity: 1; } 50% { opacity: 0; }" );
    }

    private void appendHead() {
        addDocumentStart();
        addMeta();
        addCharset();
        addLine("<title>Assistant</title>");
        appendStyleBlock();
        addBodyStart();
        addLine("");
    }
    /**
     * A click on an assistant-button climbs from the clicked node to the nearest element with a
     * non-empty id and navigates to that id, so clicks on inner markup still work, for example
     * "ASSISTANT-button-back".
     */
    private void appendButtonScript() {
        addLine("function onClickButton(e) {");
        addLine("    var target = e.target;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    window.location.href = target.id;");
        addLine("}");
        addLine("");
        addLine("window.onload = function () {");
        addLine("    els = document.getElementsByClassName('assistant-button');");
        addLine("");
        addLine("    for (var i = 0; i < els.length; i++) {");
        addLine("        els[i].addEventListener('click', onClickButton, false);");
        addLine("    }");
        addLine("");
        addLine("}");
    }
    /**
     * addTextToResponse removes the cursor markup, inserts the text fromEnd characters before the
     * end of the current HTML, and puts the cursor back after the new text. For content "ab</b>"
     * with fromEnd 4 the text lands before "</b>". With fromEnd 0 it appends. setResponse replaces
     * the whole content.
     */
    private void appendResponseScript() {
        addLine("function addTextToResponse(text, fromEnd) {");
        addLine("    var divElement = document.getElementById('response');");
        addLine("    if (divElement) {");
        addLine("        var cursor = '" + cursorHtml() + "'");
        addLine("        var content = divElement.innerHTML;");
        addLine("        content = content.replace(cursor, '');");
        addLine("        if (fromEnd > 0) {");
        addLine("            var contentStart   = content.substring(0, content.length - fromEnd);");
        addLine("            var contentEnd     = content.substring(content.length - fromEnd);");
        addLine("            divElement.innerHTML = contentStart + text + cursor + contentEnd;");
        addLine("        }");
        addLine("        else {");
        addLine("            divElement.innerHTML = content + text + cursor;");
        addLine("        }");
        addLine("    }");
        addLine("}");
        addLine("");
        addLine("function setResponse(text) {");
        addLine("    var divElement = document.getElementById('response');");
        addLine("    if (divElement) {");
        addLine("        divElement.innerHTML = text + '" + cursorHtml() + "';");
        addLine("    }");
        addLine("}");
        addLine("");
        addLine("function showFooter() {");
        addLine("    var divElement = document.getElementById('buttons');");
        addLine("    if (divElement) {");
        addLine("        divElement.className = 'assistant-buttons visible';");
        addLine("    }");
        addLine("    var divElement = document.getElementById('footer');");
        addLine("    if (divElement) {");
        addLine("        divElement.className = 'assistant-footer visible';");
        addLine("    }");
        addLine("    hideCursor();");
        addLine("}");
        addLine("function hideCursor() {");
        addLine("    var divElement = document.getElementById('cursor');");
        addLine("    if (divElement) {");
        addLine("        divElement.className = 'hidden';");
        addLine("    }");
        addLine("}");
    }
    /**
     * Task divs have ids "AT-n"; the handler strips the first three characters and rebuilds "AT-n"
     * as the address, so a click on any child still navigates by the task index. The script is
     * written after the task divs, so it attaches directly without waiting for onload.
     */
    private void appendTaskScript() {
        addLine("function onClickItem(e) {");
        addLine("    var target = e.target;");
        addLine("    while (target.id == '') { target = target.parentNode; }");
        addLine("    index = target.id.substring(3);");
        addLine("    window.location.href = 'AT-' + index;");
        addLine("}");
        addLine("");
        addLine("els = document.getElementsByTagName('div');");
        addLine("");
        addLine("for (var i = 0; i < els.length; i++) {");
        addLine("    if (els[i].className.indexOf('assistant-task') >= 0) {");
        addLine("        els[i].addEventListener('click', onClickItem, false);");
        addLine("    }");
        addLine("}");
    }
    private void appendStyleBlock() {
        addLine("<style type=\"text/css\">");
        appendStyles();
        addLine("</style>");
    }

    public String buildResponsePage(AssistantTask task, ChapterRequest chapterRequest, String response) {
        String language=getLanguage();
        startDocument();
        appendHead();
        addLine(openDiv("assistant-response"));
        addLine(divWithClass("assistant-reference", getAppModel().formatReference(getAppModel().getCurrentBook(), chapterRequest)));
        // Task colours cycle through four styles
        int index = ((getAppModel().getAssistant().getEnabledTasks().indexOf(task)) % 4)+1;
        String taskText=task.getDescription().textFor(language);
        addLine(divWithClass("assistant-task assistant-task-color-" + index, taskText));
        // The cursor follows the rendered response; the script functions keep it after any added
        // text until hideCursor hides it.
        addLine(div("assistant-response", "response", markdownToHtml(response)+cursorHtml()));
        addLine(emptyDiv("assistant-buttons hidden", "buttons"));
        addLine(div("assistant-button", "ASSISTANT-button-back", "< Back"));
        addLine(footerSpacer());
        String disclaimer= getSettings().getDisclaimers().textFor(language);
        String footerClass="assistant-footer";
        // With no response the footer starts hidden; showFooter in the page script makes it
        // visible.
        if (StringUtils.isEmpty(response)) {
            footerClass+=" hidden";
        }
        addLine(div(footerClass, "footer", disclaimer));
        addLine("<script>");
        appendButtonScript();
        appendResponseScript();
        addLine("</script>");
        closeBody();
        endDocument();
        return getOutput();
    }

    public String buildTasksPage(ChapterRequest chapterRequest) {
        String language=getLanguage();
        Scope scope=getScope(chapterRequest);
        startDocument();
        appendHead();
        addLine(openDiv("assistant-tasks"));
        // Chapter 0 gets only the introduction message, with no task list or click script.
        if (chapterRequest.getChapter()==0) {
            addLine(divWithClass("assistant-message", translate("Assistant_Introduction_Chapter_Message")));
        }
        else {
            addLine(divWithClass("assistant-reference", getAppModel().formatReference(getAppModel().getCurrentBook(), chapterRequest)));
            addLine(divWithClass("assistant-heading", getSettings().getHeadings().textFor(language)));
            // index counts every configured task, shown or not, so the "AT-" id is the task's
            // position in getTasks(). subIndex advances only for shown tasks and cycles 1, 2, 3,
            // 4, 1. With tasks A, B, C where B does not match, the divs are AT-0 with colour 1 and
            // AT-2 with colour 2.
            int index = 0;
            int subIndex=1;
            for(AssistantTask task:getSettings().getTasks()) {
                if (task.matchesScope(chapterRequest, scope)) {
                    String taskText = task.getDescription().textFor(language);
                    addLine(div("assistant-task assistant-task-color-" + subIndex, "AT-" + index, taskText));
                    subIndex=(subIndex%4)+1;
                }
                index++;
            }
            addLine("<script>");
            appendTaskScript();
            addLine("</script>");
        }
        closeBody();
        endDocument();
        return getOutput();
    }

    public void setLanguage(String language) {
        this.language=language;
    }
}
