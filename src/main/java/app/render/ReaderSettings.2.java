package app.render;

import annotations.Bookmark;
import annotations.BookmarkList;
import app.bible.navigation.Annotation;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookModel;
import app.bible.navigation.GlossaryIndex;
import core.AppConfig;
import core.DirectionUtils;
import core.TextEntry;
import css.CssMode;
import css.CssRule;
import css.CssStyle;
import css.TextOptions;
import data.IndexSet;
import fonts.FontSettings;
import markup.Attributes;
import output.Constants;
import output.OutputFormat;
import app.settings.NoteStyle;
import app.settings.ReaderConfig;
import app.settings.TextConfig;
import text.InsertPosition;
import util.StringUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Builds the page stylesheet, the footnote and glossary markup and the annotation notes,
// and inlines linked stylesheets.
public class ReaderSettings extends BaseRenderer {
    private ReaderConfig bookStore;
    private boolean footnotesEnabled;
    private boolean hasNotes;
    private boolean showGlossaryWords;
    private NoteStyle fontMetrics;

    private String chapterVerseSeparator;
    private String verseRangeSeparator;
    private boolean suppressMetadata;
    private BibleNavigator book;
    private Book currentModule = null;

    private Pattern emphasisPattern = null;

    private boolean chapterNumbersEnabled = true;
    private boolean indentPoetry = true;
    private boolean compact = false;

    private BookmarkList bookmarkList;
    private BookmarkList annotationList;

    private boolean plainMode;

    private String bodyClass;
    private final String wordStartChars;

