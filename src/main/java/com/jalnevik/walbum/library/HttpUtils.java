package com.jalnevik.walbum.library;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls to the web service. Each returns the response body, or null when no reply came
 * (the callers' new SafeJSONObject(null) then fails and they report the failure).
 */
public class HttpUtils {

	/** Form-encoded POST of name, value, name, value, ... */
	public static String HTTPPostStringValues(String url, String... nameValuePairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2)
			params.add(new BasicNameValuePair(nameValuePairs[i], nameValuePairs[i + 1]));
		return postForm(url, params);
	}

	public static String HTTPPostHashValues(String url, Map<String, String> values) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : values.entrySet())
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		return postForm(url, params);
	}

	/** Multipart POST of name, value, ...; a value is a String or a File, and a null value is left out. */
	public static String HTTPPostValuesWithFiles(String url, Object... nameValuePairs) {
		MultipartEntity entity = new MultipartEntity();
		Charset utf8 = Charset.forName("UTF-8");
		try {
			for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
				Object value = nameValuePairs[i + 1];
				if (value instanceof File)
					entity.addPart((String) nameValuePairs[i], new FileBody((File) value));
				else if (value != null)
					entity.addPart((String) nameValuePairs[i], new StringBody(value.toString(), utf8));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post);
	}

	public static String HttpGetWithEntity(String url) {
		return execute(new HttpGet(url));
	}

	private static String postForm(String url, List<NameValuePair> params) {
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return execute(post);
	}

	private static String execute(HttpUriRequest request) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
