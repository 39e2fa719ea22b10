/*
 * Holds one assistant task's settings and decides whether the task is offered for a chapter
 * request. appliesTo needs the task to be enabled, the book id to pass matchesBook and the
 * collection id to pass allowsKey; matchesScope adds the scope check on top. The list setters
 * replace their lists with items parsed from comma-separated text.
 */
package app.assistant;

import core.AppConfig;
import core.LabelSource;

import app.bible.navigation.ScriptUtil;
import app.bible.navigation.Book;
import app.bible.navigation.ChapterRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import util.StringUtils;

public class AssistantTask {

    private boolean unrestricted;
    private boolean enabled;
    private final LabelSource title;
    private final LabelSource description;
    private float zoom;
    private String label;
    private EnumSet scopes;
    private final AppConfig extras;
    private List books;
    private List testaments;
    private List chapters;
    private List exclusions;

    /**
     * The defaults make a new task apply widely: enabled, unrestricted, every scope, and
     * testaments "OT" and "NT", with empty book and chapter lists.
     */
    public AssistantTask() {
        this.unrestricted=true;
        this.enabled=true;
        this.title =new LabelSource();
        this.description = new LabelSource();
        this.zoom=0.7f;
        this.label = "";
        this.scopes= EnumSet.allOf(Scope.class);
        this.extras =new AppConfig();
        testaments=new ArrayList();
        testaments.add("OT");
        testaments.add("NT");
        books=new ArrayList();
        chapters=new ArrayList();
    }

    /**
     * Trims the whole text before splitting on commas, so spaces at its ends do not reach the
     * first or last item. A null text fails on trim.
     */
    public static List parseList(String text) {
        return StringUtils.splitList(text.trim(), ',', true);
    }
    public EnumSet getScopes() {
        return scopes;
    }
    public List getChapters() {
        return chapters;
    }
    public List getTestaments() {
        return testaments;
    }
    public List getBooks() {
        return books;
    }
    /**
     * The list is created on first request, so items that callers add to the returned list stay
     * with the task.
     */
    public List getExclusions() {
        if (exclusions==null) {
            exclusions=new ArrayList();
        }
        return exclusions;
    }
    public LabelSource getTitle() {
        return title;
    }
    public String getLabel() {
        return label;
    }
    public float getZoom() {
        return zoom;
    }
    public LabelSource getDescription() {
        return description;
    }
    /**
     * An unrestricted task allows every key; otherwise only the ids of the Book objects in the
     * exclusions list are allowed, so the list must hold Book objects.
     */
    public boolean allowsKey(String key) {
        boolean result=isUnrestricted();
        if (!result) {
            for (Object entry : getExclusions()) {
                Book book = (Book) entry;
                if (book.getId().equals(key)) {
                    result=true;
                    break;
                }
            }
        }
        return result;
    }
    // Listed books match; keys in the chapters list never match; otherwise the testament decides
    public boolean matchesBook(String key) {
        // Keys without text never match. With the default lists, a key matches when
        // ScriptUtil.toCode gives "OT" or "NT".
        boolean result=false;
        if (StringUtils.hasText(key)) {
            if (getBooks().contains(key)) {
                result=true;
            }
            else if (!getChapters().contains(key)) {
                String testament= ScriptUtil.toCode(key);
                if (getTestaments().contains(testament)) {
                    result = true;
                }
            }
        }
        return result;
    }
    public boolean appliesTo(ChapterRequest chapterRequest) {
        // The book id is checked against the book and testament lists, while the collection id is checked
        // against the exclusions.
        return isEnabled() && matchesBook(chapterRequest.getBookId()) && allowsKey(chapterRequest.getCollectionId());
    }
    public boolean matchesScope(ChapterRequest chapterRequest, Scope scope) {
        return appliesTo(chapterRequest) && getScopes().contains(scope);
    }
    public boolean isEnabled() {
        return enabled;
    }
    public boolean isUnrestricted() {
        return unrestricted;
    }
    public void setEnabled(boolean p) {
        this.enabled=p;
    }
    /**
     * Each setter swaps in a new list, so a list obtained earlier from a getter no longer belongs
     * to the task.
     */
    public void setChapters(String p) {
        this.chapters = parseList(p);
    }
    public void setTestaments(String p) {
        this.testaments = parseList(p);
    }
    public void setBooks(String p) {
        this.books = parseList(p);
    }
    public void setLabel(String p) {
        this.label=p;
    }

}