    /**
     * Writes the page stylesheet to builder. includeBootstrap adds the font faces, every non-empty
     * stylesheet rule and the fixed rules below. javaCheckStyles passes the index set to
     * formatting and selects a line-based CSS mode instead of CSS_VARS.
     */
    private void appendPageStyles(StringBuilder builder, Book module, BookModel bookModel, boolean includeBootstrap, boolean javaCheckStyles) {
        String htmlOutputMode = null;

        if (includeBootstrap) {
            appendFontFaces(bookStore.getFonts(), getFontDirectory(), builder);
        }

        TextConfig bookTc = null;
        if (module != null) {
            bookTc = module.getTextConfig();
        }

        TextConfig modelTc = null;
        if ((bookModel != null) && !bookModel.getPageSettings().isEmpty()) {
            modelTc = bookModel.getPageSettings();
        }

        // Model page settings take precedence over the book's, and only when they are not empty.
        TextConfig tc = modelTc != null ? modelTc : bookTc;

        TextOptions options = bookStore.getStylesheet();
        CssStyle rule = options.findStyle("body");
        // When the body direction differs from the book's, the stylesheet is copied and normalized
        // before the edits below. Otherwise those edits go to the shared stylesheet itself.
        if ((rule != null) && (tc != null)) {
            if (DirectionUtils.fromCss(rule.getProperty("direction")) != tc.getDirection()) {
                // work on a copy so the shared stylesheet keeps its direction
                options = new TextOptions(bookStore.getStylesheet());
                options.normalize();
            }
        }

        rule = options.findStyle("body");
        if (rule != null) {
            if (tc != null) {
                rule.setProperty("direction", tc.getDirection().toCss());

                String fontFile = module.getFontFamily(bookModel);

                if (StringUtils.isNotEmpty(fontFile)) {
                    rule.setProperty("font-family", fontFile);
                }
            }

            // The stylesheet's own background-color is kept in htmlOutputMode and written back at
            // the end of this method.
            if (bodyClass != null) {
                htmlOutputMode = rule.getProperty("background-color");
                rule.setProperty("background-color", bodyClass);
            }

            // At full-screen width the font-size is dropped. Otherwise it is set in pixels from
            // computeImageWidth.
            if (isFullScreenWidth()) {
                rule.removeProperty("font-size");
            } else if (module != null) {
                int fontSize = computeImageWidth(module, bookModel);

                String s = fontSize + "px";
                rule.setProperty("font-size", s);

                int lineHeightPercent = computeScaledWidth(module, bookModel);

                // line-height is written only when computeScaledWidth's value differs from
                // computeIndent's.
                if (lineHeightPercent != computeIndent(module, bookModel)) {
                    rule.setProperty("line-height", lineHeightPercent + "%");
                }
            }
        }

        IndexSet iset = null;

        if (javaCheckStyles) {
            iset = bookStore.getIndexSet();
        }

        String imageDir = bookStore.getImageDirectory();
        // Defaults to CSS_VARS. With javaCheckStyles, HTML output gets multi-line rules and every
        // other format gets single-line rules.
        CssMode mode = CssMode.CSS_VARS;

        if (javaCheckStyles) {
            if (outputFormat == OutputFormat.HTML) {
                mode = CssMode.MULTI_LINE;
            } else {
                mode = CssMode.SINGLE_LINE;
            }
        }

        TextOptions moduleDefaults = null;
        TextOptions modelDefaults = null;
        TextOptions dest = new TextOptions();

        if (bookTc != null) {
            moduleDefaults = bookTc.getStylesheet();
        }

        if (modelTc != null) {
            modelDefaults = modelTc.getStylesheet();
        }

        for (CssRule originalRule : options) {
            String ruleName = originalRule.getSelector();
            if (originalRule.isEmpty() || !StringUtils.isNotEmpty(ruleName)) {
                continue;
            }

            CssRule mdRule = null;
            CssRule bookRule = null;
            if (moduleDefaults != null) {
                bookRule = moduleDefaults.findStyle(ruleName);
            }
            if (modelDefaults != null) {
                mdRule = modelDefaults.findStyle(ruleName);
            }

            // With bootstrap, the stylesheet rule is merged with the book and model overrides.
            // Without it, only the overrides are combined, and of the rules with no override only
            // body is kept.
            if ((mdRule != null) || (bookRule != null)) {
                CssRule combinedRule;
                if (includeBootstrap) {
                    combinedRule = TextOptions.merge(originalRule, bookRule, mdRule);
                } else {
                    combinedRule = TextOptions.combine(bookRule, mdRule);
                }
                dest.add(combinedRule);
            } else if (includeBootstrap || ruleName.equals("body")) {
                dest.add(originalRule);
            }
        }

        if (outputFormat != OutputFormat.APP) {
            dest.removeRule("div.selected");
        }

        if (!hasNotes && !isHasPreviewImage()) {
            dest.removeRule("span.wj");
        }

        if (!hasSetting("audio-highlight-phrase")) {
            dest.removeRule("highlighting");
        }

        // Gives the video block negative copies of the body margins so it reaches the page edges.
        // For example, margin-left "12px" on the body becomes "-12px" on div.video-block.
        if (hasSetting("video-full-screen-width")) {
            CssStyle body_div = dest.findStyle("body." + cssClassFor(bookModel));

            if (body_div != null) {
                String leftMargin = body_div.getProperty("margin-left");
                String rightMargin = body_div.getProperty("margin-right");
                CssStyle c_div = dest.findStyle("div.video-block");

                if (c_div != null) {
                    if (StringUtils.isNotEmpty(leftMargin)) {
                        c_div.setProperty("margin-left", "-" + leftMargin);
                    }

                    if (StringUtils.isNotEmpty(rightMargin)) {
                        c_div.setProperty("margin-right", "-" + rightMargin);
                    }
                }
            }
        }

        // Adds the font's language override and feature settings to each rule in options whose
        // font-family names a registered font.
        for (CssRule crule : options) {
            String fontFamily = crule.getProperty("font-family");

            if (StringUtils.isNotEmpty(fontFamily)) {
                FontSettings settings = bookStore.getFonts().findFont(fontFamily);

                if (settings != null) {
                    if (settings.hasLanguageOverride()) {
                        crule.setProperty("font-language-override", settings.getLanguageOverride());
                    }

                    if (settings.hasFeatureSettings()) {
                        crule.setProperty("font-feature-settings", settings.getFeatureSettings());
                    }
                }
            }
        }

        for (CssRule aDest : dest) {
            String src = aDest.format(iset, imageDir, mode, getCssOptions());

            if (isFullScreenWidth()) {
                // Strips declarations such as "direction: rtl;" from the formatted rule.
                src = src.replaceAll("direction:\\s*\\w*;", "");
            }

            if (StringUtils.isNotEmpty(src)) {
                appendLine(builder, src);
            }
        }

        if (includeBootstrap) {
            appendLine(builder, "img { max-width: 100%; }");
            appendLine(builder, ".txs { display: inline; }");

            // Formats not listed add nothing here.
            switch (outputFormat) {
                case APP:
                    appendLine(builder, "* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }");
                    break;
                case EPUB:
                    appendLine(builder, ".-epub-media-overlay-active { background-color: #FFFF99; }");
                    break;
                case HTML:
                    appendStyles(builder, module);
                    break;
            }

            addStyle(".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");
            addStyle(".float-left { float: left; overflow:hidden; }");
            addStyle(".float-right { float: right; overflow:hidden; }");
            addStyle(".plan-close-icon { height:30px; width:18px; margin-left:2px; margin-right:2px; }");
            addStyle(".icon-left { position: absolute; left:6px; }");
            addStyle(".icon-right { position: absolute; right:6px; }");

            appendLine(builder, "");
            appendLine(builder, ".video-container { position:relative; height:0; overflow:hidden; background-size:contain; background-repeat:no-repeat; background-position:center; }");
            // Percentage padding is relative to the width, so 56.25% (9/16) gives a 16:9 box.
            appendLine(builder, ".video-16-9 { padding-bottom:56.25%; }");
            appendLine(builder, ".video-youtube { padding-top:0px; }");
            appendLine(builder, ".video-vimeo { padding-top:0px; }");
            // The extra 16px and the 8px background offset leave an 8px inset on each side of the
            // 16:9 image.
            appendLine(builder, ".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}");
            appendLine(builder, ".video-jesus-no-calc { padding-top:0px; padding-bottom: 59%; background-position: 8px 8px; background-size: 95%;}");
            appendLine(builder, ".video-container iframe, .video-container object, .video-container embed { position:absolute; top:0; left:0; width:100%; height:100%; }");
            appendLine(builder, ".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }");
            appendLine(builder, ".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }");

            appendLine(builder, "");
            appendLine(builder, "@media (min-width: 500px) {");
            appendLine(builder, "    div.video-block {");
            appendLine(builder, "        max-width: 480px;");
            appendLine(builder, "        margin-left: auto;");
            appendLine(builder, "        margin-right: auto;");
            appendLine(builder, "    }");
            appendLine(builder, "}");

            appendLine(builder, "span.footnote > a:link { text-decoration: none; }");
            appendLine(builder, ".collapsible-button { cursor: pointer; padding: 12px; width: 100%; border: none; text-align: left; outline: none; }");
            // In the CSS these escapes are U+002B, the plus sign, on a closed section and U+2212,
            // the minus sign, once it is active.
            appendLine(builder, ".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; float: right; margin-left: 5px; }");
            appendLine(builder, ".active:after { content: '\\2212'; }");
            appendLine(builder, ".collapsible-element { padding: 0; max-height: 0; overflow: hidden; transition: max-height 0.2s ease-out; }");

            if (bookStore.getLayoutMode() == LayoutMode.VERSE_BY_VERSE) {
                // one style per extra book shown side by side, sized relative to the main book
                List<Book> bs = book.getSelectedBooks();
                // Index 0 is the main book, so each further book gets its own numbered rule.
                for (int i = 1; i < bs.size(); i++) {
                    Book b = bs.get(i);
                    String cssName = "div.verse-by-verse-" + i;

                    CssRule verseRule = bookStore.getStylesheet().getOrCreateRule(cssName);

                    // Looks up the model with the same label in this book. With no current model
                    // the label is null.
                    String bookFont = b.getFontFamily(b.findBookModel(bookModel != null ? bookModel.getLabel() : null));
                    if (StringUtils.isEmpty(bookFont)) {
                        if (bookStore.useDefaultFontFallback()) {
                            bookFont = bookStore.getFonts().getDefaultFont().getFamily();
                        }
                    }

                    if (StringUtils.isNotEmpty(bookFont)) {
                        verseRule.setProperty("font-family", bookFont);
                    }

                    int baseSize = module.getTextConfig().getFontSize();
                    // The size is a percentage of the main book's. A book at 16 beside a main book
                    // at 20 gives 80%, truncated toward zero.
                    int thisBookSize = (int) (b.getTextConfig().getFontSize() * 100.0 / baseSize);

                    verseRule.setProperty("font-size", thisBookSize + "%");
                    verseRule.setProperty("direction", b.getTextConfig().getDirection().toCss());

                    appendLine(builder, verseRule.format(iset, imageDir, mode, getCssOptions()));
                }
            }
        }

        // User styles come last so that, at equal specificity, they override the generated rules.
        if (!javaCheckStyles && includeBootstrap) {
            appendUserStyles(bookStore, builder);
        }

        // Puts back the background-color saved above, so the override applies only to this output.
        if (htmlOutputMode != null) {
            if (rule != null) {
                rule.setProperty("background-color", htmlOutputMode);
            }
        }
    }

