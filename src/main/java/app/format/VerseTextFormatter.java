package app.format;

import annotation.AnnotationSource;

import app.bible.navigation.AudioInfo;
import app.bible.navigation.BookModel;
import app.bible.navigation.EditSession;
import app.bible.navigation.Phrase;
import app.bible.navigation.PageTimer;
import app.bible.navigation.Ref;
import app.bible.navigation.TextLevel;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

import formatter.BaseFormatter;
import app.util.TagUtils;
import app.markers.Index;
import styles.ItemKind;
import styles.Rules;
import util.StringUtils;

/**
 * This class is used to generate a verse text, extract the phrases,
 * determine formatting hints (like para breaks if multiple phrases
 * are in the verse), and associate these with the audio segments.
 */
public class VerseTextFormatter extends BaseFormatter {

    // How do phrases get delimited?
    private String punctuation;      // Marks allowed between digits
    private String separatorChars;   // A normalized separator string
    private String innerPunctuation; // Marks allowed between letters

    // For tracking phrase numbers when these are included
    private int phraseIndex = 0;

    // For verse text extraction settings
    private final FormatSettings settings;
    private final Index tagIndex;

    // Closing quote and bracket characters
    private String singleQuoteClosers;
    private String doubleQuoteClosers;
    private String bracketClosers;

    public VerseTextFormatter(final FormatSettings settings, final Index tagIndex) {
        this.settings = settings;
        this.tagIndex = tagIndex;
        // Initialize punctuation
        initPunctuation();
    }

    /**
     * Appends phrases for one verse run into block; verseNumber is the starting key and the prefix
     * for heading keys. Resets phraseIndex so suffixes restart per call.
     */
    private void collectPhrases(TextBlock block, EditSession content, String verseNumber) {
        List<String> list = new ArrayList<>();
        boolean hasItem;
        String number = verseNumber;
        String key, word;
        String pFlag;
        String headingTitle;
        int headingIndex = 1;
        phraseIndex = 0;
        // Note that we need both the context key and the display string
        for (Ref item : content.getItems()) {
            hasItem = true;
            key = item.getMarker();
            word = item.getText();
            // The tag map lookup may fail for an unknown key; getKinds receives whatever get
            // returns.
            AbstractCollection properties = Rules.getKinds(getTagMap().get(key));
            // If we find the "invisible" class added we want to add a character that will trigger a para break
            if (properties.contains(ItemKind.INVISIBLE)) {
                // Marker suffix that survives splitWords; flushPhrase strips the three characters
                // and turns the entry into a container.
                pFlag = "#.#";
            } else {
                pFlag = "";
            }
            if (properties.contains(ItemKind.VERSE_NUMBER)) {
                // If we have collected anything we need to close out a phrase (or phrases)
                flushPhrase(block, number, list);
                number = item.getNumber();
                // A verse item's text starts with its number; only the rest is verse text
                word = item.getVerseText();
                list.clear();
                // Reset the phrase number
                phraseIndex = 0;
            } else if (properties.contains(ItemKind.SECTION_HEADING)) {
                // Heading text is never split into words; it is either stored whole below or
                // dropped.
                hasItem = false;
                // For section headings we just want to add a separator to make sure they are kept segregated,
                // or add the heading as a virtual phrase if the option is set
                headingTitle = StringUtils.getTag(key);
                // Only "s" and "is" headings become virtual phrases, and only when verse numbers
                // are on.
                if (settings.isVerseNumbers() && (headingTitle.equals("s") || headingTitle.equals("is"))) {
                    // If we have collected anything we need to close out a phrase (or phrases)
                    flushPhrase(block, number, list);
                    list.clear();
                    // Heading number needs to be relative to verse number
                    block.add( verseNumber + headingTitle + headingIndex, word.trim());
                    // Increment section index for next heading
                    headingIndex += 1;
                }
            }
            // NOTE: we use the key to track s and is tags, but we use the context to track everything else.
            if (hasItem && StringUtils.hasText(word)) {
                // pFlag is appended to every word split from this item, so all of them carry the
                // container marker.
                splitWords(cleanText(word).trim(), list, pFlag);
            }
        }
        // If we have collected anything we need to close out a phrase (or phrases)
        flushPhrase(block, number, list);
        // Annotation runs after the final flush so every entry in the block is covered.
        if (settings.isAeneasProvider()) {
            applyAnnotations(block);
        }
    }

