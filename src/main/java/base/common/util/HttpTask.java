/*
 * Runs one form POST off the main thread. doInBackground encodes the first params map, sends it to
 * url/method and reads the whole body as UTF-8; then onPostExecute, on the main thread, passes
 * url, status and body to the listener. The statusCode field carries the code from the background
 * step to onPostExecute, so each instance serves one execute. The four-argument constructor reads
 * the server root from the ServerPath setting when it is built, not when it runs.
 */
package base.common.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** POSTs its params form-encoded to url/method and hands the answer to the listener on the main thread. */
public class HttpTask extends AsyncTask<HashMap<String, Object>, Void, String> {
	public interface ResponseListener {
		void onResponse(String url, int statusCode, String content);
	}

	private final String url;
	private final String method;
	private ResponseListener listener;
	private int statusCode;

	public HttpTask(Context context, String url, int type, boolean flag, String method) {
		this.url = url;
		this.method = method;
	}

	public HttpTask(Context context, int type, boolean flag, String method) {
		this(context, AppConfig.getInstance().getString("ServerPath"), type, flag, method);
	}

	public void setResponseListener(ResponseListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(HashMap<String, Object>... params) {
		StringBuilder form = new StringBuilder();
		try {
			// Only params[0] is read. Pairs join with & in the HashMap's order, and both sides are
			// percent-encoded; a map {LoginName=demo, DeviceId=1001} gives
			// LoginName=demo&DeviceId=1001 or the reverse. A null value goes out as the text null.
			for (Map.Entry<String, Object> entry : params[0].entrySet()) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + method).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			statusCode = connection.getResponseCode();
			// Codes of 400 and up carry their body on the error stream, which can be null; the
			// body is then empty, yet the listener still gets the status.
			InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null)
				in.transferTo(body);
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String content) {
		if (listener != null && content != null)
			listener.onResponse(url, statusCode, content);
	}
}
