package app.render;

import app.bible.navigation.Annotation;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookModel;
import bible.Chapter;
import bible.ChapterContent;
import app.bible.navigation.ChapterRequest;
import bible.CrossReference;
import app.bible.navigation.Footnote;
import bible.RenderIndex;
import app.bible.navigation.Section;
import app.bible.navigation.VerseRange;
import common.Constants;
import app.settings.ReaderConfig;
import insertions.InsertPosition;
import insertions.Insertion;
import insertions.ItemList;
import insertions.VideoItem;
import markup.LinkAttributes;
import media.BorderImageSpec;
import media.ZoomMode;
import study.ExtraBlock;
import study.ExtraBlockEntry;
import util.StringUtils;
import java.util.List;
import java.util.regex.Matcher;

public class ReaderSettings extends BaseRenderer {

    private ReaderConfig config;
    private BibleNavigator book;

    private boolean footnotesEnabled;

    private boolean chaptersEnabled     = true;
    private String stylesheetName       = "stylesheet.css";
    private boolean insideHeading       = false;
    private boolean compact             = false;
    private boolean zoomImagesByDefault = false;
    private RenderIndex footnoteIndex;
    private VideoItem video;
    private Chapter currentChapter      = null;
    private String headerHtml           = "";
    private String breakChars;
    private String bodyClass;

    private String openQuotes;
    private String closeQuotes;
    private String bodyClass2;

    // Writes a JavaScript map from "prefix-number" keys to the rendered HTML of each item
    private void appendFootnoteMap(StringBuilder sb, Book book, List<?> items, String mapName, String prefix) {
        ViewState state = new ViewState();

        // With no items, nothing is written, not even the initFootnotes call.
        if (!items.isEmpty()) {
            appendLine(sb, "var " + mapName + " = {");

            RenderIndex index = createNotes();

            int counter = 0;

            for (Object item : items) {
                String text = null;
    
                int chapterNumber = 0;
    
                if (item instanceof Annotation) {
                    Annotation annoation = (Annotation) item;

                    if (annoation instanceof Footnote) {
                        text = renderFootnoteText((Footnote) annoation, index, book, state);

                    } else if (annoation instanceof CrossReference) {
                        text = renderCrossReference((CrossReference) annoation, index, book, state);
                    }
                    
                    text = renderAnnotation(book, annoation, null, text, state);

                    // Annotation keys use the count of entries already written, not a chapter
                    // number. Empty texts don't advance the count, so annotation keys stay
                    // consecutive. Integer items keep their own number as key.
                    chapterNumber = counter;
                    
                } else if (item instanceof Integer) {
                    chapterNumber = (Integer) item;
    
                    Section section = book.getSections().getSection(chapterNumber);
                    BookModel chapter = section.getContent();
    
                    StringBuilder sb2 = new StringBuilder();
                    renderChapter(chapter, book, null, null, sb2, index);
                    text = sb2.toString();
                }
    
                if (StringUtils.isNotEmpty(text)) {
                    // Each entry must be a single physical line inside a JavaScript string
                    // literal, so line breaks are removed.
                    text = text.replaceAll("\\r?\\n", "");
    
                    if (text.startsWith("<div class=\"m\">")) {
                        // The removed prefix `<div class="m">` is 15 characters long. Only that
                        // opening tag is swapped for a plain <div>, and the rest of the text is
                        // kept.
                        text = "<div>" + text.substring(15);
                    }
    
                    String key = prefix + "-" + chapterNumber;
                    
                    // Double quotes are escaped so the text stays inside the quoted JavaScript
                    // value.
                    String line = "    \"" + key + "\": \"" + text.replace("\"", "\\\"") + "\"";
    
                    counter++;

                    if (counter < items.size()) {
                        line += ",";
                    }
    
                    appendLine(sb, line);
                }
            }
    
            appendLine(sb, "};");
            appendLine(sb, "");
            appendLine(sb, "initFootnotes(" + mapName + ");");
            appendLine(sb, "");
        }
    }

