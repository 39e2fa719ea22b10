package app.render;

import app.bible.navigation.Annotation;
import app.bible.navigation.AudioInfo;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import app.bible.navigation.EditSession;
import app.bible.navigation.PageTimer;
import app.bible.navigation.Ref;
import app.bible.navigation.RefBuilder;

import catalog.AttributeParser;
import catalog.ItemKind;

import config.AppConfig;
import config.MediaFile;

import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import media.Insertion;
import media.VideoItem;

import output.Constants;
import output.OutputFormat;

import app.settings.NoteStyle;
import app.settings.ReaderConfig;
import app.settings.TextConfig;
import settings.TextStyle;

import text.Alignment;
import text.StringUtils;

// HTML rendering helpers for navigation bars, footnotes, verses, media and page bodies.
public class ReaderSettings extends BaseRenderer {
   private ReaderConfig bookStore;
   private ChapterSection[] footers;
   private boolean footnotesEnabled;
   private boolean crossRefsEnabled;
   private boolean scriptureRefsEnabled;
   private boolean redLettersEnabled;
   private boolean showGlossaryWords;
   private boolean explanatoryTextBox;
   private boolean explanatoryTextCollapsible;
   private boolean showIllustrationsUnused;
   private NoteStyle footnoteStyle;
   private NoteStyle crossRefSymbolStyle;
   private String footnoteCallerSymbol;
   private String crossRefCallerSymbol;
   private String audioPhraseEndChars;
   private String closeQuotes;
   private String chapterVerseSeparator;
   private String chapterRangeSeparator;
   private String verseRangeSeparator;
   private String verseListSeparator;
   private String extraMaterial;
   private boolean hasScriptureLinks;
   private BibleNavigator navigator;
   private BookModel chapter = null;
   private Book currentModule = null;
   private boolean chapterNumbersEnabled = true;
   private boolean showVerseNumbers = true;
   private boolean showIllustrations = false;
   private boolean zoomIllustrations = false;
   private boolean compact = false;
   private List anchorIds = null;
   private int counter = 0;
   private String pendingText = "";
   private final DecimalFormat decimalFormat;

   private void appendNavigationBlock(StringBuilder builder, BookModel model, EditSession page, String suffix) {
      appendNavigationHtml(builder, model, page, suffix, this.getPreviousBookLink(), this.getPreviousChapterLink(),
            this.getNextBookLink(), this.getNextChapterLink());
   }

