// Stand-in for the AI library's manager (org.sil.app.lib.common.ai.AIManager): sends a chat to the configured AI provider and hands its answer back as it streams in.
package org.sil.app.lib.common.ai;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Speaks the OpenAI chat-completions API with streaming: POST base-url + "/chat/completions" with
 * "Authorization: Bearer api-key" and the JSON body {"model": model, "stream": true, "messages":
 * [{"role": role, "content": text}, ...]}; the answer comes as server-sent events, lines
 * "data: {json}" whose choices[0].delta.content is the next piece of the answer, ending with
 * "data: [DONE]". An error answer's text is its error.message, else its HTTP status.
 */
public class AIManager {

	/**
	 * Told each piece of the answer, then that it is complete, or else what went wrong; on the
	 * thread that reads the answer.
	 */
	public interface ResponseListener {
		void onText(String text);

		void onComplete();

		void onError(String message);
	}

	private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

	private final OkHttpClient client = new OkHttpClient();

	/**
	 * Sends the messages to the provider on a thread of its own.
	 */
	public void send(AIProvider provider, Messages messages, ResponseListener listener) {
		new Thread(() -> stream(provider, messages, listener), "AIManager").start();
	}

	private void stream(AIProvider provider, Messages messages, ResponseListener listener) {
		String baseUrl = provider != null ? provider.getCustomBaseUrl() : null;
		if (baseUrl == null || baseUrl.isEmpty()) {
			listener.onError("No base URL for the AI service");
			return;
		}
		try {
			JSONArray list = new JSONArray();
			for (String[] message : messages) {
				list.put(new JSONObject().put("role", message[0]).put("content", message[1]));
			}
			JSONObject body = new JSONObject().put("model", provider.getModel()).put("stream", true)
					.put("messages", list);
			Request.Builder request = new Request.Builder()
					.url(baseUrl.replaceAll("/+$", "") + "/chat/completions")
					.post(RequestBody.create(body.toString(), JSON));
			if (provider.getApiKey() != null) {
				request.header("Authorization", "Bearer " + provider.getApiKey().trim());
			}
			try (Response response = client.newCall(request.build()).execute()) {
				if (!response.isSuccessful()) {
					listener.onError(errorText(response));
					return;
				}
				BufferedReader reader = new BufferedReader(response.body().charStream());
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.startsWith("data:")) {
						continue;
					}
					String data = line.substring(5).trim();
					if (data.equals("[DONE]")) {
						break;
					}
					JSONArray choices = new JSONObject(data).optJSONArray("choices");
					JSONObject delta = choices != null && choices.length() > 0 ?
							choices.getJSONObject(0).optJSONObject("delta") : null;
					if (delta != null && delta.has("content") && !delta.isNull("content")) {
						listener.onText(delta.getString("content"));
					}
				}
			}
			listener.onComplete();
		} catch (IOException | JSONException e) {
			listener.onError(e.getMessage());
		}
	}

	private String errorText(Response response) throws IOException {
		String text = response.body() != null ? response.body().string() : "";
		try {
			JSONObject error = new JSONObject(text).optJSONObject("error");
			if (error != null && error.has("message")) {
				return error.getString("message");
			}
		} catch (JSONException e) {
			// not a JSON error answer
		}
		return "HTTP " + response.code() + " " + response.message();
	}
}
