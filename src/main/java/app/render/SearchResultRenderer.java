/*
 * Builds the app page that lists search hits. renderPage writes the head in a fixed order:
 * writeSearchHeader opens the style element that writeSearchStyles fills. After that come one
 * linked block per pending result and a script, addSearchResult, that appends further blocks.
 * renderResult returns each block as a string rather than writing it, so the same markup can go
 * into the page or be passed to that script later; each block links to "R-" plus its index.
 */
package app.render;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import app.bible.navigation.SearchResult;

import css.CssMode;
import css.CssRule;

import app.index.IndexSet;

import app.settings2.AppSettings;

import html.OutputFormat;

import app.settings.ReaderConfig;
import app.settings.TextConfig;

public class SearchResultRenderer extends BaseRenderer
{
    private final BibleNavigator project;

    private ReaderConfig getProjectSettings()
    {
        return project.getSession();
    }

    private void writeSearchStyles()
    {
        // Session rules are written unless internal or disabled. Then, for each book, come rules
        // for the reference and context classes, followed by rules for each model whose page
        // settings are not inherited, so the more specific rules come later in the sheet.
        ReaderConfig settings = getProjectSettings();
        writeStyles(settings.getBackgroundColor(), getFontFamily(), getFontColor());

        IndexSet digitSet = settings.getIndexSet();
        String defaultText = settings.getDefaultText();
        CssMode bodyMode = (getFormat() == OutputFormat.HTML ? CssMode.MULTI_LINE : CssMode.SINGLE_LINE);
        Iterable rules = settings.getStyles();

        for (Object o : rules)
        {
            CssRule rule = (CssRule)o;
            if (! rule.isInternal() && ! rule.isDisabled())
            {
                writeLine(rule.render(digitSet, defaultText, bodyMode, isRightToLeft()));
            }
        }
        // Keeps the anchor that wraps each hit from looking like a link.
        writeLine("a.search-result-link { text-decoration: none; color: inherit; }");
        writeLine("");

        for (Book book : project.getBooks())
        {
            TextConfig settings2 = book.getTextConfig();
            writeStyleRule("div.search-result-reference", digitSet, defaultText, book, null, settings2);
            writeStyleRule("div.search-result-context", digitSet, defaultText, book, null, settings2);

            for (BookModel model : book.getBookModels())
            {
                settings2 = model.getPageSettings();
                if (! settings2.isInherited())
                {
                    writeStyleRule("div.search-result-reference", digitSet, defaultText, book, model,  settings2);
                    writeStyleRule("div.search-result-context", digitSet, defaultText, book, model, settings2);
                }
            }
        }
    }

    public String renderResult(SearchResult resultItem, Book book, int itemIndex)
    {
        StringBuilder s2 = new StringBuilder();

        // For itemIndex 3 the href is "R-3"; the whole block sits inside the anchor, so a tap
        // anywhere on the hit follows it.
        s2.
                append("<a class=\"search-result-link\" href=\"R-").
                append(Integer.toString(itemIndex)).append("\">");

        s2.append(openBlock("search-result-block"));

        String content = project.formatReference(book, resultItem.getReference());
        // The reference div carries only the book's id as an extra class; the context div below
        // may also carry the reference's book id.
        String className = labelBlock("search-result-reference", book.getId(), null);

        s2.append(element(className, content));

        // Find if there's a label
        String modelLabel = resultItem.getReference().hasBookId() ? resultItem.getReference().getBookId() : null;

        className = labelBlock("search-result-context", book.getId(), modelLabel);
        content = resultItem.getContext();
        s2.append(element(className, content));

        s2.append(closeBlock());
        s2.append("</a>");

        return s2.toString();
    }

    public String renderPage(Book book)
    {
        beginDocument();
        writeDoctype();
        writeMetaTags();
        writeScriptHeader();
        writeSearchHeader();
        writeSearchStyles();
        writeSearchWrapper();
        writeBodyStart();
        beginSection("search-results");

        int count = 0;

        // Hits are numbered from 0 in the order the navigator returns them.
        for (SearchResult resultItem : project.getPendingNotifications())
        {
            writeLine(renderResult(resultItem, book, count));
            count++;
        }
        writeLine("");
        writeLine("<script>");
        writeLine("function addSearchResult(element) {");
        // Each call wraps the given markup in a new div at the end of the body, after the hits
        // written here.
        writeLine("    var div = document.createElement('div');");
        writeLine("    div.innerHTML = element;");
        writeLine("    document.body.appendChild(div);");
        writeLine("}");
        writeLine("</script>");

        closeBody();
        endDocument();

        return getOutput();
    }

    public SearchResultRenderer(BibleNavigator project)
    {
        // The output format is fixed to APP for this page.
        super(OutputFormat.APP);
        this.project = project;
    }

    /**
     * The family of the app's default font, else the renderers' default.
     */
    private String getFontFamily()
    {
        String family = getProjectSettings().getFontFamily();
        return family != null ? family : getDefaultFont();
    }

    private String getFontColor()
    {
        return defaultFontColor;
    }

    private boolean isRightToLeft()
    {
        // As on the layout page, only the value 1 of the layout-direction preference means right to left.
        return getProjectSettings().getPreferences().getInt("layout-direction", 0) == 1;
    }

    /**
     * The class names of a hit's block: the block's own, the book collection's id and the book's
     * label where given, as the rules of writeSearchStyles select them.
     */
    private String labelBlock(String cssClass, String collectionId, String bookLabel)
    {
        // For example, ("search-result-context", "B1", "JHN") gives "search-result-context B1
        // JHN", and a null label leaves the last part off.
        return cssClass + " " + collectionId + (bookLabel != null ? " " + bookLabel : "");
    }

    /**
     * The page title, then opens the style element that writeSearchStyles fills.
     */
    private void writeSearchHeader()
    {
        writeLine("<title>Search</title>");
        writeLine("<style type=\"text/css\">");
    }

    private void writeSearchWrapper()
    {
        writeLayout();
    }
}