    /**
     * Writes the collected words to block according to the text level; an empty list adds nothing.
     * Callers clear the list afterwards.
     */
    private void flushPhrase(TextBlock block, String number, List<String> list) {
        String flag;
        if (!list.isEmpty()) {
            if (list.size() == 1) {
                flag = ".";
                // For a single item we need to see if we are adding a container flag
                String item = list.get(0);
                if (item.endsWith("#.#")) {
                    // Drops the trailing "#.#" marker, e.g. "word#.#" becomes "word".
                    item = StringUtils.truncate(item, item.length() - 3);
                    // Use a flag to add a container
                    number = flag;
                }
                block.add(number, item.trim());
            } else if (settings.getTextLevel() != TextLevel.VERSE_LEVEL) {
                for (String item : list) {
                    flag = "";
                    if (item.endsWith("#.#")) {
                        item = StringUtils.truncate(item, item.length() - 3);
                        flag = "."; // Use a flag for a container
                    } else if (settings.isEnabled() || StringUtils.isEmpty(number)) {
                        // For the individual words we want to add a numeric suffix
                        flag = Phrase.buildId(number, getNumeral(this.phraseIndex));
                        this.phraseIndex += 1;
                    } else if (this.phraseIndex == 0) {
                        flag = number;
                        this.phraseIndex += 1;
                    }
                    block.add(flag, item.trim());
                }
            } else {
                // Verse level joins all words with single spaces under one key, markers removed.
                StringBuilder buf = new StringBuilder();
                for (String item : list) {
                    String s = item.trim();
                    if (s.endsWith("#.#")) {
                        s = StringUtils.truncate(s, s.length() - 3);
                    }
                    if (buf.length() > 0) {
                        buf.append(" ");
                    }
                    buf.append(s);
                }
                block.add(number, buf.toString());
            }
        }
    }

    private void applyAnnotations(TextBlock block) {
        AnnotationSource aS = settings.getAnnotationSource();
        if (aS != null) {
            for (TextBlockItem item : block) {
                // The annotation offset is always 0, so each item is annotated independently.
                item.setContext(aS.annotate(item.getText(), 0));
            }
        }
    }

    private TextBlock buildVerseBlock(EditSession content) {
        TextBlock block = new TextBlock();
        // A single verse view passes an empty number, so keys come only from verse markers in the
        // content.
        collectPhrases(block, content, "");
        return block;
    }

    private TextBlock buildChapterBlock(BookModel passage) {
        TextBlock block = new TextBlock();
        for (EditSession verseContent : passage.getVerses()) {
            String verseNumber = verseContent.getVerseNumber();
            // We want to get a list of phrases and paragraph break hints
            collectPhrases(block, verseContent, verseNumber);
        }
        return block;
    }

    private Index getTagMap() {
        return this.tagIndex;
    }

    private String getNumeral(int phraseIndex) {
        return PageTimer.labelFor(phraseIndex);
    }

