/*
 * Writes the HTML pages where the user picks which book fills each pane of a reading layout: a
 * selectable list for the single-pane and multi-pane modes, and numbered pickers for the two-pane
 * and interlinear modes. Each public render method follows one order: beginDocument, writeHead
 * with its styles, a "layout" section with one block per book from renderItem, an inline script,
 * then closeBody and endDocument, and finally getOutput. renderItem numbers the blocks from zero
 * with ids "bc0", "bc1" and so on. The scripts take the index after the two-character prefix and
 * navigate to "I-" plus that index. Text, fonts and styles come from the navigator's session, and
 * image paths go through an optional ExistenceCheck.
 */
package app.render;

import common.CssFilter;
import core.LabelSource;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;

import css.CssMode;
import css.CssRule;

import app.index.IndexSet;

import java.util.List;

import util.StringUtils;

import html.Constants;
import html.OutputFormat;

import app.settings.PaneConfig;
import app.settings.ReaderConfig;

public class LayoutPageRenderer extends BaseRenderer
{
    /**
     * Supplies the session settings, books and pane configurations; fixed at construction.
     */
    private final BibleNavigator project;
    /**
     * Optional; while null, resolveImagePath returns paths as given.
     */
    private ExistenceCheck imageChecker;

    /**
     * Used by the single-pane list: a click marks only the clicked block selected and navigates at
     * once. The handler walks up to the first element with an id, so a click on the inner image or
     * text still finds its block. For "bc3", substring(2) gives "3", and the loop relies on the
     * blocks sitting in the page in index order.
     */
    private void writeSelectionScript()
    {
        writeLine("function onClickItem(e) {");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    index = target.id.substring(2);");
        writeLine("    els = document.getElementsByClassName('layout-item-block');");
        writeLine("");
        writeLine("    for (var i = 0; i < els.length; i++) {");
        writeLine("        isSelected = (i == index);");
        writeLine("        changeItem(i, isSelected);");
        writeLine("    }");
        writeLine("    window.location.href = 'I-' + index;");
        writeLine("}");
        writeLine("");
        writeLine("function changeItem(index, value) {");
        writeLine("    var el = document.getElementById('bc' + index)");
        writeLine("    if (value) {");
        writeLine("        el.className = 'layout-item-block layout-item-selected';");
        writeLine("    }");
        writeLine("    else {");
        writeLine("        el.className = 'layout-item-block';");
        writeLine("    }");
        writeLine("}");
        writeLine("");
        writeItemListeners();
    }

    private void writeStyleBlock()
    {
        writeLine("<style type=\"text/css\">");
        writeLayoutStyles();
        writeLine("</style>");
    }

    private void writeItemListeners()
    {
        // Matches by indexOf, so a block whose class also holds layout-item-selected still gets a
        // listener, while layout-image-block and layout-text-block do not. The scripts are written
        // after the layout block, so these divs already exist when this runs.
        writeLine("els = document.getElementsByTagName('div');");
        writeLine("");
        writeLine("for (var i = 0; i < els.length; i++) {");
        writeLine("    if (els[i].className.indexOf('layout-item-block') >= 0) {");
        writeLine("        els[i].addEventListener('click', onClickItem, false);");
        writeLine("    }");
        writeLine("}");
        writeLine("");
    }

    private String replaceTildes(String string)
    {
        // The contains test skips the regex work when there is no tilde; replaceAll reads
        // tildeReplacement as a replacement pattern, where $ and \ have special meaning.
        return string.contains("~") ? string.replaceAll("~", tildeReplacement) : string;
    }

    private String dropdownArrowImage()
    {
        return getProject().getSession().isDarkTheme() ? "ic_arrow_drop_down_24_white.png" : "ic_arrow_drop_down_24_black.png";
    }

