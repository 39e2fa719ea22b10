/*
 * Wraps a Retrofit client for one media server, built once in the constructor. fetch and
 * fetchAuthenticated send the same GET request, and the second one adds the key from setKey as a
 * query parameter. Both hand the answer asynchronously to the caller's callback through enqueue.
 */
package fetch;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Asks the media server for the download address of a chapter's audio: GET
 * host/path/media-code/book/chapter, which answers JSON whose data[0].path is the address.
 */
public class UrlFetcher {

	interface MediaServer {

		/**
		 * path is encoded=true, so slashes in it stay as path separators, while the other parts
		 * are escaped.
		 */
		@GET("{path}/{code}/{book}/{chapter}")
		Call<ResponseBody> getDownloadPath(@Path(value = "path", encoded = true) String path,
				@Path("code") String code, @Path("book") String book, @Path("chapter") int chapter,
				@Header("Accept") String accept, @Query("key") String key);
	}

	private final String path;
	private final MediaServer server;
	private final boolean json;
	private String key;

	/**
	 * @param path The path of the download service on the server
	 * @param host The server's base address
	 * @param json Whether to ask for a JSON answer
	 */
	public UrlFetcher(String path, String host, boolean json) {
		this.path = path;
		this.json = json;
		// Retrofit requires a base address ending in "/", so one is added when it is missing.
		this.server = new Retrofit.Builder()
				.baseUrl(host.endsWith("/") ? host : host + "/")
				.build()
				.create(MediaServer.class);
	}

	/**
	 * Sets the key of the media source, which the authenticated request sends.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	public void fetch(String mediaCode, String book, int chapter, Callback<ResponseBody> callback) {
		// A null key leaves out the key query parameter.
		server.getDownloadPath(path, mediaCode, book, chapter, getAccept(), null).enqueue(callback);
	}

	public void fetchAuthenticated(String mediaCode, String book, int chapter, Callback<ResponseBody> callback) {
		server.getDownloadPath(path, mediaCode, book, chapter, getAccept(), key).enqueue(callback);
	}

	private String getAccept() {
		// With json false the Accept value is null, and Retrofit then sends no such header.
		return json ? "application/json" : null;
	}
}