    /**
     * Emits one note icon linked to N-n for each pending annotation, then clears the list so they
     * are emitted only once.
     */
    private void appendAnnotationNotes(StringBuilder builder, BookContent result) {
        if (annotationList != null) {
            for (Bookmark annotation : annotationList) {
                int footnote = result.addAnnotation(annotation);
                String incipit = "<img src=\"" + noteIconName() + "\" class=\"annotation-note\"/>";

                builder.append(wrapInSpan("note", "<a href=\"N-" + footnote + "\">" + incipit + "</a>"));
            }
            annotationList = null;
        }
    }

    /**
     * All four steps always run, with no short-circuit. Returns true if any of them added
     * something.
     */
    private boolean appendSections(InsertPosition position, StringBuilder builder, BookContent result, ViewState state) {
        boolean match = false;
        state.getSubtitle();

        if (appendExtras(position, builder, result, state)) {
            match = true;
        }

        if (appendMatchingNotes(position, builder, result, state)) {
            match = true;
        }

        if (appendCrossReferences(position, builder, result, state)) {
            match = true;
        }

        if (appendPlanProgress(position, builder, result, state)) {
            match = true;
        }

        return match;
    }

    /**
     * Replaces each footnote or endnote marker with a link to the note it registers in
     * bookContent. With footnotes off, the markers are stripped instead.
     */
    private String expandFootnotes(String s, BookModel key, BookContent bookContent) {
        if (!footnotesEnabled) {
            return stripFootnotes(s);
        }

        Matcher matcher = getFootnotePattern().matcher(s);
        StringBuffer sb = new StringBuffer(s.length());

        boolean identifiedByChapterVerse;

        while (matcher.find()) {
            String replacement = "";

            // A non-blank group 1 marks a note identified by chapter and verse, which is shown
            // with its keyword marker instead of the caller.
            identifiedByChapterVerse = StringUtils.isNotEmpty(StringUtils.trimToEmpty(matcher.group(1)));

            String marker = StringUtils.trimToEmpty(matcher.group(2));

            boolean isEndnote = matcher.group(3).contains("ef");

            String link = "";

            if (matcher.group(5) != null) {
                link = matcher.group(5).trim();
            }

            // With the module flag set, a "-" caller is treated as "+".
            if (link.equals("-")) {
                if (currentModule != null) {
                    if (currentModule.getConfig().hasFlag("footnote-caller-no-caller-to-auto")) {
                        link = "+";
                    }
                }
            }

            // A "-" caller means no caller mark. In the default note style such a note is neither
            // recorded nor shown unless it is identified by chapter and verse, and its marker is
            // replaced by an empty string.
            if (!(link.equals("-") && fontMetrics == NoteStyle.DEFAULT && !identifiedByChapterVerse)) {
                String fch = matcher.group(6);

                link = applyLabelStyle(link);

                int counter;

                // an optional \cat ...\cat* marker gives the note's category
                String category = "";
                // The marker is removed from the text of both kinds, but only endnotes keep the
                // category.
                Pattern p = Pattern.compile("\\\\cat (.*?)\\\\cat\\*");
                Matcher mc = p.matcher(fch);
                if (mc.find()) {
                    category = mc.group(1);
                    fch = fch.replace(mc.group(0), "");
                }

                String prefix;
                String refPrefix;

                if (isEndnote) {
                    if (identifiedByChapterVerse) {
                        // An endnote identified by chapter and verse keeps its text from the first
                        // \fk onward.
                        fch = fch.substring(fch.indexOf("\\fk"));
                    }

                    counter = bookContent.addEndnote(link, fch, key);
                    bookContent.getEndnote(counter).setCategory(category);

                    // App and HTML use the ids E-n and F-n. EPUB links to the anchors #en and #fn.
                    prefix = "E-";
                    refPrefix = "#e";
                } else {
                    counter = bookContent.addFootnote(link, fch, key);

                    prefix = "F-";
                    refPrefix = "#f";
                }

                // Formats not listed leave the replacement empty, which removes the marker.
                switch (outputFormat) {
                    case APP: {
                        boolean internalLinks;

                        if (currentModule != null) {
                            AppConfig config = currentModule.getConfig();
                            internalLinks = config != null && config.getBoolean("study-bible-footnote-keyword-links");
                        } else {
                            internalLinks = false;
                        }

                        if (identifiedByChapterVerse && internalLinks) {
                            replacement = wrapInSpan("k footnote", "<a href=\"" + prefix + counter + "\">" + marker + "</a>");
                        } else {
                            replacement = wrapInSpan("footnote", "<a href=\"" + prefix + counter + "\"><sup>" + link + "</sup></a>");
                        }
                        break;
                    }
                    case HTML:
                        if (identifiedByChapterVerse) {
                            replacement = "<span class=\"k footnote selectable\" id=\"" + prefix + counter + "\">" + marker + "</span>";
                        } else {
                            replacement = "<span class=\"footnote selectable\" id=\"" + prefix + counter + "\"><sup>" + link + "</sup></span>";
                        }
                        break;
                    case EPUB:
                        if (identifiedByChapterVerse) {
                            replacement = wrapInSpan("k footnote", "<a epub:type=\"noteref\" href=\"" + refPrefix + counter + "\">" + marker + "</a>");
                        } else {
                            replacement = wrapInSpan("footnote", "<sup><a epub:type=\"noteref\" href=\"" + refPrefix + counter + "\">" + link + "</a></sup>");
                        }
                        break;
                }
            }

            // quoteReplacement keeps any $ and \ in the note markup literal.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    private void appendDropCap(StringBuilder builder, ViewState state) {
        if (isShowChapterNumbers(state.getParent())) {
            builder.append(wrapInClass("c-drop", state.getLanguageCode()));
            builder.append(" ");
        }
    }

    private String renderSegment(Book book, Annotation annotation, BookContent result, String segment, ViewState state) {
        StringBuilder builder = new StringBuilder();
        builder.setLength(0);

        String html;

        html = annotateGlossary(book, segment, result);
        // Set before fixTypography so the later steps for this segment see this book.
        currentModule = book;

        html = fixTypography(html, result, state);

        builder.append(html);
        return builder.toString();
    }

    /**
     * Rewrites each linked .css file that the model holds and acceptAll admits, either inline as a
     * style element or as a link under css/. Every other link tag is left as it was.
     */
    private String inlineStylesheets(String result, BookModel currentModel) {
        Pattern pattern = compilePattern("<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?");
        Matcher matcher = pattern.matcher(result);

        StringBuffer sb = new StringBuffer(result.length());

        while (matcher.find()) {
            String filename = matcher.group(1);
            String r = "";
            String type = StringUtils.getExtension(filename);
            StringBuilder ar = new StringBuilder();

            if (type.equalsIgnoreCase("css")) {
                filename = StringUtils.getFileName(filename);

                // The file is looked up by the name getFileName returns.
                TextEntry ce = currentModel.getFiles().findFile(filename);
                if (ce != null) {
                    if (acceptAll(filename)) {
                        if (isInlineStyles()) {
                            ar.append("<style>");
                            ar.append(Constants.LINE_BREAK);

                            // A file with no text still gives an empty style element.
                            if (ce.hasText()) {
                                ar.append(ce.getText());
                            }

                            ar.append("</style>");
                            r = ar.append(Constants.LINE_BREAK).toString();
                        } else {
                            ar.append("<link rel=\"stylesheet\" ");
                            ar.append("href=\"");
                            ar.append("css/");
                            ar.append(filename);
                            ar.append("\" type=\"text/css\" />");

                            r = ar.toString();
                        }
                    } else {
                        r = matcher.group(0);
                    }
                } else {
                    r = matcher.group(0);
                }
            } else {
                r = matcher.group(0);
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(r));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Turns \w and \+w word markers into plain words, adding a glossary link where the word or its
     * lemma is in the book's glossary.
     */
    private String annotateGlossary(Book book, String text, BookContent finalContent) {
        // Text with no word markers is returned unchanged, without running the regex.
        if (!text.contains("\\w") && !text.contains("\\+w")) return text;

        GlossaryIndex glossaryIndex = null;
        if (book != null) {
            glossaryIndex = book.getGlossary();
        }

        Pattern pattern = getWordPattern();
        Matcher matcher = pattern.matcher(text);

        StringBuffer sb = new StringBuffer(text.length());

        while (matcher.find()) {
            String filename = "";

            if (matcher.group(3) != null) {
                filename = matcher.group(3);
            }

            int xref = -1;

            if (showGlossaryWords && (glossaryIndex != null)) {
                Attributes attribs = new Attributes(matcher.group(5), "lemma");
                // A lemma attribute takes precedence over the word itself for the lookup.
                if (attribs.has("lemma")) {
                    xref = glossaryIndex.findIndex(attribs.get("lemma"));
                } else {
                    xref = glossaryIndex.findIndex(filename);
                }
            }

            // Without a glossary match, or in formats not listed, only the bare word is kept and
            // the marker is dropped.
            if (xref >= 0) {
                switch (outputFormat) {
                    case APP: {
                        // The link names the book by its index in the navigator's list and the
                        // entry by its glossary index, for example G-2-15.
                        int index = this.book.getBooks().indexOf(book);
                        String reference = "G-" + index + "-" + xref;
                        filename = wrapInSpan("glossary", "<a href=\"" + reference + "\">" + filename + "</a>");
                        break;
                    }
                    case HTML: {
                        if (finalContent != null) {
                            finalContent.addGlossaryReference(xref);
                        }

                        filename = "<span class=\"footnote selectable\" id=\"G-" + xref + "\">" + filename + "</span>";
                    }
                }
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(filename));
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

}