    private String resolveImagePath(String relativePath, Book context)
    {
        String result;

        // With a checker and a book, the chapter-prefixed path is tried first, then the plain
        // resolved path, and the raw relativePath is the last resort. Without a book the path is
        // resolved but not checked, and without a checker it is returned untouched.
        if (imageChecker != null)
        {
            if (context != null)
            {
                String prefix = BibleNavigator.buildChapterPrefix(context, null);
                String path1 = resolvePath(prefix + relativePath);
                String path2 = resolvePath(relativePath);

                if (imageChecker.exists(path1))
                {
                    result = path1;
                }
                else if (imageChecker.exists(path2))
                {
                    result = path2;
                }
                else
                {
                    result = relativePath;
                }
            }
            else
            {
                result = resolvePath(relativePath);
            }
        }
        else
        {
            result = relativePath;
        }
        return result;
    }

    private BibleNavigator getProject()
    {
        return project;
    }

    private String textOf(LabelSource source)
    {
        ReaderConfig settings = getProject().getSession();
        // Falls back in three steps, each taken only while the text so far is empty: the current
        // language's text, then the text under FALLBACK_KEY, then the source's own fallback.
        String result = source.getText(settings.getCurrentLanguage().getCode());

        if (StringUtils.isEmpty(result))
        {
            result = source.getText(LabelSource.FALLBACK_KEY);
        }
        if (StringUtils.isEmpty(result))
        {
            result = source.getFallback();
        }
        return result;
    }

    private boolean isRightToLeft()
    {
        ReaderConfig settings = getProject().getSession();
        // Only the value 1 means right to left; an absent preference reads as 0, and any other
        // value means left to right.
        return settings.getPreferences().getInt("layout-direction", 0) == 1;
    }

    private void writeLayoutStyles()
    {
        ReaderConfig settings = project.getSession();
        writeStyles(settings.getBackgroundColor(), getFontFamily(), defaultFontColor);
        // Applied only for a positive size; the change goes into the session's style set before
        // the loop below renders its rules.
        if (settings.getBodyFontSize() > 0)
        {
            settings.getStyles().selectRule("body.layout").setProperty("font-size", settings.getBodyFontSize() + "px");
        }
        IndexSet digitSet = settings.getIndexSet();
        String defaultText = settings.getDefaultText();
        CssMode bodyMode = (getFormat() == OutputFormat.HTML ? CssMode.MULTI_LINE : CssMode.SINGLE_LINE);
        Iterable rules = settings.getStyles();

        for (Object o : rules)
        {
            CssRule rule = (CssRule)o;
            // Rules with an empty selector, or one that CssFilter excludes, are left out.
            if (! CssFilter.isExcluded(rule.getSelector()) && StringUtils.isNotEmpty(rule.getSelector()))
            {
                writeLine(rule.render(digitSet, defaultText, bodyMode, isRightToLeft()));
            }
        }
        // HTML caps the layout width at 500px; other formats turn off the WebKit tap highlight
        // instead, and of the two declarations the later one applies wherever both are accepted.
        if (getFormat() == OutputFormat.HTML)
        {
            writeLine("#layout {");
            writeLine("    max-width: 500px;");
            writeLine("}");
        }
        else
        {
            writeLine("#layout {");
            writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            writeLine("    -webkit-tap-highlight-color: transparent;");
            writeLine("}");
        }
    }

    protected void writeHead()
    {
        writeDoctype();
        writeMetaTags();
        writeScriptHeader();
        writeLine("<title>Layout</title>");
        writeStyleBlock();
        writeBodyStart();
        writeLine("");
    }

