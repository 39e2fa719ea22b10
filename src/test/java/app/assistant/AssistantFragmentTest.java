/*
 * Robolectric tests of the assistant tab against a MockWebServer that stands in for a
 * chat-completions service. Each test points the active provider at the server, picks a verse or
 * relies on the chapter shown, and opens the tab at index 1. Task links are tapped by calling the
 * web view client's shouldOverrideUrlLoading directly. Answers arrive from a background thread, so
 * runUntilFooter steps the main looper task by task and collects each script the page runs, up to
 * showFooter(). That script ends both a streamed answer and an error.
 */
package app.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.bible.navigation.ChapterRequest;
import app.main.MainActivity;
import app.main.ReaderScreen;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class AssistantFragmentTest {

	/**
	 * Started before and shut down after each test, so each test gets its own address.
	 */
	private final MockWebServer server = new MockWebServer();

	/**
	 * A chat-completions service: with the sample's key it streams back the last message's text
	 * after a bold "Answer:", in two pieces that split the bold; with another key it answers 401
	 * with an error message.
	 */
	@Before
	public void startServer() throws Exception {
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Any other Authorization header gets the 401 body whose message the page later
				// shows.
				if (!"Bearer sample-key".equals(request.getHeader("Authorization"))) {
					return new MockResponse().setResponseCode(401).setBody(
							"{\"error\": {\"message\": \"Incorrect API key provided\"}}");
				}
				try {
					// The body is cloned so that reading it here leaves it unread for the test's
					// own takeRequest checks.
					JSONArray messages = new JSONObject(request.getBody().clone().readUtf8()).getJSONArray("messages");
					String prompt = messages.getJSONObject(messages.length() - 1).getString("content");
					StringBuilder events = new StringBuilder();
					String answer = "**Answer:** " + prompt;
					// Cutting at 5 gives "**Ans" and "wer:** ...", so the bold markers span two
					// events and can render as <b>Answer:</b> only if the pieces are joined first.
					for (String piece : new String[] { answer.substring(0, 5), answer.substring(5) }) {
						// Each piece becomes one server-sent event: "data: " plus a
						// choices[0].delta.content object and a blank line; "data: [DONE]" closes
						// the stream.
						events.append("data: ").append(new JSONObject().put("choices", new JSONArray().put(
								new JSONObject().put("delta", new JSONObject().put("content", piece))))).append("\n\n");
					}
					return new MockResponse().setHeader("Content-Type", "text/event-stream")
							.setBody(events.append("data: [DONE]\n\n").toString());
				} catch (Exception e) {
					// A body that is not the expected JSON gets 400.
					return new MockResponse().setResponseCode(400);
				}
			}
		});
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	/** Runs the main thread's tasks until the page shows its footer; the scripts the page ran. */
	private static List<String> runUntilFooter(ShadowWebView page) throws InterruptedException {
		List<String> scripts = new ArrayList<>();
		// Ten seconds at most; if showFooter() never runs, the list is returned without it.
		long end = System.currentTimeMillis() + 10000;
		while (!scripts.contains("showFooter()") && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				// An idle looper has nothing to run yet, so the loop sleeps while background work
				// posts more tasks.
				Thread.sleep(10);
			} else {
				String before = page.getLastEvaluatedJavascript();
				// Running one task at a time catches each script, since the shadow keeps only the
				// last one evaluated.
				shadowOf(Looper.getMainLooper()).runOneTask();
				if (page.getLastEvaluatedJavascript() != before) {
					scripts.add(page.getLastEvaluatedJavascript());
				}
			}
		}
		return scripts;
	}

	@Test
	public void tasksForAVerseSendItsPromptAndStreamTheAnswerIntoThePage() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getBibleNavigator().getAssistant().getActiveProvider()
				.setCustomBaseUrl(server.url("/v1").toString());
		activity.openReference(new ChapterRequest("JON.1"));
		ShadowLooper.idleMainLooper();
		View reader = ReaderScreen.reader(activity).getView();
		WebView chapter = ReaderScreen.page(activity, 0, ReaderScreen.pagers(reader).get(0).getCurrentItem());
		// Tapping the link "SELECT-3" selects verse 3 of Jonah 1, after which the tab row is
		// visible with Assistant second.
		shadowOf(chapter).getWebViewClient().shouldOverrideUrlLoading(chapter, "file:///android_asset/SELECT-3");
		TabLayout tabs = reader.findViewById(R.id.tab_layout);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertEquals("Assistant", tabs.getTabAt(1).getText());
		tabs.getTabAt(1).select();
		ShadowLooper.idleMainLooper();
		WebView webView = (WebView) ((ViewGroup) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Assistant").getView()).getChildAt(0);
		ShadowWebView page = shadowOf(webView);
		// The task list page has one div per task, with ids AT-0 and AT-1, each carrying its own
		// colour class.
		String tasks = page.getLastLoadDataWithBaseURL().data;
		assertTrue(tasks.contains("div.assistant-task-color-1 { background-color: #E3F2FD; }"));
		assertTrue(tasks.contains("id=\"AT-0\" class=\"assistant-task assistant-task-color-1\">Explain this passage"));
		assertTrue(tasks.contains("id=\"AT-1\" class=\"assistant-task assistant-task-color-2\">Who are the people here?"));

		page.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/AT-0");
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("Explain this passage"));
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("function setResponse(text)"));
		List<String> scripts = runUntilFooter(page);
		// The script just before showFooter() is the last setResponse, which begins with the bold
		// label and the prompt for verse 3.
		String shown = scripts.get(scripts.indexOf("showFooter()") - 1);
		assertTrue(shown, shown.startsWith("setResponse('<b>Answer:</b> Explain Jonah 1:3 in simple words."));
		RecordedRequest request = server.takeRequest();
		// "/chat/completions" is appended to the provider's base "/v1", and the first message has
		// the system role.
		assertEquals("/v1/chat/completions", request.getPath());
		JSONObject body = new JSONObject(request.getBody().readUtf8());
		assertEquals("sample-model", body.getString("model"));
		assertEquals("system", body.getJSONArray("messages").getJSONObject(0).getString("role"));

		// a server error is shown in the page, then the footer
		activity.getBibleNavigator().getAssistant().getActiveProvider().setApiKey("other-key");
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/AT-1");
		scripts = runUntilFooter(page);
		assertEquals("setResponse('Incorrect API key provided')", scripts.get(scripts.size() - 2));

		// The back link returns to the task list.
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/ASSISTANT-button-back");
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("id=\"AT-1\""));
	}

	@Test
	public void theChaptersTaskAsksAboutTheChapter() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getBibleNavigator().getAssistant().getActiveProvider()
				.setCustomBaseUrl(server.url("/v1").toString());
		ShadowLooper.idleMainLooper();
		// With no verse selected, the task asks about the chapter shown on start, Ruth 1.
		TabLayout tabs = ReaderScreen.reader(activity).getView().findViewById(R.id.tab_layout);
		tabs.getTabAt(1).select();
		ShadowLooper.idleMainLooper();
		WebView webView = (WebView) ((ViewGroup) activity.getSupportFragmentManager()
				.findFragmentByTag("Fragment-Assistant").getView()).getChildAt(0);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/AT-0");
		// takeRequest waits for the request to reach the server before the prompt is read.
		JSONArray messages = new JSONObject(server.takeRequest().getBody().readUtf8()).getJSONArray("messages");
		String prompt = messages.getJSONObject(messages.length() - 1).getString("content");
		assertTrue(prompt, prompt.startsWith("Explain Ruth 1 in simple words."));
	}
}
