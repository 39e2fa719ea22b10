package app.render;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import bible.CrossRef;
import app.bible.navigation.Footnote;
import bible.Page;
import app.bible.navigation.Section;
import bible.TextItem;
import bible.TextItemList;
import markers.Index;
import markers.ItemKind;
import markers.Rules;
import output.Constants;
import output.OutputFormat;
import reference.RenderListener;
import reference.SelectedElement;
import reference.SelectionList;
import resources.Resource;
import app.settings.NoteStyle;
import app.settings.ReaderConfig;
import util.StringUtils;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderSettings extends HtmlRenderer
{
    private ReaderConfig bookStore;
    private BibleNavigator book;
    private boolean indentPoetry = false;
    private String sn = "stylesheet.css";
    private String pageClass;
    private boolean isSharesPage;
    private String fontDir;
    private NoteStyle noteStyle;
    private Book currentBook = null;
    private boolean isMobile;
    private String seriesName = "";
    private boolean showImages = true;
    private String mobileStylesheet = "";
    private String language = null;
    private boolean showReferences = false;
    private String copyrightMessage = "";
    private String pagesBackLabel = "";
    private BookModel currentModel = null;
    private final String textDirection;
    private List anchorList = null;
    private DownloadItem listener;
    private List anchorIds = null;
    private boolean pageMarked = false;

    /**
     * Builds a request for this page whose verse string lists the selected verses as
     * comma-separated ranges. It assumes the selection iterates in ascending verse order.
     */
    public ChapterRequest buildPageRef(Book module, BookModel model, Page page, SelectionList selectionList)
    {
        // Example: selections 1, 2, 3, 5 and 7-9 give "1-3, 5, 7-9".
        ChapterRequest request = new ChapterRequest(module.getId(), model.getLabel(), page.getNumber());

        int verseNum;
        String verseRef = "";
        Iterator it = selectionList.iterator();
        int refStart = 0;
        int refEnd = 0;
        while (it.hasNext())
        {
            SelectedElement se = (SelectedElement)it.next();

            // A refStart of 0 marks the first selection, which opens the first range.
            if (refStart != 0)
            {
                verseNum = StringUtils.getRangeStart(se.getRef());
                // A gap after the current range's end closes that range and opens a new one. A
                // contiguous verse only extends refEnd below.
                if (verseNum != refEnd + 1)
                {
                    if (StringUtils.isNotEmpty(verseRef))
                        verseRef += ", ";
                    verseRef += refStart;
                    if (refEnd > refStart)
                        verseRef += "-" + refEnd;
                    refStart = StringUtils.getRangeStart(se.getRef());
                }
            }
            else
                refStart = StringUtils.getRangeStart(se.getRef());
            refEnd = StringUtils.getRangeEnd(se.getRef());
        }
        // Flushes the range still open when the loop ends.
        if (StringUtils.isNotEmpty(verseRef))
            verseRef += ", ";
        verseRef += refStart;
        if (refEnd > refStart)
            verseRef += "-" + refEnd;

        request.setVerses(verseRef);

        return request;
    }

    public List getReferences()
    {
        return anchorList;
    }

    /**
     * Escapes "<" before any marker is expanded, so the HTML the replace steps insert is not
     * escaped. ">" is left as it is.
     */
    public String expandMacros(Book module, BookModel model, String text, BookContent content, ViewState state)
    {
        if (text.contains("<"))
            text = text.replaceAll("<", "&lt;");
        // All marker expansion is skipped when the text has no backslash.
        if (text.contains("\\"))
        {
            if (text.contains("\\f ") || text.contains("\\ef "))
                text = replaceFootnotes(text, model, content);
            if (text.contains("\\x ") || text.contains("\\ex "))
                text = replaceCrossRefs(text, model, content);
            if (text.contains("\\xt") || text.contains("\\+xt"))
                text = replaceTargetRefs(text, content, module, model);
            if (text.contains("\\w") || text.contains("\\+w"))
                text = replaceWordTags(module, text, content);
            if (text.contains("\\jmp") || text.contains("\\+jmp"))
                text = replaceJumpLinks(module, text, content);
            if (text.contains("\\rb") || text.contains("\\+rb"))
                text = replaceRubyMarkers(text);
            if (text.contains("\\rq") || text.contains("\\+rq"))
                text = replaceQuoteRefs(module, model, text, content);
        }
        return finishText(text, content, state);
    }

    public String renderFootnoteText(Book module, Footnote note, BookContent content, ViewState state)
    {
        return formatNoteText(module, note, content, buildFootnoteText(note, content, module, state), state);
    }

    public void appendMenuStyles(StringBuilder buffer)
    {
        appendLine(buffer, "#book-menu {");
        appendLine(buffer, "    position: absolute;");
        appendLine(buffer, "    visibility: hidden;");
        appendLine(buffer, "    overflow: auto;");
        appendLine(buffer, "    border: 1px solid #D0D0D0;");
        appendLine(buffer, "    background-color: #F9F9F9;");
        appendLine(buffer, "    padding: 5px;");
        appendLine(buffer, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    z-index: 999;");
        appendLine(buffer, "}");
        appendLine(buffer, "#chapter-menu {");
        appendLine(buffer, "    position: absolute;");
        appendLine(buffer, "    visibility: hidden;");
        appendLine(buffer, "    overflow: auto;");
        appendLine(buffer, "    border: 1px solid #D0D0D0;");
        appendLine(buffer, "    background-color: #F9F9F9;");
        appendLine(buffer, "    padding: 5px;");
        appendLine(buffer, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(buffer, "    z-index: 999;");
        appendLine(buffer, "}");
        appendLine(buffer, ".book-menu-item {");
        appendLine(buffer, "    color: black;");
        appendLine(buffer, "    padding-left: 6px;");
        appendLine(buffer, "    padding-right: 6px;");
        appendLine(buffer, "    padding-top: 4px;");
        appendLine(buffer, "    padding-bottom: 4px;");
        appendLine(buffer, "}");
        appendLine(buffer, ".book-menu-item a {");
        appendLine(buffer, "    text-decoration:none;");
        appendLine(buffer, "    color: inherit;");
        appendLine(buffer, "    width: 100%;");
        appendLine(buffer, "    display: block;");
        appendLine(buffer, "}");
        appendLine(buffer, ".book-menu-item:hover {");
        appendLine(buffer, "    background-color: #EEEEEE;");
        appendLine(buffer, "    cursor: pointer;");
        appendLine(buffer, "}");
        appendLine(buffer, ".chapter-table {");
        appendLine(buffer, "    table-layout: fixed;");
        appendLine(buffer, "    width: 100%;");
        appendLine(buffer, "    border: none;");
        appendLine(buffer, "}");
        appendLine(buffer, ".chapter-menu-cell {");
        appendLine(buffer, "    padding-left: 2px;");
        appendLine(buffer, "    padding-right: 2px;");
        appendLine(buffer, "}");
        appendLine(buffer, ".chapter-menu-item {");
        appendLine(buffer, "    text-align: center;");
        appendLine(buffer, "    color: black;");
        appendLine(buffer, "    background-color: #EEEEEE;");
        appendLine(buffer, "    width: 100%;");
        appendLine(buffer, "    display: block;");
        appendLine(buffer, "    border: 1px solid #E0E0E0;");
        appendLine(buffer, "    padding: 6px 0px 6px 0px;");
        appendLine(buffer, "}");
        appendLine(buffer, ".chapter-menu-item a {");
        appendLine(buffer, "    text-decoration:none;");
        appendLine(buffer, "    color: inherit;");
        appendLine(buffer, "    width: 100%;");
        appendLine(buffer, "    display: block;");
        appendLine(buffer, "}");
        appendLine(buffer, ".chapter-menu-item:hover {");
        appendLine(buffer, "    background-color: #DDDDDD;");
        appendLine(buffer, "    cursor: pointer;");
        appendLine(buffer, "}");
        appendLine(buffer, ".intro-menu-item {");
        appendLine(buffer, "    color: black;");
        appendLine(buffer, "    background-color: #EEEEEE;");
        appendLine(buffer, "    text-align: center;");
        appendLine(buffer, "    border: 1px solid #E0E0E0;");
        appendLine(buffer, "    padding: 4px 6px 4px 6px;");
        appendLine(buffer, "    margin: 2px 2px 2px 4px;");
        appendLine(buffer, "}");
        appendLine(buffer, ".intro-menu-item a {");
        appendLine(buffer, "    text-decoration:none;");
        appendLine(buffer, "    color: inherit;");
        appendLine(buffer, "    width: 100%;");
        appendLine(buffer, "    display: block;");
        appendLine(buffer, "}");
        appendLine(buffer, ".intro-menu-item:hover {");
        appendLine(buffer, "    background-color: #DDDDDD;");
        appendLine(buffer, "    cursor: pointer;");
        appendLine(buffer, "}");
    }

    protected void appendClickScript(StringBuilder buffer)
    {
        appendLine(buffer, "function onClickText(e) {");
        appendLine(buffer, "    var target = e.target;");
        appendLine(buffer, "");
        appendLine(buffer, "    while (!isSelectableText(target) && !isClickable(target)) {");
        appendLine(buffer, "        target = target.parentNode;");
        appendLine(buffer, "    }");
        appendLine(buffer, "");
        appendLine(buffer, "    if (isSelectableText(target)) {");
        appendLine(buffer, "        var id = removeIdSuffixes(target.id);");
        appendLine(buffer, "");
        appendLine(buffer, "        if (target.className.indexOf('selected') < 0) {");
        appendLine(buffer, "            window.location.href = 'SELECT-' + id;");
        appendLine(buffer, "        }");
        appendLine(buffer, "        else {");
        appendLine(buffer, "            window.location.href = 'DESELECT-' + id;");
        appendLine(buffer, "        }");
        appendLine(buffer, "    }");
        appendLine(buffer, "}");
        appendLine(buffer, "");
    }

    public String renderAboutText(String aboutText, BookContent content)
    {
        ViewState state = new ViewState();
        aboutText = applyIdPrefix(aboutText, "about-", content);
        aboutText = formatAboutText(aboutText);
        // Splitting on optional carriage returns accepts both LF and CRLF line endings.
        String[] lines = aboutText.split("[\r]*\n");

        // PARTIAL_HTML output is only the body lines, with no document start, head or closing
        // tags.
        if (getFormat() != OutputFormat.PARTIAL_HTML)
        {
            startDocument();
            appendDefaultHeader();
            write("<body class=\"about\">");
        }

        for (String s : lines)
        {
            // A blank line becomes a half-height spacer rather than a full empty line.
            if (StringUtils.isBlank(s))
                write("<div style='line-height:50%'>" + blankLine + "</div>");
            else if (isRuleLine(s))
                write("<hr/>");
            else
                write(divWithClass("", s));
        }

        if (getFormat() != OutputFormat.PARTIAL_HTML)
        {
            closeBody();
            endDocument();
        }

        return getOutput();
    }

    /**
     * Remembers the book and model so that later calls can resolve links and notes against this
     * page: findLinkTarget, renderCrossRef and renderFootnote.
     */
    public String renderSection(Book m, BookModel b, Page page)
    {
        currentBook = m;
        currentModel = b;
        pageMarked = page != null && page.getItems().isMarked();
        String text;

        // A page with stored HTML is rewritten by renderPage and returned without startDocument or
        // endDocument.
        if (page != null && page.hasHtml())
        {
            final String fromid = page.getHtml();
            text = renderPage(m, b, page, fromid);
        }
        else
        {
            // The glossary pages are rendered before startDocument, because renderChapterPages and
            // renderCoverPage write through the same output as this page.
            if (b.isGlossaryBook() && m.getGlossaryState().needsUpdate())
                this.renderChapterPages(m, b);
            startDocument();
            if (page != null)
            {
                text = page.getCachedHtml();
                // Cached HTML is reused. Freshly rendered text is stored only when
                // shouldCachePages allows it.
                if (text == null)
                {
                    text = renderChapter(m, b, page);
                    if (shouldCachePages())
                        page.setCachedHtml(text);
                }
                appendHead(m, b, page);
                write(text);
            }
            endDocument();
            text = getOutput();
        }

        return text;
    }

    /**
     * Uses the model from the last renderSection or renderCoverPage call, not one passed in.
     */
    public String renderCrossRef(Book module, CrossRef ref, BookContent content)
    {
        ViewState state = new ViewState(module, currentModel, null);
        String text = buildCrossRefText(ref, content, module, state);
        String rval = renderNotePage(module, ref, text, "crossref", content, state);

        return rval;
    }

    public String renderFootnote(Book module, Footnote note, BookContent content)
    {
        ViewState state = new ViewState(module, currentModel, null);
        String text = buildFootnoteText(note, content, module, state);
        String rval = renderNotePage(module, note, text, "footnote", content, state);

        return rval;
    }

    protected void appendHeader(Book currentBook)
    {
        appendHead(currentBook, null, null);
    }

    public String renderGlossary(Book m, Section section, BookContent content)
    {
        startDocument();

        appendHeader(m);

        write("<body class=\"glossary\">");

        closeNotes(content);

        renderTextItems(section.getItems(), m, null, null, outputBuffer, content);

        closeBody();

        endDocument();

        return getOutput();
    }

    public String renderCoverPage(Book m, BookModel chapter)
    {
        currentBook = m;
        currentModel = chapter;
        startDocument();

        Page coverpage = chapter.getIntroPage();
        appendHead(m, chapter, coverpage);

        write(titleFor(m, chapter));

        endDocument();

        return getOutput();
    }

    public String renderResource(Resource resource, BookContent content)
    {
        startDocument();

        // Shrinks the base size to 90% only while the header is written, then restores it.
        // Example: 20 becomes 18, and 15 becomes 13 because the cast truncates.
        int width = this.bookStore.getBaseSize();
        this.bookStore.setBaseSize((int)(width * .9));
        this.appendDefaultHeader();
        this.bookStore.setBaseSize(width);

        openBody();

        if (resource.hasName())
            write(divWithClass("resource-name", resource.getName()));
        this.renderTextItems(resource.getItems(), null, null, null, outputBuffer, content);

        closeBody();

        endDocument();

        return getOutput();
    }

    public String renderLinkPage(Book m, ChapterRequest req, BookContent content)
    {
        startDocument();

        // Same temporary 90% base size as in renderResource, restored before the popup body is
        // written.
        int width = this.bookStore.getBaseSize();
        this.bookStore.setBaseSize((int)(width * .9));

        appendHeader(m);

        this.bookStore.setBaseSize(width);

        write(buildPopupBody(m, req, content));

        endDocument();

        return getOutput();
    }

    /**
     * Writes the fade script, and the video script only when the navigator has videos.
     */
    protected void appendStyles(StringBuilder buffer)
    {
        appendFadeScript(buffer);

        if (!book.getVideos().isEmpty())
        {
            appendLine(buffer, "");
            writeVideoScript(buffer);
        }
    }

    public String findLinkTarget(String linkTarget)
    {
        return findLinkTargetIn(linkTarget, currentBook, currentModel);
    }

    /**
     * Returns the first stored anchor whose normalized id matches the target, either with the
     * chapter prefix or bare, ignoring case. Returns null when setLinks was not called or the
     * target is empty.
     */
    public String findLinkTargetIn(String linkTarget, Book module, BookModel chapter)
    {
        String targetId = null;
        if (anchorIds != null && StringUtils.isNotEmpty(linkTarget))
        {
            linkTarget = StringUtils.normalize(linkTarget);
            String prefixedTarget = BibleNavigator.buildChapterPrefix(module, chapter) + linkTarget;
            for (String id : (List<String>)anchorIds)
            {
                String normalizedId = StringUtils.normalize(id);
                if (normalizedId.equalsIgnoreCase(prefixedTarget) || normalizedId.equalsIgnoreCase(linkTarget))
                {
                    targetId = getLinkTarget(id);
                    break;
                }
            }
        }

        return targetId;
    }

    /**
     * Writes the chapter menu data as script variables: the page ranges, whether an intro page
     * exists, and the reference prefix.
     */
    public void appendChapterScript(StringBuilder buffer, Book m, BookModel chapter, int bnum, String baseRef)
    {
        StringBuilder chapters = new StringBuilder();

        // Group the visible page numbers into ranges for the chapter menu
        List pages = chapter.getVisiblePages();
        // Example: visible pages 1, 2, 3, 5, 6 give the ranges 1-3 and 5-6.
        if (pages != null)
        {
            Page lastPage = chapter.getLastPage();

            int startVerse = -1;
            int endVerse = -1;
            int saveEnd = -1;

            boolean newPageGroup = false;

            for (Page page : (List<Page>)pages)
            {
                if (startVerse < 0)
                {
                    startVerse = page.getNumber();
                    endVerse = saveEnd;
                }
                else if (page.getNumber() != endVerse + 1)
                    newPageGroup = true;
                else
                    endVerse = saveEnd;

                // The last group is written only when the loop reaches the page that getLastPage
                // returns.
                if (page == lastPage)
                {
                    // If the last page also starts a new group, the previous group is written
                    // first and the last page then forms its own range.
                    if (newPageGroup)
                    {
                        appendRange(chapters, startVerse, endVerse);
                        startVerse = page.getNumber();
                    }
                    endVerse = page.getNumber();
                    newPageGroup = true;
                }

                if (newPageGroup)
                {
                    appendRange(chapters, startVerse, endVerse);
                    startVerse = page.getNumber();
                    newPageGroup = false;
                    saveEnd = -1;
                }
                else
                    saveEnd = endVerse;

                endVerse = page.getNumber();
            }
        }

        // The prefix is the optional baseRef and a dash, the book number padded by zeroPad to
        // width 2, the chapter label, and a trailing dash.
        String refBase = (StringUtils.isNotEmpty(baseRef) ? baseRef + "-" : "") + StringUtils.zeroPad(bnum, 2) + "-" + chapter.getLabel() + "-";

        appendLine(buffer, "");
        appendLine(buffer, "// Chapters");
        appendLine(buffer, "var chapters = [" + chapters + "];");
        appendLine(buffer, "var hasIntro = " + (chapter.hasIntroPage() ? "true;" : "false;"));
        appendLine(buffer, "var baseRef  = \"" + refBase + "\";");
        appendLine(buffer, "");
    }

    public boolean isPrintMode()
    {
        return isSharesPage;
    }

    public boolean isRightToLeft()
    {
        // Only the value 1 means right-to-left. A missing preference reads as 0.
        return book.getSession().getPreferences().getInt("layout-direction", 0) == 1;
    }

    public String getTocName()
    {
        return pagesBackLabel;
    }

    public String getCoverImageName()
    {
        return mobileStylesheet;
    }

    public String applyInlineFormats(String text)
    {
        // Group 2 of the matcher is the marker tag and group 3 its content.
        Matcher m = getInlineFormatMatcher();

        // The second pass converts markers that are still in the text after the first pass, such
        // as one nested in another marker's content.
        for (int i = 0; i < 2; i++)
        {
            m.reset(text);

            StringBuffer sb = new StringBuffer(text.length());
            while (m.find())
            {
                String tag = m.group(2);
                String rep = null;
                if (tag.equals("vp"))
                    rep = spanWithClass("v", m.group(3));
                else if (tag.equals("fv"))
                    rep = spanWithClass("fv", m.group(3));
                else if (tag.equals("va"))
                    rep = spanWithClass("va", "(" + m.group(3) + ")");
                else if (tag.equals("sup"))
                    rep = "<sup>" + m.group(3) + "</sup>";
                else
                    rep = spanWithClass(tag, m.group(3));

                // quoteReplacement keeps "$" and "\" in the content literal in appendReplacement.
                m.appendReplacement(sb, Matcher.quoteReplacement(rep));
            }
            m.appendTail(sb);

            text = sb.toString();
        }

        return text;
    }

    public String getCopyrightText()
    {
        return copyrightMessage;
    }

    public String getLanguage()
    {
        return language;
    }

    public String getSeriesName()
    {
        return seriesName;
    }

    public boolean isHasPreviewImage()
    {
        return isMobile;
    }

    public void setOutputPath(String path)
    {
        fontDir = path;
    }

    public void setListener(DownloadItem item)
    {
        listener = item;
    }

    /**
     * Joins the text items of the requested verse range with single spaces. An unknown chapter or
     * page yields an empty string before swapQuotes.
     */
    public String renderLinkText(Book m, ChapterRequest req)
    {
        TextItemList itemList = new TextItemList();
        Index ds = book.getSession().getIndex();

        String module = req.getBookId();
        BookModel chapter = m.getBookModel(module);
        Page page = chapter != null ? chapter.findPage(req.getChapter()) : null;
        if (page != null)
            page.collectItems(itemList, ds, req.getFromVerse(), req.getToVerse());

        StringBuilder buffer = new StringBuilder();
        for (TextItem item : itemList)
        {
            if (buffer.length() > 0) buffer.append(" ");

            String itemType = item.getType();
            EnumSet itemKinds = Rules.getKinds(ds.lookup(itemType));
            if (isTextKind(itemKinds))
            {
                String text = item.getText();

                text = prepareText(text);

                buffer.append(text);
            }
        }

        String tocText = buffer.toString();
        tocText = swapQuotes(tocText, m, chapter);

        return tocText;
    }

    public void setLinks(List linkList)
    {
        anchorIds = linkList;
    }

    public void setPrintMode(boolean sharePage)
    {
        isSharesPage = sharePage;
    }

    /**
     * Must be called before any method that reads book or bookStore, such as renderResource,
     * renderLinkPage or computeImageWidth.
     */
    public void setBook(BibleNavigator book)
    {
        this.book = book;
        this.bookStore = book.getSession();
    }

    public List findLinks(String text, Book m, boolean includeAll)
    {
        loadSettings(m, null);

        BookContent data = new BookContent();
        Pattern pattern = versePattern(m);
        // This local listener shadows the field of the same name.
        RenderListener listener = new RenderListener();
        listener.setEnabled(true);
        String linkText = replaceMatches(pattern, text, data, listener, m, null, null);
        List linkList = listener.getLinks();

        if (listener.hasTokens())
        {
            // With includeAll, each token in the whole input text is replaced by every key the
            // book has for it, giving one request per key. Tokens are sorted first so the output
            // order is stable.
            if (includeAll)
            {
                // Produce full list by replacing tokens by all possible keys.
                StringUtils.sort(listener.getTokens());
                for (String token : (List<String>)listener.getTokens())
                {
                    for (String key : (List<String>)m.lookupKeys(token))
                    {
                        key = text.replace(token, key);
                        linkList.add(new ChapterRequest(key));
                    }
                }
            }
            else
            {
                text = applyKeywordHighlights(data, m, null, null, linkText, listener);
                // The listener's list is emptied and rebuilt from the "R-<n>" anchors in the
                // highlighted text, in order of appearance. Indexes with no stored reference are
                // skipped.
                linkList.clear();

                Pattern p = Pattern.compile("<a href=\"R-(\\d+)\">");
                Matcher pm = p.matcher(text);
                while (pm.find())
                {
                    ChapterRequest chapReq = data.getReference(StringUtils.toInt(pm.group(1)));
                    if (chapReq != null)
                        linkList.add(chapReq);
                }
            }
        }

        return linkList;
    }

    public void renderChapterPages(Book m, BookModel c)
    {
        if (c != null)
        {
            // The glossary is marked updated before its pages are rendered.
            m.getGlossaryState().markUpdated();

            if (c.hasIntroPage())
                renderCoverPage(m, c);

            List pages = c.getPages();
            for (Page page : (List<Page>)pages)
                renderChapter(m, c, page);
        }
    }

    /**
     * Scales the base size by the width of the chapter (when its page settings are not the
     * default) or of the current book, relative to the first book. Example: first book 600,
     * chapter 300, base 20 gives 10.
     */
    public int computeImageWidth(Book currentBook, BookModel c)
    {
        int menuWidth = book.getFirstBook().getPageSettings().getWidth();
        int chapImageWidth = menuWidth;
        boolean resizeChapterImage = c != null && (!c.getPageSettings().isDefault());
        if (resizeChapterImage)
            chapImageWidth = c.getPageSettings().getWidth();
        int maxWidth = currentBook.getPageSettings().getWidth();

        // A first-book width of 0 makes the factor infinite or NaN. The int cast then yields
        // Integer.MAX_VALUE or 0.
        double factor = (double)(resizeChapterImage ? chapImageWidth : maxWidth)
                / (double)menuWidth;

        int imageWidth = (int)(bookStore.getBaseSize() * factor);

        return imageWidth;
    }

    /**
     * Builds plain text from the selected verses. A verse gap, or a paragraph, poetry or list
     * item, starts a new line; anything else is joined with a space.
     */
    public String renderParagraphs(Book m, BookModel chapter, Page page, SelectionList selectionList)
    {
        StringBuilder buffer = new StringBuilder();
        String verseText = "";
        String prevVerseText = "";
        boolean newItem = false;

        Iterator it = page.getItems().iterator();
        while (it.hasNext())
        {
            TextItem item = (TextItem)it.next();
            String itemType = item.getType();
            // verseText keeps the last "v" item's value, so the items after a verse marker belong
            // to that verse. Items before the first marker use "".
            if (itemType.equals("v"))
                verseText = item.getValue();

            if (selectionList.isSelected(verseText))
            {
                Index ds = getCatalog();
                EnumSet itemKinds = Rules.getKinds(ds.lookup(itemType));

                if (buffer.length() > 0)
                {
                    if (StringUtils.isNotEmpty(prevVerseText) && !prevVerseText.equals(verseText))
                    {
                        boolean newLineRequired = false;
                        int prevVerseEnd = StringUtils.getRangeEnd(prevVerseText);
                        // Example: after verse 3, verse 5 starts a new line but verse 4 does not.
                        if (StringUtils.getRangeStart(verseText) > prevVerseEnd + 1)
                            newLineRequired = true;

                        if (newLineRequired)
                            newItem = true;
                    }

                    if (itemKinds.contains(ItemKind.PARAGRAPH) || itemKinds.contains(ItemKind.POETRY) || itemKinds.contains(ItemKind.LIST))
                        newItem = true;
                }

                if (isInlineText(item, itemKinds))
                {
                    String text = item.getText();
                    text = prepareText(text);
                    // " //" line-break markers in the text become newlines.
                    if (text.contains("//"))
                        text = text.replace(" // ", "\n").replace(" //", "\n");
                    if (buffer.length() > 0)
                    {
                        // A pending newItem is consumed only by the next inline text item. It is
                        // never put at the start of the buffer.
                        if (newItem)
                        {
                            buffer.append("\n");
                            newItem = false;
                        }
                        else
                            buffer.append(" ");
                    }
                    buffer.append(text);
                }
                prevVerseText = verseText;
            }
        }

        String chapterText = buffer.toString();
        chapterText = swapQuotes(chapterText, m, chapter);

        return chapterText;
    }

    public String renderPage(Book module, BookModel c, Page page, String text)
    {
        boolean isHtml = (format == OutputFormat.HTML);
        boolean isEpub = (format == OutputFormat.EPUB);

        text = resolveImageSources(module, c, text);
        text = adjustChapterHtml(text, c);

        StringBuilder headScripts = new StringBuilder();
        // The styles are either inlined in a style element or linked through the stylesheet name
        // in sn.
        if (useInlineStyles())
        {
            headScripts.append("<style>");
            headScripts.append(Constants.NEW_LINE);
            appendNodeContents(headScripts, module, c);
            headScripts.append("</style>");
        }
        else
        {
            headScripts.append("<link rel=\"stylesheet\" href=\"");
            headScripts.append(sn);
            headScripts.append("\" type=\"text/css\" />");
        }

        headScripts.append(Constants.NEW_LINE);

        if (isHtml)
            appendScripts(headScripts);

        appendScriptSection(headScripts, module, c, page);

        // Put the styles and scripts just before the end of the head
        headScripts.append("</head>");
        String scriptString = headScripts.toString();
        // Each "$" is escaped because replaceFirst reads "$" in the replacement as a group
        // reference.
        scriptString = scriptString.replace("$", "\\$");
        // Only the first "</head>" is replaced. Text with no "</head>" gets no styles or scripts.
        text = text.replaceFirst("</head>", scriptString);

        text = inlineScripts(text, c);

        // The page image is inserted after the body tag only for HTML or EPUB output and only for
        // picture-story chapters.
        if ((isHtml || isEpub) && c.isPictureStory() &&
                page != null && page.hasImage())
        {
            text = insertAfterBody(text, "<div align=\"center\"><img src=\"" + qualifyAnchor(page.getImage(), module, c) + "\" /></div>");
        }

        if (isHtml)
            text = wrapBodyContent(text, c, page);

        return text;
    }

    /**
     * Orders strings by descending length, so longer strings come first and equal lengths compare
     * as 0. Any non-String argument throws ClassCastException.
     */
    public static class LengthComparator implements Comparator
    {
        public int compareLength(String a, String b)
        {
            if (a.length() > b.length())
                return -1;
            else if (a.length() < b.length())
                return 1;
            else
                return 0;
        }

        @Override
        public int compare(Object a, Object b)
        {
            return compareLength((String)a, (String)b);
        }
    }
}
