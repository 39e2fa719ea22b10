package app.render;

import annotations.Bookmark;
import annotations.BookmarkList;
import common.Constants;
import events.RenderListener;
import layout.InsertPosition;
import app.bible.navigation.BibleNavigator;
import app.bible.navigation.Book;
import app.bible.navigation.BookContent;
import app.bible.navigation.BookModel;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.ChapterSection;
import model.CrossReference;
import app.bible.navigation.Footnote;
import model.Page;
import app.bible.navigation.Phrase;
import model.SidebarItem;
import model.TextItem;
import model.TextItemList;
import app.bible.navigation.TextLevel;
import app.bible.navigation.VerseRange;
import app.settings.Locator;
import styles.Index;
import styles.ItemKind;
import styles.Rules;
import util.StringUtils;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders book content as HTML.
 */
public class ReaderSettings extends BaseRenderer
{
   /**
    * Comparator for keywords, longest first
    */
   public static class LengthComparator implements Comparator
   {
      /**
       * Compare two strings by length
       *
       * @param object1 The first string
       * @param object2 The second string
       * @return 0 if equal length, -1 if the first is longer, otherwise 1
       */
      public int compareLength(String object1, String object2)
      {
         // Returns -1 for the longer string, so sorting with this comparator puts the longest
         // strings first.
         if (object1.length() > object2.length())
         {
            return (-1);
         }
         if (object1.length() < object2.length())
         {
            return (1);
         }
         return (0);
      }

      @Override
      public int compare(Object object1, Object object2)
      {
         // Throws ClassCastException if either argument is not a String.
         return (compareLength((String)object1, (String)object2));
      }
   }


   private String bookNamesPattern;
   private BibleNavigator navigator;
   private boolean hasIntro = false;
   private boolean showHeadings = true;
   private List anchorIds = null;
   private BookmarkList bookmarkList;
   private BookmarkList annotationList;
   private boolean footnotesEnabled;

   /**
    * Get the layout with the book catalog to use to identify markup
    *
    * @return The catalog
    */
   private Index getCatalog()
   {
      return navigator.getSession().getDefaultLayout();
   }

   /**
    * Get the float alignment class name
    *
    * @return The class name
    */
   private String floatClass()
   {
      // Right-to-left text floats to the left.
      return isRightToLeft() ? "float-left" : "float-right";
   }

   /**
    * Delegate to {@link #hasIntro()}
    *
    * @return The result of {@link #hasIntro()}
    */
   private boolean hasOpenTable()
   {
      return (hasIntro());
   }

   /**
    * Expand verse references
    *
    * @param line  The current line
    * @param state The runtime state
    * @return The corrected content
    */
   private String expandVerseReferences(String line, ViewState state)
   {
      // Replace any verse number macros
      if (line.contains("\\v"))
      {
         // Matches "\v 12" or "\v 3-5". Group 1 is the verse number or range passed to
         // appendVerseNumber.
         final Pattern pattern = compilePattern("\\\\v (\\d+(-\\d+)?)");
         final Matcher matcher = pattern.matcher(line);
         final StringBuffer buffer = new StringBuffer(line.length());
         while (matcher.find())
         {
            final String expression = matcher.group(1);
            final StringBuilder builder = new StringBuilder();
            appendVerseNumber(expression, builder, state);
            // quoteReplacement is needed because the generated HTML may contain "$" or "\", which
            // appendReplacement would otherwise read as group references.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(builder.toString()));
         }
         // Copies the text after the last match. Without it, the tail of the line would be lost.
         matcher.appendTail(buffer);
         line = buffer.toString();
      }
      return (line);
   }