    private void renderItem(int itemIndex, Book book, Book selectedBook, boolean isBlock)
    {
        // isBlock is true for the list modes, which highlight the selected book, and false for the
        // pane pickers, which show a dropdown arrow instead. The selected check compares
        // references, so only that same Book object is marked; a null book gets the "-------"
        // placeholder.
        String outerClass = "layout-item-block";

        if (book == selectedBook && isBlock)
        {
            outerClass += " layout-item-selected";
        }

        // The "bc" prefix is what the scripts strip with substring(2) to recover itemIndex.
        writeLine("<div class=\"" + outerClass + "\" id=\"bc" + itemIndex + "\">");

        if (book != null)
        {
            if (book.hasImage())
            {
                String path = book.getCover().getPath();
                String imagePath = resolveImagePath(path, book);

                // The image column takes 15% of the block's width.
                String imageStyle = "15%";
                StringBuilder extraTags = new StringBuilder();

                if (StringUtils.isNotEmpty(imageStyle))
                {
                    extraTags.append(" style=\"width:").append(imageStyle).append(";\"");
                }
                writeLine("<div class=\"layout-image-block\"" + extraTags + ">");
                writeLine("<img class=\"layout-image\" src=\"" + imagePath + "\"/>");
                writeLine(closeBlock());
            }
        }

        if (! isBlock)
        {
            // The arrow's side follows the layout-direction preference, and its image id, "D-"
            // plus the index, also yields the index through substring(2).
            String contentClass = isRightToLeft() ? "layout-dropdown-left" : "layout-dropdown-right";
            String contents = "<img id=\"D-" + itemIndex + "\" src=\"" + dropdownArrowImage() + "\" />";
            writeLine(openBlock(contentClass));
            writeLine("<span>" + contents + "</span>");
            writeLine(closeBlock());
        }

        writeLine("<div class=\"layout-text-block\">");

        if (book != null)
        {
            String value = textOf(book.getName());
            // Direction here comes from the text itself, not from the preference: a right-to-left
            // name gets dir="rtl" and right alignment.
            boolean isRightToLeft = StringUtils.isRightToLeft(value);

            String alignment = isRightToLeft ? " style=\"text-align: right\"": " style=\"text-align: left\"";
            String bidiAttributes = isRightToLeft ? " dir=\"rtl\"" : " dir=\"ltr\"";
            String output = "<div class=\"layout-item-name\"" + alignment + bidiAttributes + ">";
            output += replaceTildes(value);
            output += "</div>";
            writeLine(output);

            if (book.hasDescription())
            {
                // The description gets its own dir from its text but keeps the alignment worked
                // out for the name.
                value = textOf(book.getDescription());
                isRightToLeft = StringUtils.isRightToLeft(value);
                bidiAttributes = ! isRightToLeft ? " dir=\"ltr\"" : " dir=\"rtl\"";
                output = "<div class=\"layout-item-description\"" + alignment + bidiAttributes + ">";
                output += replaceTildes(value);
                output += "</div>";
                writeLine(output);
            }
        }
        else
        {
            String value = "-------";
            String output = "<div class=\"layout-item-name\">";
            output += replaceTildes(value);
            output += "</div>";
            writeLine(output);
        }
        // Closes the text block; the next line closes the outer item div.
        writeLine(closeBlock());
        writeLine("</div>");
    }

    private void writeTimedSelectionScript()
    {
        // Used by the multi-pane list: the highlight changes first, and onItemSelected navigates
        // 100 ms later, so the new selection can show before the page changes.
        writeLine("function onClickItem(e) {");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    index = target.id.substring(2);");
        writeLine("    els = document.getElementsByClassName('layout-item-block');");
        writeLine("");
        writeLine("    for (var i = 0; i < els.length; i++) {");
        writeLine("        isSelected = (i == index);");
        writeLine("        changeItem(i, isSelected);");
        writeLine("    }");
        writeLine("    window.setTimeout(function(){onItemSelected(index)}, 100);");
        writeLine("}");
        writeLine("");
        writeLine("function onItemSelected(index) {");
        writeLine("    window.location.href = 'I-' + index;");
        writeLine("}");
        writeLine("");
        writeLine("function changeItem(index, value) {");
        writeLine("    var el = document.getElementById('bc' + index)");
        writeLine("    if (value) {");
        writeLine("        el.className = 'layout-item-block layout-item-selected';");
        writeLine("    }");
        writeLine("    else {");
        writeLine("        el.className = 'layout-item-block';");
        writeLine("    }");
        writeLine("}");
        writeLine("");
        writeItemListeners();
    }

    private void writeSimpleSelectionScript()
    {
        // Used by the pane pickers, which keep no highlight: a click on a block or on its arrow
        // image navigates at once.
        writeLine("function onClickItem(e) {");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    index = target.id.substring(2);");
        writeLine("    window.location.href = 'I-' + index;");
        writeLine("}");
        writeLine("");
        writeItemListeners();
    }