    private boolean appendSidebarNote(ExtraBlock block, StringBuilder sb, RenderIndex index, ViewState state, int blockIndex) {

        for (ExtraBlockEntry item : block) {
            // Only the first entry whose anchor number equals blockIndex is rendered. The method
            // returns at once, and returns false when none matches.
            if (blockIndex == item.getAnchor().getNumber()) {
                BookModel model = item.getContent();

                // Pending break and paragraph are written first, so the sidebar begins after
                // closed text.
                flushPendingBreak(sb, state);

                flushPendingParagraph(sb, state);

                String sidebarTitle = Constants.getString("Annotation_Notes");

                boolean isCollapsible = state.getEntry().getSettings().getBoolean("study-bible-sidebars-collapsible");

                appendStudyBibleHeader(sb, state, sidebarTitle, isCollapsible);

                renderChapter(model, state.getEntry(), state.getParent(), state.getConfig(), sb, index);

                appendPendingBreaks(sb, state, isCollapsible);

                return true;
            }
        }

        return false;
    }

    private String resolveJumpLinks(Book book, String html, RenderIndex index) {
        // This is a fast path: without a jump marker, the regex is never run and the input is
        // returned unchanged.
        if (!html.contains("\\jmp") && !html.contains("\\+jmp")) {
            return html;
        }

        Matcher matcher = getJumpLinkPattern().matcher(html);
        StringBuffer sb = new StringBuffer(html.length());

        while (matcher.find()) {

            String label;

            // A missing label group gives an empty label, so an unlinked match is simply removed.
            if (matcher.group(3) != null) {
                label = matcher.group(3);
            } else {
                label = "";
            }

            String attributeText = matcher.group(5);

            LinkAttributes attrs = new LinkAttributes(attributeText, "link-href");

            if (!attrs.isEmpty()) {
                String linkHref = attrs.get("link-href");
                String id = attrs.get("link-id");
                String title = attrs.get("link-title");

                // Only non-empty hrefs that are not in-page anchors and not image files become
                // links. Every other match falls through and is replaced by its label alone.
                if (StringUtils.isNotEmpty(linkHref) && !linkHref.startsWith("#") && !isImageFile(linkHref)) {
                    String link;

                    if (linkHref.startsWith("prj:")) {
                        // 32 is the code of a space. A "prj:" href must hold a space between the
                        // project id and the reference; without one, indexOf gives -1 and
                        // substring throws.
                        int spaceIndex = linkHref.indexOf(32);
                        // The project id passed to findBook keeps its "prj:" prefix.
                        String projectId = linkHref.substring(0, spaceIndex);

                        Book linkedBook = this.book.findBook(projectId);

                        String reference = linkHref.substring(spaceIndex + 1);

                        ChapterRequest request = new ChapterRequest(reference);

                        // If no project matches, the request keeps whatever book the reference
                        // itself names.
                        if (linkedBook != null) {
                            request.setBookId(linkedBook.getId());
                        }

                        link = linkFor(book, request, index);

                    } else {
                        link = linkFor(book, new ChapterRequest(linkHref), index);
                    }

                    String linkText = linkText(link, label);
                    // quoteReplacement stops '$' and '\' in the link text from being read as group
                    // references.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(linkText));
                    continue;
                }
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(label));
        }

        matcher.appendTail(sb);
        html = sb.toString();

        return html;
    }