   /**
    * Write the generated sidebar
    *
    * @param output       The buffer to receive the output
    * @param content      The content being rendered
    * @param state        The runtime state
    * @param abstractItem The item to be rendered
    */
   private void renderSidebar(StringBuilder output, BookContent content, ViewState state,
                              TextItem abstractItem)
   {
      // Pending breaks and paragraphs are flushed first so the sidebar is not written inside an
      // open paragraph.
      flushPendingBreak(output, state);
      flushPendingParagraph(output, state);
      if (abstractItem instanceof SidebarItem)
      {
         final SidebarItem sidebarItem = (SidebarItem)abstractItem;
         // An untitled sidebar gets "..." as its header text.
         String title = sidebarItem.isTitled() ? sidebarItem.getTitle() : "...";
         boolean canCollapse = state.getEntry().getSettings().getBoolean("study-bible-sidebars-collapsible");
         appendStudyBibleHeader(output, state, title, canCollapse);
         // Render the sidebar's own content
         renderChapter(sidebarItem.getContent(), state.getEntry(), state.getParent(), null, output, content);
         appendPendingBreaks(output, state, canCollapse);
      }
      // The state is reset even when the item is not a sidebar.
      state.setActive(true);
      state.clearTitle();
   }

   /**
    * Write a script that navigates to the id of a plan progress button when
    * it is clicked, and a function to hide the plan progress block
    *
    * @param output The buffer to receive the output
    */
   private void writePlanProgressScript(StringBuilder output)
   {
      // The script is only emitted when the navigator has highlights.
      if (navigator.hasHighlights())
      {
         appendLine(output, "var els = document.getElementsByClassName(\"plan-progress-button\");");
         appendLine(output, "var i;");
         appendLine(output, "");
         appendLine(output, "for (i = 0; i < els.length; i++) {");
         appendLine(output, "    els[i].addEventListener(\"click\", function(e) {");
         appendLine(output, "        var target = e.target;");
         // The click may land on a child element without an id, so the script walks up the parents
         // to the element whose id holds the target URL.
         appendLine(output, "        while (target.id == '') { target = target.parentNode; }");
         appendLine(output, "        window.location.href = target.id;");
         appendLine(output, "    });");
         appendLine(output, "}");
         appendLine(output, "");
         appendLine(output, "function hidePlanProgressBlock() {");
         appendLine(output, "    var el = document.getElementById(\"plan-progress\");");
         appendLine(output, "    el.style.display = \"none\";");
         appendLine(output, "}");
      }
   }

   /**
    * Tidy up after a block of verse finishes
    *
    * @param output  The buffer to receive the output
    * @param content The content being rendered
    * @param state   The runtime state
    */
   private void finishVerseBlock(StringBuilder output, BookContent content, ViewState state)
   {
      // Acts only while a verse is open. The lock is cleared first, so a second call for the same
      // verse does nothing.
      if (state.isLocked())
      {
         state.setLocked(false);
         appendSectionChange(output, content, state);
         if (state.isCompact())
         {
            flushPendingParagraph(output, state);
            appendVerseByVerse(output, content, state);
            closeElement(output);
            // Alternate between block1 and block2
            state.setColumnCount((state.getColumnCount() % 2) + 1);
         }
         else if (state.isExpanded())
         {
            flushPendingParagraph(output, state);
         }
         // The enabled flag is read before renderAtPosition, which may change the state. A
         // paragraph is reopened only if AFTER content was written and a paragraph was open
         // beforehand.
         boolean enabled = state.isEnabled();
         if (renderAtPosition(InsertPosition.AFTER, output, content, state) && enabled)
         {
            openElement(output, "p");
            state.setEnabled(true);
         }
      }
   }

