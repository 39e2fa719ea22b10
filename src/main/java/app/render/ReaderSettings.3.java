package app.render;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.EditSession;
import app.bible.navigation.Footnote;
import app.bible.navigation.Ref;
import app.bible.navigation.RefBuilder;
import app.bible.navigation.Section;
import app.bible.navigation.TextLevel;
import app.bible.navigation.VerseRange;
import app.plan.view.PlanEntry;
import app.plan.view.PlanState;
import app.settings.ReaderConfig;
import media.BorderImageSpec;
import media.MediaType;
import media.TextEntry;
import styles.Attributes2;
import styles.ItemKind;
import styles.Rules;
import extras.ExtraBlock;
import util.StringUtils;
import inserts.Insertion;
import inserts.InsertPosition;
import inserts.ItemList;
import inserts.VideoItem;
import output.Constants;
import output.OutputFormat;
import annotations.Bookmark;
import annotations.BookmarkList;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReaderSettings extends BaseRenderer {

    private BibleNavigator book;
    private BookModel chapter = null;
    private Book currentModule = null;
    private ReaderConfig readerConfig;
    private ChapterSection[] footers;
    private ItemList matchingRules;
    private Pattern keywordPattern = null;
    private String currentBookName;
    private String chapterTitle;
    private String closeQuotes;
    private boolean mathEnabled;
    private boolean imagesEnabled = false;
    private List anchorIds = null;
    private boolean showGlossaryWords;
    private String bookmarkPrefix = "";
    private final DecimalFormat decimalFormat;

    private void renderChapter(RefBuilder mainRefs, Book module, BookModel props, EditSession session, StringBuilder out, BookContent content) {
        ViewState iSet = new ViewState(module, props, session);
        boolean openingMainText = session != null && session.isIntroduction();

        loadSettings(module, props);

        boolean showBlank = hasSetting("hide-empty-verses");
        boolean showVerse1 = hasSetting("hide-verse-number-1");
        iSet.setVerseByVerse(readerConfig.getLayoutMode() == LayoutMode.VERSE_BY_VERSE);
        String verseLayout = readerConfig.getOptions().get("verse-layout");
        iSet.setOneVersePerLine(verseLayout.contains("one"));

        // Sidebar content keeps the illustrations and the matchingRules field left by an earlier
        // call, since both are only collected for non-sidebar refs.
        if (!mainRefs.hasTag("Sidebar")) {
            iSet.setIllustrations(collectIllustrations(module, props, session));
            matchingRules = collectMatchingRules(module, props, session);
            iSet.setMatchingRules(matchingRules);
        }

        iSet.setChapterNumberFormat(chapterNumberFormat(props));
        // A null session still gets an empty bookmark list, so the lookups below need no null
        // check.
        BookmarkList bookmarks = (session != null) ? session.getBookmarks() : new BookmarkList();

        prepareFragments(props, session);

        applyLinkKind(mainRefs, iSet);

        appendInsertions(InsertPosition.TOP, out, content, iSet);
        for (int i = 0; i < mainRefs.size(); i++) {
            Ref ref = (Ref) mainRefs.get(i);
            String style = ref.getStyle();
            iSet.setTitle(ref.getText());
            EnumSet itemKinds = parseStyleElements(style);

            // Branch order decides the handler: a style that is both a paragraph kind and a verse
            // number goes to writeParagraph, and only the first matching branch runs.
            if (itemKinds.contains(ItemKind.PARAGRAPH) || itemKinds.contains(ItemKind.LIST) || itemKinds.contains(ItemKind.POETRY)) {
                writeParagraph(mainRefs, out, content, iSet, i, style, itemKinds, openingMainText, bookmarks);
            } else if (itemKinds.contains(ItemKind.VERSE_NUMBER)) {
                renderVerse(mainRefs, out, content, iSet, i, showBlank, ref, bookmarks, showVerse1);
            } else if ((itemKinds.contains(ItemKind.SECTION_HEADING) || itemKinds.contains(ItemKind.MAJOR_TITLE)) && iSet.hasTitle()) {
                appendHeadingBlock(out, content, iSet, style, itemKinds);
            } else if (style.equals("c")) {
                flushPendingParagraph(out, iSet);
                // Skipped when the next line is a chapter label (cl)
                if (!styleAt(mainRefs, i + 1).equals("cl"))
                    appendNodeText(module, props, session, out, iSet, ref);
                iSet.clearTitle();
            } else if (style.equals("cl") && !props.hasSubject()) {
                appendClosingText(out, content, iSet);
            } else if (itemKinds.contains(ItemKind.HORIZONTAL_LINE)) {
                appendHorizontalRule(out, iSet);
            } else if (itemKinds.contains(ItemKind.INVISIBLE)) {
                flushPendingParagraph(out, iSet);
                iSet.clearTitle();
            } else if (itemKinds.contains(ItemKind.SIDEBAR)) {
                renderSidebar(out, content, iSet, ref);
            } else if (itemKinds.contains(ItemKind.TABLE)) {
                renderTableRow(mainRefs, out, content, i, iSet);
            } else if (itemKinds.contains(ItemKind.VIDEO)) {
                appendContent(out, content, iSet);
            } else if (itemKinds.contains(ItemKind.BLANK_LINE)) {
                appendTextSegment(out, iSet, style);
            } else if (itemKinds.contains(ItemKind.LIST_ITEM_SETTINGS) && iSet.hasTitle()) {
                updateListCounter(style, iSet);
            } else if (itemKinds.contains(ItemKind.LIST_ITEM)) {
                appendListItem(out, iSet, style);
            }
            // Any title text that a branch left uncleared is emitted here, which is why the
            // chapter, invisible and horizontal-line branches clear it.
            if (iSet.hasTitle()) {
                String spanText = expandMacros(iSet.getEntry(), iSet.getParent(), iSet.getTitle(), content, iSet);
                // Page breaks are inserted only at phrase level or for a selected state, keyed by
                // footer text plus the chapter subtitle.
                if (iSet.getTextDirection() == TextLevel.PHRASE_LEVEL || iSet.isSelected()) {
                    Bookmark currentBookmark = bookmarks.find(iSet.getSubtitle());
                    spanText = insertPageBreaks(spanText, iSet.getFooter() + iSet.getSubtitle(), currentBookmark, iSet);
                }
                if (hasParsableReferences(iSet)) {
                    spanText = resolveReferencesSimple(spanText, content, module, props);
                }

                // Text following a "d" style is wrapped in a span with that class.
                boolean addSpan = previousStyle.equals("d");
                if (addSpan) {
                    out.append("<span class=\"").append(previousStyle).append("\">");
                }

                out.append(spanText);
                iSet.setShowDetail(true);

                if (addSpan)
                    out.append("</span>");

                if (!mainRefs.hasTag("Sidebar")) {
                    String nextStyle2 = styleAt(mainRefs, i + 1);
                    // Pending breaks are held back when the next style is ip or im, so they are
                    // not flushed ahead of those lines.
                    if (iSet.isLinked() && !nextStyle2.equals("ip") && !nextStyle2.equals("im")) {
                        appendPendingBreaks(out, iSet, mathEnabled);
                    }
                }
            }
            // Close any <li> if needed
            if (itemKinds.contains(ItemKind.LIST_ITEM)) {
                closeListItems(mainRefs, out, i, iSet);
            }
        }
        // Close order is break, verse, paragraph, then bottom insertions, so insertions land
        // outside any open verse or paragraph.
        flushPendingBreak(out, iSet);
        finishVerse(out, content, iSet);
        flushPendingParagraph(out, iSet);
        appendInsertions(InsertPosition.BOTTOM, out, content, iSet);

    }

    private void highlightRange(EditSession session, RefBuilder mainRefs, int i, int j) {
        session.highlight(mainRefs, getCatalog(), i, j);
    }

    /**
     * The chapter prefix is added only when the prefixed id is a known anchor: if anchorIds holds
     * prefix + "v3", "v3" becomes prefix + "v3"; otherwise the id is only encoded.
     */
    private String qualifyAnchor(String id, Book module, BookModel props) {
        if (module != null && props != null && anchorIds != null) {
            String prefix = BibleNavigator.buildChapterPrefix(module, props);
            if (anchorIds.contains(prefix + id)) {
                id = prefix + id;
            }
        }
        return encodeLink(id);
    }

    private boolean appendCrossReferences(InsertPosition pos, StringBuilder out, BookContent content, ViewState iSet) {
        boolean found = false;

        // Returns true if at least one image was written; insertions for other positions, or that
        // fail the bookmark or verse-range check, are skipped.
        if (iSet.hasSearchResults() && shouldShowImages(iSet.getParent())) {
            VerseRange verseRange = new VerseRange(iSet.getSubtitle());
            for (BorderImageSpec bmItem : iSet.getSearchResults()) {
                List<Insertion> iList = bmItem.getInsertions();
                for (int j = 0; j < iList.size(); j++) {
                    Insertion offset = iList.get(j);
                    if (offset.getPosition() != pos) continue;
                    ChapterRequest req = (ChapterRequest) offset.getTarget();
                    if (!isCurrentBookmark(iSet.getEntry(), iSet.getParent(), iSet.getConfig(), offset) || !checkPosition(pos, verseRange, req))
                        continue;
                    this.flushPendingParagraph(out, iSet);
                    String alternative = "";
                    // Alt text defaults to empty rather than null when the insertion has none.
                    if (offset.hasAltText())
                        alternative = offset.getAltText();
                    out.append(renderImage(content, "", bmItem.getImagePath(), alternative, "", iSet));
                    found = true;
                }
            }

        }
        return found;
    }

    private void appendHeadingBlock(StringBuilder out, BookContent content, ViewState iSet, String startStyle, EnumSet itemKinds) {
        String strTitle = iSet.getTitle();
        BookModel props = iSet.getParent();

        boolean headingHasBookInfo = iSet.hasPageLayout() && iSet.getPageLayout().hasBookInfo();
        // Any open break, verse and paragraph are closed first so the heading is not nested inside
        // them.
        flushPendingBreak(out, iSet);
        finishVerse(out, content, iSet);
        flushPendingParagraph(out, iSet);

        // Psalm headings (mr) get adjusted before output
        if (startStyle.equals("mr") && canAdjustHeading(strTitle) && props != null && props.getLabel().equals("PSA"))
            strTitle = adjustHeading(strTitle);

        String spanned = expandMacros(iSet.getEntry(), iSet.getParent(), strTitle, content, iSet);
        if (itemKinds.contains(ItemKind.REFERENCE) && !startStyle.equals("mr")) {
            spanned = resolveReferencesSimple(spanned, content, iSet.getEntry(), props);
        }

        String tag = normalizeTagName(startStyle);
        // A line break precedes an s heading unless the previous heading was also s.
        if (tag.equals("s") && !previousStyle.equals("s"))
            out.append(Constants.EOL);

        openStyle(out, tag);

        boolean wrapHeadingId = headingHasBookInfo
                && !itemKinds.contains(ItemKind.REFERENCE);
        // Digits are stripped so s1, s2 and s3 share one counter: headings s1, s2, s1 in that
        // order get ids s1, s2 and s3.
        String cleanStyle = startStyle.replaceAll("\\d", "");
        iSet.getNotes().add(cleanStyle);
        String headingId = cleanStyle + countOccurrences(iSet.getNotes(), cleanStyle);
        if (wrapHeadingId) {
            // Single-file story models get the config id prefix so heading ids stay distinct
            // within one file.
            String hId = BookModel.isSingleFileStoryModel(props) ? iSet.getConfig().getIdPrefix() + headingId : headingId;
            openDiv(out, hId, iSet);
        } else {
            out.append(String.format("<div id=\"%s\">", headingId));
        }
        out.append(spanned);
        iSet.setShowDetail(true);
        iSet.clearTitle();
        // A div opened by openDiv is not closed here with closeDiv; flushPendingBreak is called
        // instead, while the plain div gets its closeDiv.
        if (wrapHeadingId) {
            flushPendingBreak(out, iSet);
        } else {
            out.append(closeDiv());
        }

        closePreviousStyle(out);

        // The next heading's blank-line decision and the span wrapping of emitted text both read
        // previousStyle, so it must be set after output.
        previousStyle = startStyle;
        iSet.setActive(true);
    }

    private void appendPageEnd(StringBuilder out) {
        // The preview script is added only for HTML output with a preview image; finishDocument
        // must stay last so the scripts fall inside the document.
        if (outputFormat == OutputFormat.HTML) {
            if (isHasPreviewImage()) {
                appendLine(out, "<script type='text/javascript' src='./pwa-main.js'></script>");
            }
        }
        appendEndScripts(out);
        appendCollapsibleScript(out);
        writePlanProgressScript(out);

        finishDocument(out);
    }

    private void appendFooterLines(StringBuilder out, String footerText) {
        List<String> lines = StringUtils.splitLines(footerText);
        for (String line : lines) {
            out.append("<div class=\"footer-line\">");
            out.append("<span class=\"footer\">");
            out.append(line);
            out.append("</span>");
            out.append("</div>");
        }
    }

    private String resolveLinkUrl(VideoItem video) {
        String link = video.getLink();
        // Only a non-empty link in HTML output is encoded; any other value is returned as it came
        // in.
        if (StringUtils.isNotEmpty(link) && outputFormat == OutputFormat.HTML)
            return encodeLink(link);
        return link;
    }

    private String inlineScripts(String html, BookModel props) {
        Matcher styleMatcher = compilePattern("<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>").matcher(html);
        StringBuffer replaced = new StringBuffer(html.length());

        while (styleMatcher.find()) {
            String match = styleMatcher.group(1);
            String localSrc = StringUtils.getExtension(match);
            StringBuilder repl = new StringBuilder();
            TextEntry ci = null;

            // Only a src with a js extension whose file name is found among the media links is
            // inlined; every other script tag, including src values in other letter cases than src
            // or SRC, is copied back unchanged.
            if (localSrc.equalsIgnoreCase("js") && (ci = props.getMediaLinks().find(StringUtils.getFileName(match))) != null) {
                // Map local script source to in-line script
                repl.append("<script>").append(Constants.EOL);
                if (ci.hasText())
                    repl.append(ci.getText());
                repl.append("</script>").append(Constants.EOL);
            } else {
                // Leave source line untouched
                repl.append(styleMatcher.group(0));
            }
            // Script text is passed through quoteReplacement because appendReplacement would
            // otherwise treat any $ or \ inside the inlined script as group references or escapes.
            styleMatcher.appendReplacement(replaced, Matcher.quoteReplacement(repl.toString()));
        }
        styleMatcher.appendTail(replaced);
        return replaced.toString();
    }

    private void appendHorizontalRule(StringBuilder out, ViewState iSet) {
        flushPendingParagraph(out, iSet);
        out.append("<hr/>");
        // Clearing the title keeps the text from being emitted again after the rule.
        iSet.setActive(false);
        iSet.clearTitle();
    }

    private void appendFooters(Book module, BookModel props, StringBuilder out) {
        List<String> outputted = new ArrayList<>();
        String footerText = buildFooter(module, props);
        if (StringUtils.isNotEmpty(footerText)) {
            // The current book's footer and a second pane's footer get different classes.
            String divClass = module == book.getCurrentBook() ? "footer" : "footer footer-pane2";
            out.append("<div class=\"").append(divClass).append("\">");
            appendFooterLines(out, footerText);
            outputted.add(footerText);
        }
        if (footers != null) {
            for (ChapterSection fp : footers) {
                if (fp == null)
                    continue;
                footerText = buildFooter(fp.getBook(), fp.getModel());
                // Identical footer text is written once; an hr separates each further distinct
                // footer.
                if (StringUtils.isNotEmpty(footerText) && !outputted.contains(footerText)) {
                    if (!outputted.isEmpty())
                        out.append("<hr/>");
                    appendFooterLines(out, footerText);
                    outputted.add(footerText);
                }
            }
        }
        if (!outputted.isEmpty()) {
            out.append("</div>");
        }
    }

    private String wrapBodyContent(String html, BookModel props, EditSession session) {
        Matcher bodyMatch = compilePattern("<body.*?>").matcher(html);
        StringBuffer replaced = new StringBuffer(html.length());

        // Each body tag gains the toolbar and an opening content div.
        while (bodyMatch.find()) {
            StringBuilder repl = new StringBuilder();
            repl.append(bodyMatch.group(0)).append(Constants.EOL);
            appendTopToolbar(repl, props, session);
            repl.append("<div id=\"content\">").append(Constants.EOL);
            bodyMatch.appendReplacement(replaced, Matcher.quoteReplacement(repl.toString()));
        }
        bodyMatch.appendTail(replaced);

        // Close the content div before the body ends
        return replaced.toString().replace("</body>", "</div>" + "\n" + "</body>");
    }

    private String expandCrossReferenceTags(String html, BookContent xhtml, ViewState iSet) {
        if (imagesEnabled && shouldShowImages(chapter)) {
            Pattern p = figurePattern();
            Matcher m = p.matcher(html);
            StringBuffer replaced = new StringBuffer(html.length());
            List<String> tokens;
            int lastEnd = 0;
            while (m.find()) {
                String tagBody = m.group(1);
                String lastPart = html.substring(lastEnd, m.start());
                String imgPath = "";
                String altText = "";
                String refPath = "";
                tokens = StringUtils.split(tagBody, '|');
                if (tokens != null) {
                    // Two forms are accepted: exactly two tokens with attribute text in the second
                    // (alt text first, src and ref read from the attributes), or positional tokens
                    // where the image is token 1, alt text token 5 and ref token 6.
                    if (tokens.size() == 2 && tokens.get(1).contains("=")) {
                        altText = tokens.get(0);
                        Attributes2 attr = new Attributes2(tokens.get(1), null);
                        imgPath = attr.has("src") ? attr.get("src") : "";
                        refPath = attr.has("ref") ? attr.get("ref") : "";
                    } else {
                        // A second token that is not an image type is discarded, so the first
                        // image-type token anywhere is used instead; with none, imgPath stays
                        // empty.
                        if (tokens.size() > 1) {
                            imgPath = tokens.get(1).trim();
                            if (!MediaType.isImage(imgPath))
                                imgPath = "";
                        }
                        // Fall back to the first token that names an image
                        if (StringUtils.isEmpty(imgPath)) {
                            for (String part : tokens) {
                                part = part.trim();
                                if (!MediaType.isImage(part)) continue;
                                imgPath = part;
                                break;
                            }
                        }
                        altText = tokens.size() > 5 ? tokens.get(5).trim() : "";
                        refPath = tokens.size() > 6 ? tokens.get(6).trim() : "";
                    }
                }
                String replacedTagStr = renderImage(xhtml, lastPart, imgPath, altText, refPath, iSet);
                String linkString = "" + replacedTagStr;
                m.appendReplacement(replaced, Matcher.quoteReplacement(linkString));
                lastEnd = m.end();
            }
            m.appendTail(replaced);
            html = replaced.toString();
        }
        // postProcess runs even when images are disabled.
        return postProcess(html);
    }

    private void appendFootnotes(List baseNotes, String noteType, Book module, EditSession session, StringBuilder out) {
        ViewState iSet = new ViewState();
        int j = 0;
        Iterator iterator = baseNotes.iterator();
        while (iterator.hasNext()) {
            Footnote n = (Footnote) iterator.next();
            // Ids run from 0 per note type, for example f0, f1 for footnotes and e0 for endnotes,
            // and all notes share one fresh ViewState.
            String noteId = noteType + j;
            out.append(Constants.EOL);
            out.append("<aside epub:type=\"footnote\" id=\"");
            out.append(noteId);
            out.append("\">");
            out.append("<div>");
            out.append("<sup>").append(n.getMarker()).append("</sup>");
            out.append(verseSpacer());
            out.append(renderFootnoteText(module, n, null, iSet));
            out.append("</div>");
            out.append("</aside>");
            j++;
        }
    }

    private void collectKeywordSection(Book module, String keycode, List lines, int idx) {
        // Compiled once and cached in the field. It captures the text between \k and \k* as the
        // key and everything after as the rest.
        if (keywordPattern == null)
            keywordPattern = compilePattern("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
        Matcher m = keywordPattern.matcher(keycode);
        Ref newRef;
        if (m.find()) {
            String keys = m.group(1);
            Section section = module.getKeywordSections().forKey(keys.trim());
            // The section starts with an "m" ref carrying the text of the line at idx; when the
            // pattern does not match, nothing is added.
            newRef = new Ref("m", "", ((Ref) lines.get(idx)).getText());
            section.getRefs().add(newRef);
            // Copy the following lines up to the next keyword marker
            for (int j = idx + 1; j < lines.size() && !((Ref) lines.get(j)).getText().contains("\\k"); j++) {
                newRef = new Ref((Ref) lines.get(j));
                section.getRefs().add(newRef);
            }
            // if last entry is a heading then delete it
            newRef = section.getRefs().getLast();
            // Only one trailing heading is removed, and only when the section ends with one.
            if (newRef != null && Rules.toItemKinds(getCatalog().findStyle(newRef.getStyle())).contains(ItemKind.SECTION_HEADING)) {
                section.getRefs().remove(newRef);
            }
        }
    }

    private boolean appendPlanProgress(InsertPosition pos, StringBuilder strbuf, BookContent xhtml, ViewState iSet) {
        boolean found = false;
        // The block appears at most once per ViewState: it is skipped once reversed is set, and
        // setting it is the last step after output.
        if ((pos == InsertPosition.AFTER || pos == InsertPosition.BOTTOM) && book.hasSearchResults() && !iSet.isReversed()) {
            PlanState planState = book.getSearchState();
            PlanEntry planEntry = planState.getCurrentEntry();
            if (!planEntry.isFinished() && planEntry.isStarted()) {
                ChapterRequest chapterRequest = planEntry.getReference();
                int verseNo = iSet.getConfig().getNumber();
                if (chapterRequest.isValid() && chapterRequest.getBookId().equalsIgnoreCase(iSet.getParent().getLabel()) && chapterRequest.contains(verseNo)) {
                    boolean isContinueReading = false;
                    boolean canDisplay = false;
                    // A request that ends after the current verse shows only at BOTTOM, as a
                    // continue-reading prompt.
                    if (chapterRequest.hasEnd() && verseNo < chapterRequest.getEnd()) {
                        if (pos == InsertPosition.BOTTOM) {
                            isContinueReading = true;
                            canDisplay = true;
                        }
                    } else {
                        // Otherwise it shows at BOTTOM for a non-partial request, or at either
                        // position when the subtitle parsed as a number equals the requested
                        // chapter.
                        if (pos == InsertPosition.BOTTOM && !chapterRequest.isPartial()) {
                            canDisplay = true;
                        } else if (StringUtils.toInt(iSet.getSubtitle()) == chapterRequest.getChapter()) {
                            canDisplay = true;
                        }
                        isContinueReading = false;
                    }
                    if (canDisplay) {
                        flushPendingParagraph(strbuf, iSet);

                        strbuf.append(openBlock("plan-progress-block", "plan-progress"));

                        String closeIconClass = "plan-close-icon " + iconDirection();
                        strbuf.append(openClassDiv(closeIconClass));

                        String closeImg = "<img src=\"" + closeIconName() + "\" />";
                        strbuf.append("<a href=\"PLAN-close\">");
                        strbuf.append(closeImg);
                        strbuf.append("</a>");
                        strbuf.append(closeDiv());

                        String planRef = book.formatReference(book.getCurrentBook(), planEntry.getReference());
                        boolean isLastInDay = planState.getPlan().isLastEntry(planEntry);
                        // The last entry of the day shows the plan-completed text and a view-plans
                        // link; other entries link to the next reading, or to the plan when none
                        // follows.
                        if (!isContinueReading) {
                            if (isLastInDay) {
                                strbuf.append(classedDiv("plan-progress-title", Constants.translate("Plans_Progress_Congratulations")));
                                strbuf.append(classedDiv("plan-progress-info", Constants.translate("Plans_Progress_Plan_Completed")));
                                String planId = book.getSession().getLanguage().getCode();
                                String planDesc = planState.getPlan().getTitles().forLanguage(planId);
                                strbuf.append(classedDiv("plan-progress-info", planDesc));
                                String thisLabel = Constants.translate("Plans_Button_View_Plans");
                                String thisLink = buttonLink(planProgressButtonClass(), "PLAN-view", thisLabel);
                                strbuf.append(thisLink);
                            } else {
                                strbuf.append(classedDiv("plan-progress-info", Constants.translate("Plans_Progress_Item_Completed")));
                                strbuf.append(classedDiv("plan-progress-reference", planRef));
                                PlanEntry nextEntry = planState.getDay().getNext(planEntry);
                                if (nextEntry != null) {
                                    String nextRef = book.formatReference(book.getCurrentBook(), nextEntry.getReference());
                                    strbuf.append("<hr/>");
                                    strbuf.append(classedDiv("plan-progress-info", Constants.translate("Plans_Progress_Next_Reading")));
                                    strbuf.append(classedDiv("plan-progress-reference", nextRef));

                                    String thisLabel = Constants.translate("Plans_Button_Next_Reading");
                                    String thisLink = buttonLink(planProgressButtonClass(), "PLAN-next", thisLabel);
                                    strbuf.append(thisLink);
                                } else {
                                    String thisLabel = Constants.translate("Plans_Button_View_Plan");
                                    String thisLink = buttonLink(planProgressButtonClass(), "PLAN-view", thisLabel);
                                    strbuf.append(thisLink);
                                }
                            }
                        } else {
                            strbuf.append(classedDiv("plan-progress-info", Constants.translate("Plans_Progress_Item_Reading")));
                            strbuf.append(classedDiv("plan-progress-reference", planRef));
                            String thisLabel = Constants.translate("Plans_Button_Continue_Reading");
                            String thisLink = buttonLink(planProgressButtonClass(), "PLAN-continue", thisLabel);
                            strbuf.append(thisLink);
                        }

                        strbuf.append(closeDiv());
                        iSet.setReversed(true);
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    private String linkImageFiles(String orig) {
        // The name part allows whitespace, so a match can begin at an earlier word: in "the
        // map.png" the whole phrase is one match. Only all-lower or all-upper extensions match.
        Pattern pImg = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG|gif|GIF)");
        StringBuffer replaced = new StringBuffer(orig.length());
        Matcher mImg = pImg.matcher(orig);
        while (mImg.find()) {
            String imgTag = mImg.group(0);
            // Names already used as a link target are left untouched
            if (orig.contains("href=\"" + imgTag + "\"")) continue;
            String imgLoc = findLinkTarget(StringUtils.getFileName(imgTag));
            // A name with no link target is replaced by an empty string, so it is removed from the
            // output.
            if (!StringUtils.isNotEmpty(imgLoc)) {
                imgLoc = "";
            }
            mImg.appendReplacement(replaced, Matcher.quoteReplacement(imgLoc));
        }
        mImg.appendTail(replaced);
        return replaced.toString();
    }

    private void appendNotes(Book module, EditSession session, StringBuilder out) {
        out.append(Constants.EOL);
        out.append("<div>&#160;</div>");
        out.append(Constants.EOL);

        // Footnotes are always written and endnotes only when present, so session must not be null
        // here.
        appendFootnotes(session.getNotes().getFootnotes(), "f", module, session, out);
        if (session.getNotes().hasEndnotes())
            appendFootnotes(session.getNotes().getEndnotes(), "e", module, session, out);
    }

    private void appendTitle(BookModel props, EditSession session) {
        String t = "";
        String prefix = props != null ? props.getPrefix() : "";
        if (session != null)
            t = session.isIntroduction() ? "i" : session.getChapterLabel();
        String title = prefix;
        if (session != null) {
            title = title + " " + t;
        }
        addHeadLine("<title>" + title + "</title>");
    }

    private boolean appendExtras(InsertPosition pos, StringBuilder strbuf, BookContent xhtml, ViewState iSet) {
        boolean found = false;
        if (pos == InsertPosition.AFTER && iSet.getConfig().hasExtras()) {
            int iChapter = StringUtils.toInt(iSet.getSubtitle());
            // Every block is attempted even after one succeeds; the result is true if any was
            // appended.
            for (ExtraBlock b : iSet.getConfig().getExtras())
                if (appendSidebarNote(b, strbuf, xhtml, iSet, iChapter))
                    found = true;
        }
        return found;
    }

    private String wrapRqSpans(Book module, BookModel props, String spanned, BookContent xhtml) {
        // Text without \rq or \+rq is returned unchanged, avoiding the regex pass.
        if (!spanned.contains("\\rq") && !spanned.contains("\\+rq"))
            return spanned;
        Matcher m;
        m = rqPattern().matcher(spanned);
        StringBuffer replaced = new StringBuffer(spanned.length());
        while (m.find()) {
            // An rq match without group 3 still yields an empty rq span.
            String s = m.group(3) != null ? m.group(3) : "";
            s = resolveReferencesSimple(s, xhtml, module, props);
            s = "<span class=\"rq\">" + s + "</span>";
            m.appendReplacement(replaced, Matcher.quoteReplacement(s));
        }
        m.appendTail(replaced);
        return replaced.toString();
    }

    private void renderChapterEnd() {
        appendHeader(book.getFirstBook());
    }
}