    private void appendStyles(StringBuilder sb, Book book) {
        boolean isRTL = book != null && book.isRightToLeft();

        boolean isHasPreviewImage = isHasPreviewImage();

        String actionBarColor = "#FAFAFA";
        String audioBarColor = "#FAFAFA";

        String selectorMargin;
        String buttonPadding;
        String buttonMargin;

        // With a preview image, the bar and page colours come from the book styles. This body rule
        // is written before the shared body rule, and both apply.
        if (isHasPreviewImage) {
            actionBarColor = this.book.getStyles().getPropertyValue("ui.bar.action", "background-color");
            audioBarColor = this.book.getStyles().getPropertyValue("ui.bar.audio", "background-color");

            String backgroundColor = this.book.getStyles().getPropertyValue("ui.background", "background-color");

            selectorMargin = "4px";
            buttonPadding = "0px";
            buttonMargin = "0px";

            appendLine(sb, "");
            appendLine(sb, "@media(max-width: 368px) {");
            appendLine(sb, "    .navigation-top span {");
            appendLine(sb, "        font-size: 14px;");
            appendLine(sb, "    }");
            appendLine(sb, "}");

            appendLine(sb, "body {");
            appendLine(sb, "    background-color: " + backgroundColor + ";");
            appendLine(sb, "}");

        } else {
            selectorMargin = "12px";
            buttonPadding = "2px";
            buttonMargin = "2px";
        }

        appendLine(sb, "");
        appendLine(sb, "body {");
        appendLine(sb, "    margin-left: 0;");
        appendLine(sb, "    margin-right: 0;");
        appendLine(sb, "}");

        appendLine(sb, "#toolbar-top {");
        appendLine(sb, String.format("    background: %s;", actionBarColor));
        appendLine(sb, "    border-bottom: 1px solid #DDD;");
        appendLine(sb, "    -moz-box-shadow: 0 5px 5px -5px #CCC;");
        appendLine(sb, "    -webkit-box-shadow: 0 5px 5px -5px #CCC;");

        appendLine(sb, "    box-shadow: 0 5px 5px -5px #CCC;");
        appendLine(sb, "    top: 0px;");

        appendLine(sb, "    width: 100%;");
        appendLine(sb, "    position: fixed;");
        appendLine(sb, "    z-index: 2000;");
        appendLine(sb, "    text-align: center;");
        appendLine(sb, "}");

        appendLine(sb, "#content {");
        appendLine(sb, "    max-width: 800px;");
        appendLine(sb, "    height: auto;");
        appendLine(sb, "    padding-left: 5%;");
        appendLine(sb, "    padding-right: 5%;");

        if (isInlineMode()) {
            appendLine(sb, "    margin: 80px auto 150px;");
        } else {
            appendLine(sb, "    margin: 20px auto 150px;");
        }

        appendLine(sb, "}");

        appendLine(sb, "#toolbar-bottom {");
        appendLine(sb, "    background: " + audioBarColor + ";");
        appendLine(sb, "    border-top: 1px solid #DDD;");
        appendLine(sb, "    -moz-box-shadow: 0 -5px 5px -5px #CCC;");
        appendLine(sb, "    -webkit-box-shadow: 0 -5px 5px -5px #CCC;");
        appendLine(sb, "    box-shadow: 0 -5px 5px -5px #CCC;");
        appendLine(sb, "    bottom: 0px;");
        appendLine(sb, "    width: 100%;");
        appendLine(sb, "    position: fixed;");
        appendLine(sb, "    text-align: center;");
        appendLine(sb, "}");

        appendLine(sb, ".audio-player {");
        appendLine(sb, "    padding-top: 20px;");
        appendLine(sb, "    padding-bottom: 12px;");
        appendLine(sb, "}");

        appendLine(sb, ".navigation-top {");
        appendLine(sb, "    text-align: center;");
        appendLine(sb, "    padding-top: 16px;");
        appendLine(sb, "    padding-bottom: 10px;");
        appendLine(sb, "}");

        appendLine(sb, ".button {");
        appendLine(sb, "    -webkit-border-radius: 4px;");
        appendLine(sb, "    -moz-border-radius: 4px;");
        appendLine(sb, "    border-radius: 4px;");
        appendLine(sb, "    border: solid 1px #CCCCCC;");
        appendLine(sb, "    background: #F0F0F0;");
        appendLine(sb, "    padding: " + buttonPadding + ";");
        appendLine(sb, "    margin-left: " + buttonMargin + ";");
        appendLine(sb, "    margin-right: " + buttonMargin + ";");
        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "    font-family: Arial, Helvetica, sans-serif;");
        appendLine(sb, "    font-weight: bold;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        appendLine(sb, ".button:hover {");
        appendLine(sb, "    background: #DDDDDD;");
        appendLine(sb, "}");

        appendLine(sb, ".button a:link, .button a:visited {");
        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "\t   font-weight: bold;");
        appendLine(sb, "}");

         appendLine(sb, ".selectable {");
         appendLine(sb, "    cursor: pointer;");
         appendLine(sb, "}");

        appendLine(sb, ".txs.selected:hover {");
        appendLine(sb, "    background-color: #FFFF20;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

         appendLine(sb, ".txs.selected {");
         appendLine(sb, "    background-color: #FFFF99;");
         appendLine(sb, "}");

        appendLine(sb, ".txs:hover {");
        appendLine(sb, "    background-color: #EEEEEE;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        // Tooltip theme
        appendLine(sb, ".tooltipster-theme {");
        appendLine(sb, "    border-radius: 5px;");
        appendLine(sb, "    background: #fff;");
        appendLine(sb, "    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);");
        appendLine(sb, "    color: #2c2c2c;");
        appendLine(sb, "}");

        appendLine(sb, ".tooltipster-theme .tooltipster-content {");
        appendLine(sb, "    font-family: font1, 'Arial', sans-serif;");
        appendLine(sb, "    font-size: 15px;");
        appendLine(sb, "    line-height: 16px;");
        appendLine(sb, "    padding: 8px 10px;");
        appendLine(sb, "}");

        // Book selector
        appendLine(sb, "#book-selector {");
        appendLine(sb, "    -webkit-border-radius: 4px;");
        appendLine(sb, "    -moz-border-radius: 4px;");
        appendLine(sb, "    border-radius: 4px;");
        appendLine(sb, "    border: solid 1px #CCCCCC;");
        appendLine(sb, "    background: #F0F0F0;");
        appendLine(sb, "    padding: 2px;");

        // The selector margins mirror each other: the wide margin sits on the outer side of the
        // book and chapter selectors. For right-to-left books the sides are swapped.
        if (isRTL) {
            appendLine(sb, "    margin-left: 2px;");
            appendLine(sb, "    margin-right: " + selectorMargin + ";");
        } else {
            appendLine(sb, "    margin-left: " + selectorMargin + ";");
            appendLine(sb, "    margin-right: 2px;");
        }

        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "    font-weight: bold;");
        appendLine(sb, "    cursor: pointer;\t");
        appendLine(sb, "}");

        appendLine(sb, "#book-selector a {");
        appendLine(sb, "    text-decoration:none;");
        appendLine(sb, "    color: inherit;");
        appendLine(sb, "}");

        appendLine(sb, "#book-selector:hover {");
        appendLine(sb, "    background-color: #DDDDDD;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        // Chapter selector
        appendLine(sb, "#chapter-selector {");
        appendLine(sb, "    -webkit-border-radius: 4px;");
        appendLine(sb, "    -moz-border-radius: 4px;");
        appendLine(sb, "    border-radius: 4px;");
        appendLine(sb, "    border: solid 1px #CCCCCC;");
        appendLine(sb, "    background: #F0F0F0;");
        appendLine(sb, "    padding: 2px;");

        if (isRTL) {
            appendLine(sb, "    margin-left: " + selectorMargin + ";");
            appendLine(sb, "    margin-right: 2px;");
        } else {
            appendLine(sb, "    margin-left: 2px;");
            appendLine(sb, "    margin-right: " + selectorMargin + ";");
        }

        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "    font-weight: bold;");
        appendLine(sb, "    cursor: pointer;\t");
        appendLine(sb, "}");

        appendLine(sb, "#chapter-selector a {");
        appendLine(sb, "    text-decoration:none;");
        appendLine(sb, "    color: inherit;");
        appendLine(sb, "}");

        appendLine(sb, "#chapter-selector:hover {");
        appendLine(sb, "    background-color: #DDDDDD;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        appendMenuStyles(sb);
    }

    private String renderPage(Book book, Annotation annotation, String title, String cssClass,
                              RenderIndex index, ViewState state) {
        startDocument();

        appendHeader(book);
        addLine("<body class='" + cssClass + "'>");

        addLine("<div>");

        String text = renderAnnotation(book, annotation, index, title, state);

        addLine(text);

        addLine("</div>");

        // The body is closed before the document, and the whole buffered output is returned.
        closeBody();
        closeDocument();

        return getOutput();
    }

    // Inserts the given content on its own line right after each <body> tag
    private String insertAfterBody(String html, String content) {
        // The non-greedy match covers the attributes of each <body> tag. Without a body tag, the
        // html is returned unchanged.
        Matcher matcher = compilePattern("<body.*?>").matcher(html);
        StringBuffer sb = new StringBuffer(html.length());

        while (matcher.find()) {
            String bodyTag = matcher.group(0);
            String newline = Constants.NEWLINE;
            matcher.appendReplacement(sb, Matcher.quoteReplacement(bodyTag + newline + content + newline));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    private String replaceLineBreaks(String text) {
        // The pattern matches a literal backslash followed by "zbr".
        return text.replaceAll("\\\\zbr", "<br/>");
    }

    private void appendHead(Book book, Chapter chapter, ChapterContent content) {
        addLine("<head>");
        appendMetaCharset();

        switch (format) {
            case APP:
                appendAppHead();
                break;

            // EPUB output gets no viewport, theme-color or PWA script. In HTML, theme-color and
            // the PWA script depend on the preview image.
            case EPUB:
                appendMetaTags(chapter, content);
                break;

            case HTML:
                addLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");

                if (isHasPreviewImage()) {
                    addLine("<meta name=\"theme-color\" content=\"" + this.book.getStyles().getPropertyValue("ui.pwa", "theme-color") + "\">");
                }

                appendMetaTags(chapter, content);
                addLine("");
                appendWebAppHeader(getBuilder());

                if (isHasPreviewImage()) {
                    appendPwaScript(getBuilder());
                }
                break;

            default:
                break;
        }

        // Styles are either inlined or linked through stylesheetName, never both. Scripts are
        // written inside the head.
        if (isInlineCss()) {
            appendInlineStyles(book, chapter);
        } else {
            addLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + stylesheetName + "\" />");
        }

        if (hasScripts()) {
            appendScripts(getBuilder(), book, chapter, content);
        }

        addLine("</head>");
        addLine("");
    }

    private void appendRange(StringBuilder sb, int start, int end) {
        // A comma is added only when the builder already holds text, so the builder must contain
        // only ranges. For example, two calls give " { start: 1, end: 3 }, { start: 5, end: 5 }".
        if (sb.length() > 0) {
            sb.append(",");
        }

        sb.append(" { start: ");
        sb.append(start);
        sb.append(", end: ");
        sb.append(end);
        sb.append(" }");
    }

    private boolean appendInsertions(InsertPosition position, StringBuilder sb, RenderIndex index, ViewState state) {
        boolean enabled = state.isInsertionsEnabled();
        boolean appended = false;

        if (enabled && hasInsertions(state.getParent())) {
            VerseRange range = new VerseRange(state.getVerse());

            for (ItemList group : state.getInsertionGroups()) {
                // Every matching insertion appends its whole group, so one group can be written
                // once per matching insertion. Targets are cast to ChapterRequest, so any other
                // target type throws here.
                for (Insertion insertion : group.getInsertions()) {
                    if (insertion.getPosition() == position) {
                        ChapterRequest target = (ChapterRequest) insertion.getTarget();

                        if (isInsertionVisible(state.getEntry(), state.getParent(), state.getConfig(), insertion)
                                && matchesInsertion(position, range, target)) {
                            // Any open paragraph is closed before the insertion block is written.
                            flushPendingParagraph(sb, state);
                            appendInsertionBlock(sb, group, index, state);
                            appended = true;
                        }
                    }
                }
            }
        }

        return appended;
    }

    // Closes or opens nested <ol>/<ul> lists to reach the level of the style, then opens the list item
    private void openListItem(StringBuilder sb, ViewState state, String style) {
        flushPendingBreak(sb, state);
        flushPendingParagraph(sb, state);

        int level = StringUtils.extractNumber(style);

        List<String> openLists = state.getOpenLists();
        List<Integer> counters = state.getListCounters();

        while (openLists.size() > level) {
            int last = openLists.size() - 1;
            String tag = openLists.get(last);
            sb.append("</");
            sb.append(tag);
            sb.append(">");
            openLists.remove(last);
        }

        // Counters deeper than the target level are dropped, so a nested list that is entered
        // again restarts at 1.
        while (counters.size() > level) {
            counters.remove(counters.size() - 1);
        }

        // New levels start counting at 1. Intermediate levels opened in one step all get the tag
        // type of this style.
        while (counters.size() < level) {
            counters.add(Integer.valueOf(1));
        }

        // The style must start with "zoli" or "zuli" whenever lists still need opening. With any
        // other prefix, nothing is added to openLists and this loop never ends.
        while (openLists.size() < level) {
            if (style.startsWith("zoli")) {
                openLists.add("ol");
                int start = counters.get(openLists.size() - 1);
                sb.append(Constants.NEWLINE);
                sb.append("<ol start=\"");
                sb.append(start);
                sb.append("\">");
                continue;
            }

            if (style.startsWith("zuli")) {
                openLists.add("ul");
                sb.append(Constants.NEWLINE);
                sb.append("<ul>");
            }
        }

        sb.append(Constants.NEWLINE);
        sb.append("  <li class=\"");
        sb.append(style);
        sb.append("\">");

        // Level must be at least 1, or this index is -1 and set throws. After the item is opened,
        // the counter at its level holds the next number to show. For example, a fresh "zoli1"
        // opens <ol start="1"> and leaves the counter at 2.
        int current = level - 1;
        counters.set(current, counters.get(current).intValue() + 1);

        currentListStyle = style;
        // The list item now holds the text, so no separate paragraph is pending.
        state.setParagraphPending(false);
    }

    private void renderChapterContent(Book book, Chapter chapter, StringBuilder sb) {
        ChapterContent content = chapter.getContent();
        renderChapter(content.getModel(), book, chapter, content, sb, content.getIndex());
    }

    // Adds or removes one quote mark when opening and closing marks are unbalanced
    private String balanceQuotes(String text, char open, char close) {
        int openCount = StringUtils.countChar(text, open);
        int closeCount = StringUtils.countChar(text, close);

        // Only the totals of each mark are compared, so equal counts leave the text unchanged even
        // when the marks are out of order.
        boolean startsWith = text.startsWith(String.valueOf(open));
        boolean endsWith = text.endsWith(String.valueOf(close));

        // With more opening marks, a leading open with no closing end is dropped; otherwise a
        // close is appended. For example, "“abc" becomes "abc", and "say “hi" becomes "say “hi”".
        // The branch below mirrors this for extra closing marks.
        if (openCount > closeCount) {
            if (startsWith && !endsWith) {
                text = text.substring(1);
            } else {
                text = text + close;
            }
        } else if (openCount < closeCount) {
            if (!startsWith && endsWith) {
                text = text.substring(0, text.length() - 1);
            } else {
                text = open + text;
            }
        }

        return text;
    }

    private String renderImage(RenderIndex index, String cssClass, String fileName, String caption,
                               String credit, ViewState state) {
        String source = getImageSource(fileName);
        String html = "";

        // An unresolved image source renders as an empty string.
        if (source != null) {
            int imageNumber = index.getImageNumber(source);
            String imageTag;

            switch (format) {
                case APP: {
                    if (cssClass.contains("audio-link")) {
                        imageTag = "<img src=\"" + source + "\" />";
                        break;
                    }

                    BorderImageSpec spec = config.getImages().find(StringUtils.getFileName(source));
                    ZoomMode zoomMode;

                    if (spec != null) {
                        zoomMode = spec.getZoomMode();
                    } else {
                        zoomMode = ZoomMode.DEFAULT;
                    }

                    // A zoom link is added only when the image allows zoom, or uses the default
                    // mode while zoomImagesByDefault is set. Images with an "audio-link" class
                    // never get one.
                    if (zoomMode != ZoomMode.ALLOW_ZOOM && (zoomMode != ZoomMode.DEFAULT || !zoomImagesByDefault)) {
                        imageTag = "<img src=\"" + source + "\" />";
                        break;
                    }

                    // The href "I-" plus the image number from the index identifies the image for
                    // zooming. Other formats never produce this link.
                    imageTag = "<a href=\"I-" + imageNumber + "\"><img src=\"" + source + "\" /></a>";
                    break;
                }

                default:
                    imageTag = "<img src=\"" + source + "\" />";
                    break;
            }

            if (StringUtils.isNotEmpty(caption) || useImageBlocks()) {
                // An open block is closed first so the image block is not nested inside it. The
                // block-open flag is cleared to match.
                if (state.isBlockOpen()) {
                    html = "</div>";
                    state.setBlockOpen(false);
                }

                String blockStart = html + openDiv("image-block");
                String withImage = blockStart + wrapDiv("image", imageTag);

                if (StringUtils.isNotEmpty(caption)) {
                    // The credit is shown only together with a caption, in parentheses after it.
                    String captionText = StringUtils.isNotEmpty(credit) ? caption + " (" + credit + ")" : caption;
                    html = withImage + wrapBlock("caption", wrapDiv("caption", captionText)) + closeDiv();
                } else {
                    html = withImage + closeDiv();
                }
            } else {
                html = wrapDiv("image", imageTag);
            }
        }

        return html;
    }

    private boolean isCompact() {
        return compact;
    }

    private void resetListCounter(String style, ViewState state) {
        int level = StringUtils.extractNumber(style);
        int start = StringUtils.extractNumber(state.getListStyle());

        List<Integer> counters = state.getListCounters();

        // Level must be at least 1. The reset happens only once the counters reach that level, and
        // it stores the number taken from the state's list style. The list style is cleared either
        // way.
        if (counters.size() >= level) {
            level--;
            counters.set(level, start);
        }

        state.clearListStyle();
    }

    private void appendScripts(StringBuilder sb, Book book, Chapter chapter, ChapterContent content) {
        appendLine(sb, "");

        boolean streaming = content != null && content.getIndex() != null && content.getIndex().getVideo() != null
                ? content.getIndex().getVideo().isStreaming()
                : false;

        VideoItem currentVideo = video;

        // hls.js is loaded when either the renderer's video or the chapter index's video is
        // streaming.
        if (currentVideo != null && currentVideo.isStreaming() || streaming) {
            appendLine(sb, "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\"></script>");
        }

        appendScriptIncludes(sb);
        appendLine(sb, "");

        switch (format) {
            case APP:
                appendAppScript(sb);
                break;

            case HTML:
                // HTML pages get their page variables and ready script only when both chapter and
                // content are given.
                if (chapter != null && content != null) {
                    appendPageVariables(sb, chapter, content);
                    appendLine(sb, "$(document).ready(function() {");
                    appendReadyScript(sb, chapter);
                    appendBookScript(sb, book, content.getIndex());
                    appendLine(sb, "});");
                    appendChapterScript(sb, book, chapter, getChapterIndex(book, chapter.getId()), book.getLanguage().getCode());
                }
                break;

            default:
                break;
        }

        appendLine(sb, "");
        closeScripts(sb);
    }

    // Balances curly double quotes, single guillemets and double guillemets, in reading direction
    private String balanceAllQuotes(String text, Book book, Chapter chapter) {
        if (StringUtils.isNotEmpty(text)) {
            // For right-to-left text the roles are swapped, so the right-hand marks count as
            // opening. The order is curly double quotes, single guillemets, then double
            // guillemets.
            if (book.hasRightToLeftText(chapter)) {
                text = balanceQuotes(balanceQuotes(balanceQuotes(text, '\u201d', '\u201c'), '\u203a', '\u2039'), '\u00bb', '\u00ab');
            } else {
                text = balanceQuotes(balanceQuotes(balanceQuotes(text, '\u201c', '\u201d'), '\u2039', '\u203a'), '\u00ab', '\u00bb');
            }
        }

        return text;
    }

    private boolean isBreakChar(char ch) {
        // breakChars must be set before use.
        return breakChars.indexOf(ch) >= 0;
    }

    private String formatWithIndex(String text, String style, RenderIndex index) {
        // The index is kept in a field so formatText can reach it. The field still holds this
        // index after the call returns.
        footnoteIndex = index;
        return formatText(text, style);
    }

    private void appendCollapsibleScript(StringBuilder sb) {
        appendLine(sb, "var coll = document.getElementsByClassName(\"collapsible-button\");");
        appendLine(sb, "var i;");
        appendLine(sb, "");
        appendLine(sb, "for (i = 0; i < coll.length; i++) {");
        appendLine(sb, "    coll[i].addEventListener(\"click\", function() {");
        appendLine(sb, "        this.classList.toggle(\"active\");");
        // The collapsible content must be the element directly after its button. Clearing
        // maxHeight collapses it back to the stylesheet value, and scrollHeight expands it to full
        // height.
        appendLine(sb, "        var content = this.nextElementSibling;");
        appendLine(sb, "        if (content.style.maxHeight){");
        appendLine(sb, "            content.style.maxHeight = null;");
        appendLine(sb, "        } else {");
        appendLine(sb, "            content.style.maxHeight = content.scrollHeight + \"px\";");
        appendLine(sb, "        }");
        appendLine(sb, "    });");
        appendLine(sb, "}");
    }
}