    public String renderMultiPane(List items, Book selectedBook)
    {
        beginDocument();
        writeHead();
        beginSection("layout");
        writeLine("<div id=\"layout\">");

        // Every element of items must be a Book, or the cast fails; a null element renders as the
        // placeholder. Block ids follow list order, so the script's index is the item's position.
        int itemIndex = 0;

        for (Object item : items)
        {
            Book book = (Book)item;
            renderItem(itemIndex, book, selectedBook, true);
            itemIndex++;
        }
        writeLine(closeBlock());
        writeLine("<script>");
        writeTimedSelectionScript();
        writeLine("</script>");
        closeBody();
        endDocument();

        return getOutput();
    }

    public String renderSinglePane()
    {
        BibleNavigator project = getProject();

        beginDocument();
        writeHead();
        beginSection("layout");
        writeLine("<div id=\"layout\">");

        int activeConfigCount = project.getSession().getPaneConfigs().countActive();

        // The title appears only when more than one pane configuration is active.
        if (activeConfigCount > 1)
        {
            writeLine(element("layout-title", localize("Layout_Single_Pane")));
        }

        PaneConfig singleConfig = project.getSession().getPaneConfigs().findConfig(LayoutMode.SINGLE_PANE);
        // The selected book's code is the value of the single-pane configuration's first
        // attribute, or empty when it has none.
        String selectedBookCode = singleConfig.hasAttributes()
                ? singleConfig.getAttributes().get(0).getValue() : "";
        Book selectedBook = project.getBookByCode(selectedBookCode);

        int itemIndex = 0;

        for (Object item : project.getPanesFor(LayoutMode.SINGLE_PANE))
        {
            Book book = (Book)item;
            renderItem(itemIndex, book, selectedBook, true);
            itemIndex++;
        }
        writeLine(closeBlock());
        writeLine("<script>");
        writeSelectionScript();
        writeLine("</script>");
        closeBody();
        endDocument();

        return getOutput();
    }

    public String renderTwoPane(Book item1, Book item2)
    {
        beginDocument();
        writeHead();
        beginSection("layout");
        writeLine("<div id=\"layout\">");
        writeLine(element("layout-title", localize("Layout_Two_Pane")));
        writeLine(element("layout-subtitle layout-subtitle-first", "1"));
        // The pickers pass no selected book, so nothing is highlighted; indices 0 and 1 match the
        // subtitles "1" and "2".
        renderItem(0, item1, null, false);
        writeLine(element("layout-subtitle", "2"));
        renderItem(1, item2, null, false);
        writeLine(closeBlock());
        writeLine("<script>");
        writeSimpleSelectionScript();
        writeLine("</script>");
        closeBody();
        endDocument();

        return getOutput();
    }

    public String renderInterlinear(Book item1, Book item2, Book item3)
    {
        beginDocument();
        writeHead();
        beginSection("layout");
        writeLine("<div id=\"layout\">");
        writeLine(element("layout-title", localize("Layout_Interlinear")));
        writeLine(element("layout-subtitle layout-subtitle-first", "1"));
        renderItem(0, item1, null, false);
        writeLine(element("layout-subtitle", "2"));
        renderItem(1, item2, null, false);
        // The third picker is written only when the project has more than two books; otherwise
        // item3 is ignored.
        if (getProject().getBooks().size() > 2)
        {
            writeLine(element("layout-subtitle", "3"));
            renderItem(2, item3, null, false);
        }
        writeLine(closeBlock());
        writeLine("<script>");
        writeSimpleSelectionScript();
        writeLine("</script>");
        closeBody();
        endDocument();

        return getOutput();
    }

    public LayoutPageRenderer(BibleNavigator project, OutputFormat format)
    {
        super(format);
        this.project = project;
    }

    public interface ExistenceCheck
    {
        /**
         * Receives the resolved path; true lets resolveImagePath use it.
         */
        boolean exists(String relativePath);
    }

    /**
     * Set this before rendering for the checks to apply; null turns them off.
     */
    public void setImageChecker(ExistenceCheck checker)
    {
        imageChecker = checker;
    }

    /**
     * The family of the app's default font, else the renderers' default.
     */
    private String getFontFamily()
    {
        String family = getProject().getSession().getFontFamily();
        return family != null ? family : getDefaultFont();
    }
}