   /**
    * Write the selection script to the file
    *
    * @param output The buffer to receive the output
    */
   private void writeSelectionScript(StringBuilder output)
   {
      appendClickScript(output);
      appendLine(output, "els = document.getElementsByTagName('div');");
      appendLine(output, "");
      appendLine(output, "for (var i = 0; i < els.length; i++) {");
      appendLine(output, "    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
      appendLine(output, "        els[i].addEventListener('click', onClickText, false);");
      appendLine(output, "    }");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function modifyClassOfElements(id, clsName, select) {");
      appendLine(output, "    modifyClassOfElement(id, clsName, select);");
      appendLine(output, "");
      // Char codes 97 to 122 are 'a' to 'z'. Parts of a split verse ("5", "5a", "5b", ...) are
      // visited in order, stopping at the first missing letter.
      appendLine(output, "    for (var i = 97; i <= 122; i++) {");
      appendLine(output, "        var letter = String.fromCharCode(i);");
      appendLine(output, "        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
      appendLine(output, "    }");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function modifyClassOfElement(id, clsName, select) {");
      appendLine(output, "    var found = false;");
      appendLine(output, "    var i = 0;");
      appendLine(output, "    var el = document.getElementById(id);");
      appendLine(output, "");
      appendLine(output, "    while (el) {");
      appendLine(output, "        if (select) {");
      appendLine(output, "            if (el.className.indexOf(clsName) < 0) {");
      appendLine(output, "                el.className = clsName + ' ' + el.className;");
      appendLine(output, "            }");
      appendLine(output, "        }");
      appendLine(output, "        else {");
      appendLine(output, "            el.className = el.className.replace(clsName, '');");
      appendLine(output, "        }");
      appendLine(output, "        i++;");
      // Continuation elements are numbered "id+1", "id+2" and so on, and the walk stops at the
      // first missing one.
      appendLine(output, "        el = document.getElementById(id + '+' + i);");
      appendLine(output, "        found = true;");
      appendLine(output, "    }");
      appendLine(output, "");
      appendLine(output, "    return found;");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function isSelectableText(target) {");
      appendLine(output, "    return (target.className.indexOf('seltxt') >= 0);");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function isClickable(target) {");
      appendLine(output, "    return (target.tagName == 'A');");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function selectElements(id) {");
      appendLine(output, "    modifyClassOfElements(id, 'selected', true);");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function deselectElements(id) {");
      appendLine(output, "    modifyClassOfElements(id, 'selected', false);");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function deselectAllElements() {");
      appendLine(output, "    var els = document.getElementsByTagName('div');");
      appendLine(output, "    for (var i = 0; i < els.length; i++) {");
      appendLine(output, "        if (els[i].id != '') {");
      appendLine(output, "            els[i].className = els[i].className.replace('selected', '');");
      appendLine(output, "        }");
      appendLine(output, "    }");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function highlightElements(id, penIndex) {");
      appendLine(output, "    var styleName = 'hlp' + penIndex;");
      appendLine(output, "    modifyClassOfElements(id, styleName, true);");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function removeHighlightingFromElements(id) {");
      // Clears all ten pen styles, "hlp0" to "hlp9".
      appendLine(output, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
      appendLine(output, "        var styleName = 'hlp' + penIndex;");
      appendLine(output, "        modifyClassOfElements(id, styleName, false);");
      appendLine(output, "    }");
      appendLine(output, "}");
      appendLine(output, "");
      // "5b+2" becomes "5b" and then "5". A range such as "3-5" is kept whole.
      appendLine(output, "function removeIdSuffixes(id) {");
      appendLine(output, "    if (id.indexOf('+') > 0) {");
      appendLine(output, "        id = id.substring(0, id.indexOf('+'));");
      appendLine(output, "    }");
      appendLine(output, "");
      appendLine(output, "    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];");
      appendLine(output, "    if (num) {");
      appendLine(output, "        id = id.substring(0, id.indexOf(num) + num.length);");
      appendLine(output, "    }");
      appendLine(output, "");
      appendLine(output, "    return id;");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function addBookmark(sectionId, linkIndex) {");
      appendLine(output, "    var parentElement = document.getElementById('bookmarks' + sectionId);");
      appendLine(output, "    var bookmarkSpan = document.createElement('span');");
      appendLine(output, "    bookmarkSpan.id = 'bookmark' + linkIndex;");
      appendLine(output, "    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">' + '<img src=\"ic_bookmark_24_red.png\" class=\"annotation-bookmark\"/>' + '</a>';");
      appendLine(output, "    parentElement.appendChild(bookmarkSpan);");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function removeBookmark(index) {");
      appendLine(output, "    var el = document.getElementById('bookmark' + index);");
      appendLine(output, "    el.parentNode.removeChild(el);");
      appendLine(output, "}");
      appendLine(output, "");
   }

   /**
    * Escape the regular expression special characters in the book names pattern
    */
   private void escapeRegexChars()
   {
      // Backslashes must be escaped first. If this step ran later, it would double the backslashes
      // added by the replacements below, and each escaped character would turn back into a
      // metacharacter.
      bookNamesPattern = bookNamesPattern.replace("\\", "\\\\");
      bookNamesPattern = bookNamesPattern.replace("+", "\\+");
      bookNamesPattern = bookNamesPattern.replace(".", "\\.");
      bookNamesPattern = bookNamesPattern.replace("?", "\\?");
      bookNamesPattern = bookNamesPattern.replace("*", "\\*");
      bookNamesPattern = bookNamesPattern.replace("^", "\\^");
      bookNamesPattern = bookNamesPattern.replace("$", "\\$");
      bookNamesPattern = bookNamesPattern.replace("(", "\\(");
      bookNamesPattern = bookNamesPattern.replace(")", "\\)");
      bookNamesPattern = bookNamesPattern.replace("[", "\\[");
      bookNamesPattern = bookNamesPattern.replace("]", "\\]");
   }

   /**
    * Get the style name at a given position
    *
    * @param list  A list of items to be rendered
    * @param index Index of item to be rendered
    * @return The style name, or an empty string if there is none
    */
   private String styleAt(TextItemList list, int index)
   {
      // Returns "" for a null list or an index at or past the end, so look-ahead callers need no
      // bounds check.
      return (list != null && index < list.size() ? ((TextItem)list.get(index)).getStyleName() : "");
   }

   /**
    * Get the showHeadings flag
    *
    * @return The flag
    */
   private boolean isShowVerseNumbers()
   {
      return showHeadings;
   }

   /**
    * Render a table row
    *
    * @param textItems The list of line items
    * @param output    The buffer for the output
    * @param content   The content to be operated on
    * @param index     The index of the item
    * @param state     The runtime state
    */
   private void renderTableRow(
           TextItemList textItems,
           StringBuilder output,
           BookContent content,
           int index,
           ViewState state)
   {
      flushPendingBreak(output, state);
      flushPendingParagraph(output, state);
      if (!hasIntro)
      {
         // The table is opened once, by the first row of a run of "tr" items.
         output.append(Constants.LINE_BREAK).append(Constants.LINE_BREAK).append("<table cellpadding=\"5\">").append(Constants.LINE_BREAK);
         hasIntro = true;
      }
      output.append("<tr>");
      // Matches cells such as "\tc1 text", "\th2 text", "\tcr1 text" or "\tc1-3 text". Group 1 is
      // the whole marker, group 2 the start column, group 3 the optional end column and group 4
      // the cell text. The lazy text stops at the next "\t" or at the end of the line.
      final Pattern pattern =
              compilePattern("\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)");
      final Matcher matcher = pattern.matcher(state.getTitle());
      final StringBuffer buffer = new StringBuffer(state.getTitle().length());
      while (matcher.find())
      {
         String style = matcher.group(1);
         // With no column digit the cell starts at column 1. With no "-N" the end column equals
         // the start column, so no colspan is written.
         int startCol = StringUtils.isNotEmpty(matcher.group(2)) ? StringUtils.toInt(matcher.group(2)) : 1;
         int endCol = StringUtils.isNotEmpty(matcher.group(3)) ? StringUtils.toInt(matcher.group(3)) : startCol;
         String text = matcher.group(4).trim();
         text = expandMacros(state.getEntry(), state.getParent(), text, content, state);
         text = expandVerseReferences(text, state);
         if (hasParsableReferences(state))
         {
            text = resolveReferencesSimple(text, content, state.getEntry(), state.getParent());
         }
         // Count the number of columns for the row
         final String columns;
         if (endCol > startCol)
         {
            // A cell spans endCol - startCol + 1 columns, so "\tc2-4" gives colspan="3".
            columns = " colspan=\"" + (endCol - startCol + 1) + "\"";
            // The range suffix is dropped from the class name, so "tc2-4" becomes "tc2". This only
            // happens when the cell spans more than one column.
            style = style.substring(0, style.indexOf('-'));
         }
         else
         {
            columns = "";
         }
         matcher.appendReplacement(buffer, Matcher.quoteReplacement("<td class=\"" + style + "\"" + columns + ">" + text + "</td>"));
      }
      matcher.appendTail(buffer);
      output.append(buffer);
      output.append("</tr>");
      output.append(Constants.LINE_BREAK);
      // Look ahead to see if the next line should also be a table entry
      final TextItem textItem =
              index < textItems.size() - 1 ? (TextItem)textItems.get(index + 1) : null;
      // A table stays open across consecutive "tr" items. The hasIntro flag doubles as the
      // table-open flag, so it must be reset whenever the table closes, or the next table would
      // get no opening tag.
      if (textItem == null || !textItem.getStyleName().equals("tr"))
      {
         // Close off the table
         output.append("</table>").append(Constants.LINE_BREAK);
         hasIntro = false;
      }
      state.setActive(true);
      state.clearTitle();
   }

   /**
    * Add script functions responsible for the control of videos
    *
    * @param output The buffer to receive the output
    */
   private void writeVideoScript(StringBuilder output)
   {
      appendLine(output, "function playOnlineVideo(id, url) {");
      appendLine(output, "    var el = document.getElementById(id);");
      appendLine(output, "    var htmlVideo = \"\";");
      // HLS streams (".m3u8") play through Hls.js when it is supported, otherwise natively if the
      // browser can play that type. Any other URL is embedded in an iframe.
      appendLine(output, "    if (url.includes(\".m3u8\")) {");
      // The timestamp gives each created video element its own id.
      appendLine(output, "        var videoId = \"video-\" + Date.now();");
      appendLine(output, "        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
      appendLine(output, "        el.innerHTML = htmlVideo;");
      appendLine(output, "        var video = document.getElementById(videoId);");
      appendLine(output, "        if (Hls.isSupported()) {");
      appendLine(output, "            var hls = new Hls();");
      appendLine(output, "            hls.loadSource(url);");
      appendLine(output, "            hls.attachMedia(video);");
      appendLine(output, "            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
      appendLine(output, "        }");
      appendLine(output, "        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
      appendLine(output, "            video.src = url;");
      appendLine(output, "            video.addEventListener(\"canplay\", function() { video.play(); });");
      appendLine(output, "        }");
      appendLine(output, "    } else {");
      appendLine(output, "        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
      appendLine(output, "            \"frameborder=\\\"0\\\" \" +");
      appendLine(output, "            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
      appendLine(output, "        el.innerHTML = htmlVideo;");
      appendLine(output, "    }");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function playVideoFile(id, filename) {");
      appendLine(output, "    var el = document.getElementById(id);");
      appendLine(output, "    var htmlVideo = \"<video controls autoplay>\";");
      appendLine(output, "    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
      appendLine(output, "    htmlVideo = htmlVideo + \"</video>\";");
      appendLine(output, "    el.innerHTML = htmlVideo;");
      appendLine(output, "}");
      appendLine(output, "");
      appendLine(output, "function resetVideo(id, url) {");
      appendLine(output, "    var el = document.getElementById(id);");
      appendLine(output, "    el.innerHTML = \"\";");
      appendLine(output, "}");
   }

   /**
    * Render a cross-reference
    *
    * @param note    The cross reference
    * @param content The content to be operated on
    * @param entry   The book entry
    * @param state   The runtime state
    * @return The HTML for the cross reference text
    */
   private String renderCrossReference(CrossReference note, BookContent content,
                                       Book entry, ViewState state)
   {
      return (renderLink(note, content, entry, crossRefTagPattern(), "xt", state));
   }

   /**
    * Parse a list of style elements
    *
    * @param rule The style name to be used
    * @return An enumerated set with the elements found
    */
   private EnumSet parseStyleElements(String rule)
   {
      EnumSet result = EnumSet.noneOf(ItemKind.class);
      // See if there is a matching rule
      Rules entry = getCatalog().lookup(rule);
      // An unknown style whose name starts with "p_" is treated as a plain paragraph. Any other
      // name, even an unknown one, is passed to Rules.forRule.
      if (entry == null && rule.startsWith("p_"))
      {
         result.add(ItemKind.PARAGRAPH);
      }
      else
      {
         result = Rules.forRule(entry);
      }
      return (result);
   }

   /**
    * Check position relative to item
    *
    * @param offset The position to be tested
    * @param subref The verse ranges to be matched
    * @param range  The chapter range to check
    * @return true if position is valid
    */
   private boolean checkPosition(InsertPosition offset, VerseRange subref, ChapterRequest range)
   {
      boolean okay = true;
      // BEFORE and AFTER require the verse range to match the chapter offset, while TOP and BOTTOM
      // always pass. Any other value fails, and a null offset throws NullPointerException.
      switch (offset)
      {
         case BEFORE:
         case AFTER:
            okay = subref.isRange(range.getOffset());
            break;

         case TOP:
         case BOTTOM:
            break;

         default:
            okay = false;
            break;
      }
      return (okay);
   }

   /**
    * Perform keyword substitution
    *
    * @param content   The content
    * @param book      The book
    * @param model     The owning model
    * @param style     The style for keywords
    * @param original  The original text
    * @param listener  The listener
    * @return The rendered text
    */
   private String applyKeywordHighlights(BookContent content, Book book,
                                         BookModel model, String style,
                                         String original,
                                         RenderListener listener)
   {
      String result = original;
      // Sorts the category list in place, so categories are processed in a fixed order.
      StringUtils.sortStrings(listener.getCategories());
      listener.setActive(true);
      LengthComparator comparator = new LengthComparator();
      for (Iterator<String> iter = listener.getCategories().iterator(); iter.hasNext(); )
      {
         List list = book.getKeywords(iter.next());
         // Longest keywords first
         Collections.sort(list, comparator);
         final Iterator iterator = list.iterator();
         for (int counter = 0; iterator.hasNext(); counter++)
         {
            String keyword = (String)iterator.next();
            // Only "." is escaped before the keyword is built into a pattern.
            keyword = keyword.replace(".", "\\.");
            String tester = keyword + "|\\w";
            final Pattern pattern = compileReferencePattern(tester, book);
            // Tells the listener when the current keyword is the last one of its category.
            listener.setLast(counter == list.size() - 1);
            result = replaceMatches(pattern, result,
                    content, listener, book, model, style);
         }
      }
      return (result);
   }

   /**
    * Render a verse block
    *
    * @param index       The block index used in the class name
    * @param section     The chapter section being rendered
    * @param output      The buffer for the output
    * @param content     The content to be operated on
    * @param state       The runtime state
    */
   private void renderVerseBlock(int index, ChapterSection section,
                                 StringBuilder output, BookContent content,
                                 ViewState state)
   {
      final String classList = "verse-by-verse-verse verse-by-verse-" + index;
      final String label = state.getSubtitle();
      final ChapterRequest start = findBookmark(state.getParent(), state.getPage(), section, label);
      // Render nothing for verse 1 when verse 2 starts at the same offset
      if (start != null && label != null && label.equals("1") && start.getOffset() == 0)
      {
         ChapterRequest other = findBookmark(state.getParent(), state.getPage(), section, "2");
         if (other != null && other.getOffset() == 0)
         {
            return;
         }
      }
      Page page = section.getPage();
      // The bookmark may point to another page. That page is loaded and listeners are notified
      // before reading items from it.
      if (start != null && start.getPageNumber() != page.getNumber())
      {
         page = section.getModel().findPage(start.getPageNumber());
         notifyListener(section.getBook(), section.getModel(), page);
      }
      // The bookmark's label takes precedence over the subtitle as the verse to look for.
      final String limit = start != null ? start.getVerseLabel() : label;
      VerseRange subref = null;
      if (VerseRange.isRangeText(limit))
      {
         subref = new VerseRange(limit);
      }
      openElement(output, classList);
      // Material before the first verse number is only gathered when the section starts at the top
      // of the page.
      boolean seeking = section.getStartIndex() <= 0;
      int count = 0;
      for (int offset = section.getStartIndex(); offset < page.getTextItems().size(); offset++)
      {
         final TextItem textItem = (TextItem)page.getTextItems().get(offset);
         final String styleName = textItem.getStyleName();
         AbstractCollection elements = Rules.forRule(getCatalog().lookup(styleName));
         // Once the verse is found, keep taking items until a new paragraph starts
         boolean add = count != 0 && !textItem.isParagraphStart();
         if (!add && elements.contains(ItemKind.VERSE_NUMBER))
         {
            // Check the verse number
            String test = textItem.getText();
            if (test.equals(limit))
            {
               add = true;
            }
            else if (test.contains("-"))
            {
               VerseRange testRange = new VerseRange(test);
               // A hyphenated verse number met with no range yet builds one from the limit, and
               // later items reuse it.
               if (subref == null)
               {
                  subref = new VerseRange(limit);
                  add = subref.covers(testRange);
               }
               else
               {
                  add = testRange.isWithin(subref);
               }
            }
            else if (subref != null)
            {
               add = new VerseRange(test).covers(subref);
            }
            // After any verse number is seen, leading material is no longer collected.
            seeking = false;
         }
         else if (limit != null && (limit.equals("0") || limit.equals("1")) && (seeking)
                 && ((elements.contains(ItemKind.PARAGRAPH) ||
                 styleName.equals("d"))))
         {
            // Also add the material before the first verse
            add = true;
         }
         if (add)
         {
            // Section headings (except style "d") and blank lines are counted as part of the verse
            // but not written.
            if ((!elements.contains(ItemKind.SECTION_HEADING) || styleName.equals("d")) &&
                    !elements.contains(ItemKind.BLANK_LINE))
            {
               // Start a new block for each paragraph, poetry line or list item
               if (elements.contains(ItemKind.PARAGRAPH) ||
                       elements.contains(ItemKind.POETRY) ||
                       elements.contains(ItemKind.LIST))
               {
                  // Ends the current block and starts a sibling with the same classes, so each
                  // paragraph, poetry line or list item gets its own block.
                  output.append("</div><div class=\"").append(classList).append("\">");
               }
               // Only the item's suffix is written. A null or empty suffix adds nothing.
               String text = textItem.getSuffix();
               if ((StringUtils.isNotEmpty(text)))
               {
                  output.append(expandMacros(section.getBook(), section.getModel(), text, content, state));
               }
            }
            count++;
         }
         else if (count != 0)
         {
            // Reached the end of the verse
            section.markEnd(offset);
            break;
         }
      }
      closeElement(output);
   }

   /**
    * Render a footnote text
    *
    * @param note    The footnote
    * @param content The content being operated on
    * @param book    The book
    * @param state   The runtime state
    * @return The HTML for the footnote text
    */
   private String renderFootnoteText(Footnote note, BookContent content, Book book,
                                     ViewState state)
   {
      return (renderLink(note, content, book, footnotePattern(), "ft", state));
   }

   /**
    * Render the start of a verse
    *
    * @param textItems     The list of line items
    * @param output        The buffer for the output
    * @param content       The content to be operated on
    * @param state         The runtime state
    * @param index         The index of the item
    * @param filterVerses  True to omit the verse number unless text follows it
    * @param abstractItem  The line item
    * @param notes         List of annotations
    * @param doFirstVerse  False to always output the verse number
    */
   private void renderVerse(TextItemList textItems, StringBuilder output,
                            BookContent content,
                            ViewState state, int index, boolean filterVerses,
                            TextItem abstractItem, BookmarkList notes, boolean doFirstVerse)
   {
      flushPendingBreak(output, state);
      // The previous verse's block is closed before this verse opens its own, which keeps blocks
      // from nesting.
      finishVerseBlock(output, content, state);
      boolean inText = isFollowedByText(textItems, state.getTitle(),
              index);
      boolean showNumber = !filterVerses || inText;
      if (showNumber)
      {
         state.setSubtitle(abstractItem.getText());
         if (state.hasConfig() && state.getPage().isUsingHighlights())
         {
            Phrase item = null;
            if (state.isLinked())
            {
               item = state.getPageLayout().findPhrase(state.getSubtitle());
            }
            // With no linked phrase the level falls back to NONE and the display text to "", so no
            // state from the previous verse is carried over.
            state.setTextDirection(item != null ?
                    item.getLevel() : TextLevel.NONE);
            state.setDisplayText(item != null ?
                    item.getText() : "");
            state.setItemCount(0);
            if (state.getTextDirection() == TextLevel.VERSE_LEVEL)
            {
               state.setSelected(state.getPageLayout().isVerseLinked(state.getSubtitle(), ""));
            }
            else
            {
               state.setSelected(false);
            }
         }
         if (state.isCompact())
         {
            // <div class="block1" id="verseblock-5" >
            final String blockName = "block" + state.getColumnCount();
            output.append(Constants.LINE_BREAK)
                    .append("<div class=\"")
                    .append(blockName).append("\" id=\"verseblock-")
                    .append(state.getSubtitle())
                    .append("\" >");
         }
         else if (state.isExpanded())
         {
            openElement(output, "verse-block");
         }
         else if (state.isEnabled())
         {
            output.append(" ");
         }

         switch (outputFormat)
         {
            case EPUB:
            case HTML:
               String norm =
                       StringUtils.normalize(state.getSubtitle());
               // Only EPUB and HTML output get the "v" + normalized-number anchor that in-page
               // links jump to.
               output.append("<a id=\"").append("v").append(norm).append("\"></a>");
               break;
            default:
               break;
         }
         // Marks the verse as open so that finishVerseBlock closes it before the next verse
         // starts.
         state.setLocked(true);
      }
      if (state.hasContent())
      {
         output.append(state.getContent());
         state.clearContent();
         state.setEnabled(true);
      }
      renderAtPosition(InsertPosition.BEFORE, output, content, state);
      // The language code is consumed by the first drop cap, so only one drop cap is written per
      // language setting.
      if (state.getLocator() == Locator.DROP_CAP)
      {
         if (state.hasLanguage())
         {
            appendDropCap(output, state);
            state.setLanguageCode("");
            state.setActive(false);
         }
      }
      // Write the verse content
      if (showNumber)
      {
         String reference = state.getSubtitle();
         Bookmark anchor = notes.getAnnotation(reference);
         bookmarkList = notes.getHighlights(reference);
         annotationList= notes.getNotes(reference);
         if (state.getTextDirection() == TextLevel.PHRASE_LEVEL)
         {
            openBlock(output, Phrase.phraseFor(reference, finishNote(state)),
                    anchor, state);
         }
         else
         {
            openBlock(output, reference, anchor, state);
         }
         state.setCounter(0);
         final String verse;
         String title = state.getTitle();
         int closeTag;
         // A "\vp ... \vp*" prefix gives the verse number to display
         if (title.startsWith("\\vp") &&
                 (closeTag = title.indexOf("\\vp*")) > 0)
         {
            verse = title.substring(4, closeTag).trim();
            title = title.substring(closeTag + 4).trim();
         }
         else
         {
            verse = reference;
         }
         state.setTitle(title);
         // The verse number is omitted only for verse "1" when a drop cap is in use, detail is off
         // and doFirstVerse is true. In that case the drop cap stands in for the number.
         if (!reference.equals("1") || state.isShowDetail() ||
                 state.getLocator() != Locator.DROP_CAP || !doFirstVerse)
         {
            // Output verse number if not a drop cap
            appendVerseNumber(verse, output, state);
         }
      }
   }
}