   /**
    * Renders a footnote's marker runs as spans inside footnote-p divs. Group 1 of the pattern is
    * the marker and group 2 its text. currentModule is swapped to book for the duration and
    * restored before returning.
    */
   private String processFootnotes(Annotation annotation, BookContent content, Book book, Pattern pattern, String fallbackTag, ViewState state) {
      String text = annotation.getText();
      Matcher matcher = pattern.matcher(text);
      StringBuffer sb = new StringBuffer(text.length());
      this.hasScriptureLinks = false;
      Book prevModule = this.currentModule;
      this.currentModule = book;
      // This reloads the separators, note symbols and flags from the book's config before any link
      // is resolved.
      loadSettings(book, null);
      sb.append(openDiv("footnote-p"));
      String prefix = "";
      while (matcher.find()) {
         String tag = matcher.group(1);
         String content2 = matcher.group(2);
         // A closing marker such as "fq*" carries no style of its own, so the text after it takes
         // fallbackTag.
         if (tag.endsWith("*")) {
            tag = fallbackTag;
         } else {
            // Only one leading space or no-break space is dropped, the one that follows the
            // marker.
            if (content2.startsWith(" ") || content2.startsWith("\u00A0")) {
               content2 = content2.substring(1);
            }
            if (tag.equals("xt") || tag.equals("+xt")) {
               // The text is rewrapped in \xt ... \xt* so the link pattern, which expects the
               // delimiters, can match it. Groups 2 and 3 are the visible reference and its
               // attribute container.
               String linkText = "\\xt " + content2 + "\\xt*";
               Matcher linkMatcher = getLinkPattern().matcher(linkText);
               StringBuffer sb2 = new StringBuffer(content2.length());
               while (linkMatcher.find()) {
                  String refText = linkMatcher.group(2);
                  String container = linkMatcher.group(3);
                  String href = new AttributeParser(container, "link-href").get("link-href");
                  // With a link-href attribute, the href is resolved and the visible text is
                  // passed along as originalhref. Without one, the text itself is the reference
                  // and originalhref is null.
                  String linkRef = StringUtils.isNotEmpty(href) ? href : refText;
                  String originalhref = StringUtils.isNotEmpty(href) ? refText : null;
                  // The book's own separators are saved so they can be put back after each
                  // explicit link.
                  String savedCV = this.chapterVerseSeparator;
                  String savedV = this.verseRangeSeparator;
                  // Explicit link targets are always written with the default separators
                  if (StringUtils.isNotEmpty(href)) {
                     setVerseSeparator(":");
                     setVerseRangeSeparator("-");
                  }
                  String resolved = resolveLinks(linkRef, content, book, annotation.getBook(), originalhref);
                  // quoteReplacement keeps any "$" or "\" in the rendered link from being read as
                  // a group reference.
                  linkMatcher.appendReplacement(sb2, Matcher.quoteReplacement(resolved));
                  if (StringUtils.isNotEmpty(href)) {
                     setVerseSeparator(savedCV);
                     setVerseRangeSeparator(savedV);
                  }
               }
               linkMatcher.appendTail(sb2);
               content2 = sb2.toString();
               // This is set for any xt marker, even one where no link matched.
               this.hasScriptureLinks = true;
            } else {
               content2 = expandMacros(book, this.chapter, content2, content, state);
            }
         }
         // "fp" closes the current paragraph and opens a new one. Its text takes the last non-fp
         // marker as its class, or an empty class if no marker came first.
         String result = tag.equals("fp")
            ? closeDiv() + openDiv("footnote-p") + span(prefix, content2)
            : span(tag, content2);
         matcher.appendReplacement(sb, Matcher.quoteReplacement(result));
         if (!tag.equals("fp")) {
            prefix = tag;
         }
      }
      matcher.appendTail(sb);
      // This closes the div opened before the loop. Each "fp" closes and reopens a div, so the div
      // count stays balanced.
      StringBuffer result = sb.append(closeDiv());
      this.currentModule = prevModule;
      return result.toString();
   }

   // Maps the reference through the source book's scheme and then into the section's book.
   private ChapterRequest findBookmark(BookModel model, EditSession page, ChapterSection section, String verse) {
      String name = model.getLabel();
      int chapter = page.getNumber();
      ChapterRequest candidate = new ChapterRequest(name, chapter, verse);
      // mapped is null when the source book has no scheme; the unmapped request is then used as
      // the source.
      ChapterRequest mapped = model.hasPronunciation() ? model.getPronunciation().toDefault(candidate) : null;
      ChapterRequest source = mapped != null ? mapped : candidate;
      return section.getBook().hasPronunciation() ? section.getBook().getPronunciation().fromDefault(source) : mapped;
   }

   /**
    * The pending paragraph is flushed first so the video is not emitted inside it. The title is
    * cleared only after appendMedia, because appendMedia reads it.
    */
   private void appendVideo(StringBuilder builder, BookContent content, ViewState state) {
      flushPendingParagraph(builder, state);
      this.appendMedia(builder, content, state);
      state.setShowDetail(true);
      state.clearTitle();
   }