    /**
     * Distributes text over the phrases of one verse by counting words; a phrase boundary is taken
     * when the word count reaches the next phrase's start word minus one. Assumes allPhrases has
     * at least one entry.
     */
    private void splitPhrase(AudioInfo info, Phrase phrase, String text) {
        // First get a list of all the phrases for the verse.
        PageTimer allPhrases = info.getTimings().forVerse(phrase.getVerse(), phrase.getRange());
        char ch;
        Phrase currentPhrase, nextPhrase;
        StringBuilder buf = new StringBuilder();
        int wordCount = 0;
        boolean incremented = false;
        boolean newWord = false;
        int x = 0;
        currentPhrase = allPhrases.get(0);
        nextPhrase = allPhrases.getNext(x);
        if (nextPhrase != null) {
            // Counting starts at 1 only when there is a next phrase; with one phrase all text goes
            // to it.
            wordCount = 1;
        }
        x += 1;
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            buf.append(ch);
            if (nextPhrase != null) {
                // Check for word boundaries
                if (StringUtils.isInnerPunctuation(text, i + 1, this.innerPunctuation, this.punctuation)) {
                    if (!newWord) {
                        wordCount += 1;
                        newWord = true;
                    }
                    incremented = false;
                } else if (newWord) {
                    incremented = true;
                    newWord = false;
                } else {
                    incremented = false;
                }
                // incremented is true only on the first character after a word ends, so each
                // boundary is taken once.
                if (incremented && (wordCount == nextPhrase.getStartWord() - 1)) {
                    currentPhrase.setText(buf.toString().trim());
                    buf.setLength(0);
                    // we need to advance to the next phrase in the list
                    currentPhrase = nextPhrase;
                    nextPhrase = allPhrases.getNext(x);
                    x += 1;
                }
            }
        }
        // Finally, set the last phrase text
        if (currentPhrase != null) {
            // Whatever remains after the last boundary becomes the final phrase's text.
            currentPhrase.setText(buf.toString().trim());
        }
    }

    private void initPunctuation() {
        // Separators come from the settings title, so the title string controls where phrases
        // split.
        this.separatorChars = StringUtils.normalizeText(settings.getTitle());
        // Double quote closers include the straight double quote on top of the single quote set.
        this.doubleQuoteClosers = "\u2019\u201d\u00bb\u203a\"";
        this.singleQuoteClosers = "\u2019\u201d\u00bb\u203a";
        this.bracketClosers = ")]";
        this.innerPunctuation = ".-'\u2019";
        this.punctuation = ".,:-;";
    }

    private boolean isBracketCloser(char ch) {
        return (this.bracketClosers.indexOf(ch) >= 0);
    }

    private boolean isDoubleQuoteCloser(char ch) {
        return (this.doubleQuoteClosers.indexOf(ch) >= 0);
    }

    private boolean isSingleQuoteCloser(char ch) {
        return (this.singleQuoteClosers.indexOf(ch) >= 0);
    }

    private boolean isSeparator(char ch) {
        return (this.separatorChars.indexOf(ch) >= 0);
    }

    /**
     * Splits text into words at separator characters, attaching trailing closers and the pFlag
     * marker. Content of ignored tags is copied but never splits.
     */
    private void splitWords(String text, List words, String pFlag) {
        char ch;
        char next = '\0';
        boolean ignore = false;
        int textLen = text.length();
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < textLen; i++) {
            ch = text.charAt(i);
            buf.append(ch);
            if ((ch == '<') && !ignore) {
                if (i < textLen - 1) {
                    next = text.charAt(i + 1);
                    if (Character.isLetter(next)) {
                        ignore = TagUtils.isIgnoredTag(TagUtils.getTagName(text, i));
                    }
                }
            } else if ((ch == '>') && ignore) {
                ignore = false;
            } else if (!ignore && (i > 0) && (i < textLen - 4)) {
                boolean sep = isSeparator(ch);
                // Check special cases where comma, colon, or period does not separate words
                if (sep) {
                    // Here we deal with marks in the middle of digits or other characters
                    if ((ch == ',') || (ch == ':') || (ch == ';') || (ch == '.')) {
                        char prev = text.charAt(i - 1);
                        if (Character.isDigit(prev)) {
                            // Handle numbers
                            next = text.charAt(i + 1);
                            char after = text.charAt(i + 2);
                            // Marks between digits, e.g. "3,000" or "3: 4", do not split; "3, and"
                            // does.
                            sep = !Character.isDigit(next) && (next != ' '
                                    || !Character.isDigit(after));
                        }
                    }
                    if ((ch == '!') || (ch == '?')) {
                        // If the exclamation or question is in the middle of a word ignore.
                        next = text.charAt(i + 1);
                        if (Character.isLetter(next)) {
                            sep = false;
                        }

                    }
                }
                // Split the text at this separator
                if (sep) {
                    if (ch == ' ') {
                        // A space separator is dropped from the word and i is stepped back so the
                        // space-skipping loop below consumes it.
                        buf.setLength(buf.length() - 1);
                        i--;
                    } else if (ch == '\u0591') { // Hebrew accent etnahta
                        // Keep the letters that follow it
                        while (i < textLen - 1) {
                            next = text.charAt(i + 1);
                            if (!Character.isAlphabetic(next)) {
                                break;
                            }
                            i += 1;
                            buf.append(text.charAt(i));
                        }
                    }
                    // Now we continue on to add closing quotes, parens, spaces, brackets, etc.
                    boolean done = (i >= textLen - 1);
                    if (!done) {
                        next = (i < textLen - 1) ? text.charAt(i + 1) : '\0';
                        boolean endOfText = i >= textLen - 2;
                        char after1;
                        while (true) {
                            after1 = endOfText ? '\0' : text.charAt(i + 2);
                            boolean nextSingleQ = isSingleQuoteCloser(next);
                            boolean nextDoubleQ = isDoubleQuoteCloser(next);
                            boolean nextBracket = isBracketCloser(next);
                            boolean nextSeparator = (next != ' ' && isSeparator(next));
                            boolean afterSingleQ = ((next == ' ') && isSingleQuoteCloser(after1));
                            boolean afterBracket = ((next == ' ') && isBracketCloser(after1));
                            // This last one handles tag ends
                            boolean nextTag = (next == '>');
                            boolean afterTag = (next == ' ' && after1 == '>');
                            if (!(nextSingleQ || nextDoubleQ
                                    || nextBracket
                                    || nextSeparator
                                    || nextTag
                                    || afterSingleQ
                                    || afterBracket
                                    || afterTag)) {
                                break;
                            }
                            buf.append(next);
                            if (next == ' ') {
                                buf.append(after1);
                                // A space followed by a closer consumes both characters.
                                i += 2;
                            } else {
                                i++;
                            }
                            done = (i >= textLen - 1);
                            if (done) {
                                break;
                            }
                            next = (i < textLen - 1) ? text.charAt(i + 1) : '\0';
                            endOfText = i >= textLen - 2;
                        }
                    }
                    // Now skip any following space characters
                    while (i < textLen - 1) {
                        next = text.charAt(i + 1);
                        if (next != ' ') {
                            break;
                        }
                        i++;
                    }
                    // Empty buffers are not added, so runs of separators never produce empty
                    // words.
                    if (buf.length() > 0) {
                        buf.append(pFlag);
                        // Begin a new word
                        words.add(buf.toString());
                        buf.setLength(0);
                    }
                }
            }
        }
        // Now plug in the last word
        if (buf.length() > 0) {
            buf.append(pFlag);
            words.add(buf.toString());
        }
    }

    /**
     * Fills the phrase text of the audio info from a freshly built block; does nothing when the
     * audio info is missing or invalid. All text is cleared first so unmatched phrases end up
     * empty.
     */
    public void applyFormatting(BookModel passage, EditSession content) {
        AudioInfo info = passage.getAudioInfo(content);
        if ((info != null) && info.hasTimings()) {
            // Ok, we need to zip through the audio info items and associate the text from individual blocks
            // At the verse level we plug in text starting with the start verse num and ending with the end verse num
            TextBlock block = buildBlock(passage, content);
            info.getTimings().clearText();
            String tag;
            for (Phrase phrase : info.getTimings()) {
                switch (phrase.getLevel()) {
                    case VERSE_LEVEL: {
                        StringBuilder buf = new StringBuilder();
                        for (TextBlockItem item : block) {
                            tag = item.getKey();
                            if (StringUtils.isVerseTag(tag)) {
                                tag = StringUtils.getVerseNumber(tag);
                                // Several block items can share one verse; their texts are joined
                                // with spaces in block order.
                                if (phrase.getVerse().equals(tag)) {
                                    if (buf.length() > 0) {
                                        buf.append(" ");
                                    }
                                    buf.append(item.getText());
                                }
                            }
                        }
                        // We are done plugging in verse text
                        phrase.setText(buf.toString());
                        break;
                    }
                    case HEADING_LEVEL: {
                        String section = "";
                        TextBlockItem secTag = block.get(phrase.getKey());
                        if (secTag != null) {
                            section = secTag.getText();
                        }
                        phrase.setText(section);
                        break;
                    }
                    case PHRASE_LEVEL:
                        String text = "";
                        if (!phrase.isStuffed()) {
                            // For word and phrase index just get the text value associated with the key
                            TextBlockItem item = block.get(phrase.getKey());
                            if (item != null) {
                                text = item.getText();
                            }
                            phrase.setText(text);
                        } else if (StringUtils.isEmpty(phrase.getValue())) {
                            // For a stuffed phrase we need to determine what words go with what phrase
                            // Get the context for this one (using the range)
                            TextBlockItem item = block.get(phrase.getVerse() + phrase.getRange());
                            if (item != null) {
                                text = item.getText();
                                splitPhrase(info, phrase, text);
                            }
                        }
                        break;
                }
            }
        }
    }

    public TextBlock buildBlock(BookModel passage, EditSession content) {
        if (passage.isChapterView()) {
            return buildChapterBlock(passage);
        }
        return buildVerseBlock(content);
    }
}
