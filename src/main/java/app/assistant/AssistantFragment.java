/*
 * Shows the assistant's task list for the chapter request kept in the fragment's arguments. When a
 * task's link is chosen, it sends that task's prompt to the active AI provider and streams the
 * answer into the page. Clicks arrive through onPreferenceClicked and are routed by key: the back
 * key reloads the tasks, and an "AT-" key picks a task by index. Every page load bumps responseId,
 * and each streamed callback carries the id it started with, so pieces of an older answer are
 * dropped once another page is shown.
 */
package app.assistant;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.sil.app.lib.common.ai.AIManager;
import org.sil.app.lib.common.ai.Messages;

import app.bible.navigation.BibleNavigator;
import app.bible.navigation.ChapterRequest;
import app.main.MainHost;
import app.media.BaseSettingsFragment;

/**
 * The assistant screen, an HTML page in a web view: the tasks for a verse, verses or chapter as
 * cards ("AT-n"); a chosen task's prompt goes to the AI provider and the answer received so far is
 * shown on the response page as it streams in (setResponse), then the footer is shown
 * (showFooter). The back button ("ASSISTANT-button-back") returns to the tasks.
 */
public class AssistantFragment extends BaseSettingsFragment {

    private static final String ARG_BOOK = "book";
    private static final String ARG_CHAPTER = "chapter";
    private static final String ARG_VERSES = "verses";

    /**
     * Bound to the main looper, so listener callbacks touch the web view and the fields below only
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The whole answer of the current response: cleared when a response starts and grown piece by
     * piece by addText.
     */
    private final StringBuilder answer = new StringBuilder();

    /**
     * Only ever increases; showResponse captures its value so late callbacks can tell whether
     * their page is still the one shown.
     */
    private int responseId;

    /**
     * The request is split into plain values in the arguments bundle, so getRequest can rebuild it
     * whenever the fragment needs it.
     */
    public static AssistantFragment newInstance(ChapterRequest request) {
        AssistantFragment fragment = new AssistantFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BOOK, request.getBookId());
        args.putInt(ARG_CHAPTER, request.getChapter());
        args.putString(ARG_VERSES, request.getVerses());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTabId() {
        return 40;
    }

    /**
     * Builds a new request from the arguments on each call; requireArguments throws when none were
     * set, so the fragment must be made through newInstance.
     */
    private ChapterRequest getRequest() {
        Bundle args = requireArguments();
        return new ChapterRequest(args.getString(ARG_BOOK), args.getInt(ARG_CHAPTER),
                args.getString(ARG_VERSES));
    }

    private BibleNavigator getNavigator() {
        // The hosting activity must implement MainHost; any other activity makes this cast throw
        // ClassCastException.
        return ((MainHost) requireActivity()).getBibleNavigator();
    }

    /**
     * A fresh builder for each page, set to the session's current language code.
     */
    private AssistantHtmlBuilder newBuilder() {
        AssistantHtmlBuilder builder = new AssistantHtmlBuilder(getNavigator(),
                getNavigator().getAssistant());
        builder.setLanguage(getNavigator().getSession().getCurrentLanguage().getCode());
        return builder;
    }

    @Override
    protected String getBodyClass() {
        return "body.assistant-tasks";
    }

    @Override
    protected void loadScreen() {
        showTasks();
    }

    @Override
    protected void onPreferenceClicked(String key) {
        onLinkClicked(key);
    }

    private void showTasks() {
        // Bumping the id here makes callbacks of a response still streaming fail their id check,
        // so going back stops updates to the old answer.
        responseId++;
        getWebView().loadContent(newBuilder().buildTasksPage(getRequest()));
    }

    private void onLinkClicked(String key) {
        if (key.equals("ASSISTANT-button-back")) {
            showTasks();
        } else if (key.startsWith("AT-")) {
            // For "AT-2", substring(3) gives "2" and task index 2. A non-numeric suffix throws
            // NumberFormatException, and an index past the list throws too.
            AssistantTask task = getNavigator().getAssistant().getTasks()
                    .get(Integer.parseInt(key.substring(3)));
            showResponse(task);
        }
    }

    /**
     * Shows the response page for the task and sends its prompt; the answer's pieces are added to
     * the page on the main thread as they arrive.
     */
    private void showResponse(AssistantTask task) {
        // Pre-increment: the id is new for this response and is also the value the page's
        // callbacks compare against.
        final int id = ++responseId;
        ChapterRequest request = getRequest();
        // The response page is loaded with an empty answer before the prompt is sent, so arriving
        // pieces have a page to fill.
        getWebView().loadContent(newBuilder().buildResponsePage(task, request, ""));
        // Cleared before sending, so the new answer does not start with the text of the previous
        // one.
        answer.setLength(0);
        Messages messages = getNavigator().buildPrompt(task, request);
        AIManager manager = ((MainHost) requireActivity()).getAIManager();
        manager.send(getNavigator().getAssistant().getActiveProvider(), messages,
                new AIManager.ResponseListener() {
                    @Override
                    public void onText(String text) {
                        handler.post(() -> {
                            // Pieces from a response whose page has since been replaced are
                            // dropped.
                            if (id == responseId) {
                                addText(text);
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        handler.post(() -> {
                            if (id == responseId) {
                                // The footer is shown only if this response's page is still the
                                // current one.
                                getWebView().runScript("showFooter()");
                            }
                        });
                    }

                    @Override
                    public void onError(String message) {
                        // An error is shown as the last piece of the answer, followed by the
                        // footer. Both go through the same handler, so they run in that order.
                        onText(message);
                        onComplete();
                    }
                });
    }

    // The answer so far is converted as a whole, so Markdown split across pieces shows right
    private void addText(String text) {
        // For pieces "**bo" and then "ld**", the second call converts "**bold**" as a whole, which
        // a piece-by-piece conversion could not.
        String html = AssistantHtmlBuilder.markdownToHtml(answer.append(text).toString());
        // Escaped for the single-quoted script argument, backslashes first
        html = html.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The whole answer so far is sent on every piece; a quote in the answer reaches the script
        // as \' and a newline as \n.
        getWebView().runScript("setResponse('" + html + "')");
    }
}