   /**
    * Emits, in order: previous-book button, previous-chapter button, book selector, chapter
    * selector, next-chapter button, next-book button. suffix becomes the div's class.
    */
   public static void appendNavigationHtml(
        StringBuilder builder,
        BookModel model,
        EditSession page,
        String suffix,
        String prevBookHref,
        String prevChapterHref,
        String nextBookHref,
        String nextChapterHref
    ) {
        String bookName = model.getPrefix();
        // Book buttons appear on both sides when either book link is non-empty. The same holds for
        // chapter buttons.
        boolean hasBookLinks = StringUtils.isNotEmpty(prevBookHref) || StringUtils.isNotEmpty(nextBookHref);
        boolean hasChapterLinks = StringUtils.isNotEmpty(prevChapterHref) || StringUtils.isNotEmpty(nextChapterHref);
        builder.append("<div class=\"");
        builder.append(suffix);
        builder.append("\">");
        builder.append(Constants.NEWLINE);
        if (hasBookLinks) {
            builder.append("  ");
            Constants.appendWrapped(
                builder,
                "button",
                "<a href='" + prevBookHref + "' title='" + Constants.getText("Navigation_Previous_Book") + "'>&nbsp;&lt;&lt;&nbsp;</a>"
            );
            builder.append(Constants.NEWLINE);
        }
        if (hasChapterLinks) {
            builder.append("  ");
            Constants.appendWrapped(
                builder,
                "button",
                "<a href='" + prevChapterHref + "' title='" + Constants.getText("Navigation_Previous_Chapter") + "'>&nbsp;&nbsp;&lt;&nbsp;&nbsp;</a>"
            );
            builder.append(Constants.NEWLINE);
        }
        builder.append("  ");
        String bookDisplay = "&nbsp;&nbsp;" + bookName + "&nbsp;&nbsp;";
        // The book name becomes a menu toggle only when there are book links to move between.
        if (hasBookLinks) {
            builder.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">");
            builder.append(bookDisplay);
            builder.append("</a></span>");
        } else {
            builder.append("<span id=\"book-selector\">");
            builder.append(bookDisplay);
            builder.append("</span>");
        }
        builder.append(Constants.NEWLINE);
        // A null page omits the chapter selector entirely. An introduction page shows "i" instead
        // of its label.
        if (page != null) {
            String chapterDisplay = "&nbsp;&nbsp;" + (page.isIntroduction() ? "i" : page.getLabel()) + "&nbsp;&nbsp;";
            if (hasChapterLinks) {
                // The onclick passes the page-script variables chapters, hasIntro and baseRef by
                // name.
                builder.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">");
                builder.append(chapterDisplay);
                builder.append("</a></span>");
            } else {
                builder.append("<span id=\"chapter-selector\">");
                builder.append(chapterDisplay);
                builder.append("</span>");
            }
            builder.append(Constants.NEWLINE);
        }
        if (hasChapterLinks) {
            builder.append("  ");
            Constants.appendWrapped(
                builder,
                "button",
                "<a href='" + nextChapterHref + "' title='" + Constants.getText("Navigation_Next_Chapter") + "'>&nbsp;&nbsp;&gt;&nbsp;&nbsp;</a>"
            );
            builder.append(Constants.NEWLINE);
        }
        if (hasBookLinks) {
            builder.append("  ");
            Constants.appendWrapped(
                builder,
                "button",
                "<a href='" + nextBookHref + "' title='" + Constants.getText("Navigation_Next_Book") + "'>&nbsp;&gt;&gt;&nbsp;</a>"
            );
            builder.append(Constants.NEWLINE);
        }
        builder.append("</div>");
        builder.append(Constants.NEWLINE);
    }

   public static String formatVerseNumber(Book book, BookModel prop, int number) {
      // Locale.US keeps the digits ASCII whatever the default locale is. The book then applies its
      // own verse formatting.
      return book.formatVerse(prop, String.format(Locale.US, "%d", Integer.valueOf(number)));
   }

   private int getHeadingLevel() {
      int main = 3;
      return main;
   }

   private boolean isImageFile(String src) {
      // The match ignores case and covers png, jpg and jpeg only. resolveImageSources also accepts
      // gif.
      String byFilePath = StringUtils.getExtension(src);
      byFilePath = byFilePath.equalsIgnoreCase("png")
         || byFilePath.equalsIgnoreCase("jpg")
         || byFilePath.equalsIgnoreCase("jpeg") ? "true" : "false";
      return Boolean.parseBoolean(byFilePath);
   }

   /**
    * With a null module, every field keeps its previous value, including showVerseNumbers.
    * setQuoteMarks still runs, receiving null.
    */
   private void loadSettings(Book module, BookModel chapterTokens) {
      if (module != null) {
         AppConfig settings = module.getConfig();
         this.scriptureRefsEnabled = settings.getBoolean("show-scripture-refs");
         setVerseSeparator(settings.getString("ref-chapter-verse-separator", ":"));
         setVerseRangeSeparator(settings.getString("ref-verse-range-separator", "-"));
         this.chapterRangeSeparator = settings.getString("ref-chapter-range-separator", "\u2014");
         this.verseListSeparator = settings.getString("ref-verse-list-separator", ",");
         this.extraMaterial = settings.getString("ref-extra-material", "");
         this.footnotesEnabled = settings.getBoolean("show-footnotes");
         this.footnoteStyle = module.getFootnoteStyle();
         NoteStyle defaultStyle = NoteStyle.DEFAULT;
         this.footnoteCallerSymbol = settings.getString("footnote-caller-symbol", defaultStyle.getSymbol());
         this.crossRefsEnabled = settings.getBoolean("show-cross-refs");
         this.crossRefSymbolStyle = module.getCrossRefStyle();
         this.crossRefCallerSymbol = settings.getString("crossref-caller-symbol", defaultStyle.getSymbol());
         this.explanatoryTextBox = settings.getBoolean("study-bible-explanatory-text-box");
         this.explanatoryTextCollapsible = settings.getBoolean("study-bible-explanatory-text-collapsible");
         // Sorting precedes escaping. Both run only when extra material is configured.
         if (StringUtils.isNotEmpty(this.extraMaterial)) {
            sortLongestFirst();
            escapeRegexChars();
         }
         this.showVerseNumbers = isShowVerseNumbers(chapterTokens);
      }
      setQuoteMarks(module);
   }

   private void appendManifestLinks(StringBuilder builder) {
      this.appendLine(builder, "");
      this.appendLine(builder, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
      this.appendLine(builder, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
      this.appendLine(builder, "");
   }

   private String formatSeconds(int milliseconds) {
      double seconds = (double)milliseconds / 1000.0;
      // The comma is replaced so the decimal separator is always a dot, whatever the format's
      // locale. For example, 1500 ms becomes 1.5 seconds before formatting.
      return this.decimalFormat.format(seconds).replace(',', '.');
   }

   private String verseSpacer() {
      return span("vsp", nbsp);
   }

   // True when a verse marker or the end of the list comes before any text.
   private boolean isLastInSection(RefBuilder list, int index) {
      while (true) {
         Ref ref = (Ref)list.get(index);
         if (index >= list.size() || ref.getMarker().equals("v")) {
            return true;
         }

         if (ref.hasText()) {
            return false;
         }

         index++;
         if (index >= list.size()) {
            return true;
         }
      }
   }

   private void readDisplayFlags() {
      this.chapterNumbersEnabled = this.hasSetting("show-chapter-numbers");
      this.showIllustrations = this.hasSetting("show-illustrations");
      this.zoomIllustrations = this.hasSetting("zoom-illustrations");
      // Red letters need both the words-of-Jesus setting and the display setting.
      this.redLettersEnabled = this.hasSetting("wj-enabled") && this.hasSetting("show-red-letters");
      this.showGlossaryWords = this.hasSetting("show-glossary-words");
      // Every non-plain target is compact. Compact mode turns zero-width spaces into <wbr>.
      this.compact = this.bookStore.getExport().getTarget().isPlain() ? false : true;
   }

   private void appendStyles(Book bb, BookModel dc) {
      this.writeLine("<style type=\"text/css\">");
      this.appendNodeContents(this.output, bb, dc);
      this.writeLine("</style>");
   }

   public static String stripTildes(String string) {
      return string.replace('~', ' ');
   }

   /**
    * Returns false without an entry. Otherwise it is true only for an introduction with
    * ref-parse-introductions, or for content with no config or a glossary parent when
    * ref-parse-glossary is set.
    */
   private static boolean hasParsableReferences(ViewState state) {
      boolean result = state.hasEntry();
      if (result) {
         result = false;
         if (state.isIntroduction() && state.getEntry().getConfig().getBoolean("ref-parse-introductions")) {
            result = true;
         }

         if ((!state.hasConfig() || state.getParent().isGlossaryBook()) && state.getEntry().getConfig().getBoolean("ref-parse-glossary")) {
            result = true;
         }
      }

      return result;
   }

   // Removes trailing section headings and empty items from the end of the list.
   private void trimTrailingHeadings(RefBuilder list) {
      if (!list.isEmpty()) {
         int index = list.size();

         while (true) {
            index--;
            Ref ref = (Ref)list.get(index);
            AbstractCollection kinds = this.getCatalog().getKinds(ref.getMarker());
            // Headings are removed even when they have text. The loop stops at the first
            // non-heading item that has text.
            if (!kinds.contains(ItemKind.SECTION_HEADING) && ref.hasText()) {
               return;
            }

            list.remove(list.size() - 1);
            if (list.isEmpty()) {
               return;
            }

            // The index is reset to the new size, so each pass inspects the current last item.
            index = list.size();
         }
      }
   }

   private void appendTopToolbar(StringBuilder builder, BookModel model, EditSession page) {
      // Toolbar and menu placeholders are emitted only in inline mode. The two empty menu divs
      // come before the toolbar.
      if (this.isInlineMode()) {
         builder.append("<div id=\"book-menu\"></div>");
         builder.append(Constants.NEWLINE);
         builder.append("<div id=\"chapter-menu\"></div>");
         builder.append(Constants.NEWLINE);
         builder.append(Constants.NEWLINE);
         builder.append("<div id=\"toolbar-top\">");
         builder.append(Constants.NEWLINE);
         this.appendNavigationBlock(builder, model, page, "navigation-top");
         builder.append("</div>");
         builder.append(Constants.NEWLINE);
         builder.append(Constants.NEWLINE);
      }
   }

   /**
    * The order matters. Index, figure and inline-format expansion run before the character
    * replacements, so markers they consume are not altered first. The contains checks skip regex
    * work when a character is absent.
    */
   private String fixTypography(String text0, BookContent textInputData, ViewState state) {
      if (text0.contains("[")) {
         text0 = this.renderWithIndex(text0, "text", textInputData);
      }

      if (text0.contains("\\fig")) {
         text0 = this.expandFigures(text0, textInputData, state);
      }

      if (text0.contains("\\")) {
         text0 = this.applyInlineFormats(text0);
      }

      if (text0.contains("~")) {
         // Tildes become non-breaking spaces here. stripTildes turns them into plain spaces
         // instead.
         text0 = text0.replaceAll("~", nbsp);
      }

      if (text0.contains("\u00A0")) {
         text0 = text0.replaceAll("\u00A0", nbsp);
      }

      if (this.compact && text0.contains("\u200B")) {
         text0 = text0.replaceAll("\u200B", "<wbr>");
      }

      // A space just inside guillemets, or just before "?" or "!", is made non-breaking so the
      // mark cannot wrap onto its own line.
      if (text0.contains("\u00AB ")) {
         text0 = text0.replaceAll("\u00AB ", "\u00AB" + nbsp);
      }

      if (text0.contains(" \u00BB")) {
         text0 = text0.replaceAll(" \u00BB", nbsp + "\u00BB");
      }

      if (text0.contains(" ?")) {
         // "?" is escaped because replaceAll takes a regex.
         text0 = text0.replaceAll(" \\?", nbsp + "?");
      }

      if (text0.contains(" !")) {
         text0 = text0.replaceAll(" !", nbsp + "!");
      }

      if (text0.contains("//")) {
         text0 = this.stripSlashSeparators(text0);
      }

      if (text0.contains("\\zbr")) {
         text0 = this.replaceLineBreaks(text0);
      }

      return text0;
   }

   private boolean isIgnoredChar(char char0, String extraChars) {
      boolean ignored = false;
      // Returns false whenever no phrase-end characters are loaded. extraChars only widens the
      // set.
      if (this.audioPhraseEndChars != null) {
         ignored = StringUtils.isNotEmpty(extraChars)
            ? (this.audioPhraseEndChars + extraChars).indexOf(char0) >= 0
            : this.audioPhraseEndChars.indexOf(char0) >= 0;
      }

      return ignored;
   }

   private void appendVerseByVerse(StringBuilder builder, BookContent content, ViewState pageContext) {
      if (this.footers != null && this.footers.length > 0) {
         this.openBlock(builder, "verse-by-verse-block");
         // The number counts every slot, including null or disabled ones, so each block's 1-based
         // number matches its position in footers.
         int index = 1;

         for (ChapterSection section : this.footers) {
            if (section != null && section.isEnabled()) {
               this.renderVerseBlock(index, section, builder, content, pageContext);
            }

            index++;
         }

         // The block is emitted whenever footers is non-empty, even if no section in it is
         // enabled.
         this.closeBlock(builder);
      }
   }

   private String audioPath(BookModel model, EditSession prop) {
      String string = "";
      AudioInfo audio = model.getCurrentChapter(prop);
      if (audio != null && audio.hasAudio()) {
         // Only the first file of a list is used.
         MediaFile mediaFile = audio.hasFileList() ? (MediaFile)audio.getFiles().get(0) : audio.getFile();
         string = mediaFile.getFileName();
         AppConfig settings = this.navigator.getSettings().getConfig();
         if (settings.getValue("export-html-audio-path-type").equals("path")) {
            // In "path" mode, only the file name is kept and the configured folder replaces its
            // directory.
            string = settings.getValue("export-html-audio-path") + "/" + StringUtils.getFileName(string);
         } else {
            boolean hasSeparator = string.contains("\\") || string.contains("/");
            if (!hasSeparator && StringUtils.isNotEmpty(this.getAudioFolder())) {
               string = this.getAudioFolder() + "/" + string;
            }

            string = "file://" + string.replace('\\', '/');
         }
      }

      return string;
   }

   private boolean isCurrentBookmark(Book module, BookModel book, EditSession chapterCursor, Insertion link) {
      boolean matches = false;
      if (link.isReference()) {
         ChapterRequest bookmark;
         if (link.hasParsed()) {
            // The parsed target is cached on the link, so each link's target is parsed once.
            bookmark = (ChapterRequest)link.getParsed();
         } else {
            bookmark = new ChapterRequest(link.getTarget());
            link.setParsed(bookmark);
         }

         // A reference naming no module counts as the current module. The verse is not compared.
         boolean sameModule = !bookmark.hasModule() || bookmark.getModule().equals(module.getId());
         if (sameModule && bookmark.getBookId().equals(book.getLabel()) && bookmark.getChapter() == chapterCursor.getNumber()) {
            matches = true;
         }
      }

      return matches;
   }

   private String resolveImageSources(Book entry, BookModel parent, String html) {
      StringBuffer sb = new StringBuffer(html.length());
      // Matches src or SRC, not mixed case, with either quote. The value match is non-greedy.
      Pattern srcPattern = compilePattern("(?:src|SRC)=[\"\'](.*?)[\"\']");
      Matcher srcMatcher = srcPattern.matcher(html);
      while (srcMatcher.find()) {
         String srcValue = srcMatcher.group(1);
         String extension = StringUtils.getExtension(srcValue);
         String replacement;
         if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg")
               || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("gif")) {
            // Only the file name is kept before resolving, and the rewritten attribute always uses
            // double quotes. Other extensions are left exactly as matched.
            srcValue = StringUtils.getFileName(srcValue);
            srcValue = this.resolveImagePath(srcValue, entry, parent);
            replacement = "src=\"" + srcValue + "\"";
         } else {
            replacement = srcMatcher.group(0);
         }
         srcMatcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
      }
      srcMatcher.appendTail(sb);
      return sb.toString();
   }

   private void appendVerseNumber(String label, StringBuilder html, ViewState pageContext) {
      if (this.showVerseNumbers) {
         boolean addlink = false;
         boolean isAyah = false;
         Book entry = pageContext.getEntry();
         BookModel parent = pageContext.getParent();
         String verseNo = entry.formatVerse(parent, label);
         String tag = "v";
         TextConfig textstyle = entry.getTextConfig(parent);
         boolean extendedref = verseNo.contains("-");
         if (textstyle.getStyle() == TextStyle.END_OF_AYAH) {
            isAyah = true;
            // End-of-ayah style prefixes a right-to-left mark and the ayah sign. In a range, each
            // hyphen is also followed by an ayah sign and preceded by the mark unless one is
            // already there.
            verseNo = "&#x200f;&#x06dd;" + verseNo;
            if (extendedref) {
               verseNo = verseNo.replace(
                  "-",
                  verseNo.contains("&#x200f;-") ? "-&#x06dd;" : "&#x200f;-&#x06dd;"
               );
            }
         } else if (textstyle.isRightToLeft() && textstyle.getAlignment() == Alignment.DEFAULT) {
            // Right-to-left text with default alignment gets the mark before the number and before
            // a range hyphen, so the digits are not reordered.
            verseNo = "&#x200f;" + verseNo;
            if (extendedref && !verseNo.contains("&#x200f;-")) {
               verseNo = verseNo.replace("-", "&#x200f;-");
            }
         }
         if (outputFormat == OutputFormat.APP) {
            addlink = true;
         }
         if (addlink) {
            // The link target uses the raw label, not the formatted number. Only APP output gets
            // the link.
            html.append("<a href=\"V-");
            html.append(label);
            html.append("\" class=\"");
            html.append("verse-link");
            html.append("\">");
         }
         if (isAyah) {
            tag += " ayah";
         }
         html.append(span(tag, verseNo));
         if (addlink) {
            html.append("</a>");
         }
         String verseSpacer = this.verseSpacer();
         html.append(verseSpacer);
      }
   }

   private void resetCounter() {
      counter = 0;
   }

   private void appendMedia(StringBuilder builder, BookContent content, ViewState state) {
      String mediaName = state.getTitle().trim();

      VideoItem videoItem = this.navigator.getVideos().find(mediaName);
      if (videoItem != null) {
         // A title found in the video list is rendered by appendVideoBlock. Any other title is
         // turned into a URL and embedded in a 16:9 iframe container.
         this.appendVideoBlock(builder, videoItem, content, state);
      } else {
         mediaName = VideoItem.buildUrl(mediaName, false, this.navigator.getSession().getConfig());
         builder.append(Constants.NEWLINE);
         builder.append(Constants.NEWLINE);
         builder.append(openDiv("video-block"));
         builder.append(openDiv("video-container video-16-9"));
         builder.append(Constants.NEWLINE);
         builder.append("  <iframe width=\"420\" src=\"");
         builder.append(mediaName);
         builder.append("\" ");
         builder.append("frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen>");
         builder.append("</iframe>");
         builder.append(Constants.NEWLINE);
         builder.append(closeDiv());
         builder.append(closeDiv());
         builder.append(Constants.NEWLINE);
      }
   }

   private String renderChapter(Book book, BookModel model, EditSession page) {
      OutputFormat format = outputFormat;
      boolean isHtml = (format == OutputFormat.HTML);
      boolean isEpub = (format == OutputFormat.EPUB);
      StringBuilder sb = new StringBuilder();
      sb.setLength(0);
      // Phrase ends are loaded and the content prepared before anything reads the page text.
      loadAudioPhraseEnds(book, model);
      BookContent bookContent = page.getContent();
      bookContent.prepare();
      String cssClass = cssClassFor(model);
      // The body's dir comes from the stylesheet's body direction rule.
      String dir = bookStore.getStyleSheet().getRule("body").getProperty("direction");
      String textDir = " dir=\"" + dir + "\"";
      String langAttr = langAttribute(book, model);
      sb.append("<body class=\"").append(cssClass).append("\"")
          .append(textDir).append(langAttr).append(">");
      sb.append(Constants.NEWLINE);
      sb.append(Constants.NEWLINE);
      // Only HTML output gets the toolbars and the content wrapper div.
      if (isHtml) {
         appendTopToolbar(sb, model, page);
         sb.append("<div id=\"content\">");
         sb.append(Constants.NEWLINE);
      }
      if ((isHtml || isEpub) && model.hasChapterImages() && page.hasImage()) {
         String coverHref = page.getImage();
         coverHref = resolveImagePath(coverHref, book, model);
         sb.append("<img src=\"").append(coverHref).append("\" />");
         sb.append(Constants.NEWLINE);
      }
      closeNotes(page.getContent());
      // Attribute spans are written only for pages numbered 1 or lower.
      if (page.getNumber() <= 1) {
         ViewState state = new ViewState();
         appendAttributeSpans(book, model, sb, page.getContent(), state);
      }
      // Introduction pages render the book content; chapters render their properties.
      if (page.isIntroduction()) {
         appendContent(book, model, sb);
      } else {
         appendProperties(book, model, page, sb);
      }
      if (hasFootnotes()) {
         appendNotes(book, page, sb);
      }
      appendFooters(book, model, sb);
      sb.append(Constants.NEWLINE);
      if (isHtml) {
         sb.append("</div>");
         sb.append(Constants.NEWLINE);
         appendBottomToolbar(sb, model, page);
      }
      // The selection script is added only when a table is left open.
      boolean requireTable = hasOpenTable();
      if (requireTable) {
         openScript(sb);
         writeSelectionScript(sb);
         closeScript(sb);
      }
      appendPageEnd(sb);
      sb.append("</body>");
      return sb.toString();
   }

   private String finishNote(ViewState pageInfo) {
      // The note is labelled with the count before incrementing, so the first note gets the
      // starting count.
      String output = PageTimer.format(pageInfo.getItemCount());
      pageInfo.incrementItemCount();
      return output;
   }

   private boolean isInSelectedBooks(ChapterRequest clipBookmark) {
      // A null reference list means no book is selected. Books are matched by label against the
      // request's book id.
      if (this.getReferences() != null) {
         Iterator iterator = this.getReferences().iterator();
         while (iterator.hasNext()) {
            BookModel m = (BookModel)iterator.next();
            if (m.getLabel().equals(clipBookmark.getBookId())) {
               return true;
            }
         }
      }
      return false;
   }

}
