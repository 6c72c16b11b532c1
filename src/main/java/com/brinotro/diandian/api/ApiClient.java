/*
 * Wraps a remote HTTPS API for restaurant management (users, restaurants, devices, menus and
 * categories, dining tables, client orders, reports and misc records) as blocking calls on one
 * shared HTTP client. Most calls build form or multipart fields and POST them through postForm or
 * postEntity, which attach the session cookie that login captures. The status code then goes
 * through checkStatusCode, which turns 400, 401 and 500 into unchecked exceptions, and some calls
 * also map codes such as 201 and 202 to their own exceptions before returning the status or parsed
 * JSON. Responses are consumed, mostly in finally blocks, and file downloads go through
 * downloadResponse, which either overwrites a file and checks it against an MD5 from the FILE_HASH
 * header or appends to it for a resumed transfer. Calls made before login succeeds carry no
 * session cookie.
 */
package com.brinotro.diandian.api;

import com.brinotro.util.Md5Utils;
import com.brinotro.util.NetUtils;
import com.brinotro.util.Ref;
import com.brinotro.diandian.entity.Category;
import com.brinotro.diandian.entity.DeviceRecord;
import com.brinotro.diandian.entity.Employee;
import com.brinotro.diandian.entity.Dish;
import com.brinotro.diandian.entity.NamedItem;
import com.brinotro.diandian.entity.OrderRecord;
import com.brinotro.diandian.entity.Restaurant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
	/**
	 * Callback for the download helpers, made after each chunk is written to disk. It gets the
	 * running byte count and the entity's content length, which the HTTP library reports as
	 * negative when the length is unknown. In resume mode the count starts at the size the file
	 * already had, so it can exceed the total that is passed in.
	 */
	public interface ProgressListener {
		// return false to stop reading further data
		abstract boolean onProgress(long downloaded, long total);
	}

	/**
	 * The single client that every request in this class goes through; execute serialises access
	 * to it.
	 */
	private final DefaultHttpClient httpClient;
	/**
	 * Null until login finds the session cookie in the client's cookie store. postForm, postEntity
	 * and postWithHeaders copy it by hand into a Cookie header on each POST, but getRequest does
	 * not, so GET calls are sent without it.
	 */
	public Cookie sessionCookie;

	// the signed-in user, set by LoginTask
	public boolean signedIn;
	public boolean validated;
	public String cellPhone;
	public String username;
	public int userCategory;
	public String realName;

	/**
	 * Besides creating the client, this switches the library's shared default SSL socket factory
	 * to strict hostname checking, which affects every user of that default factory in the process
	 * and not only this instance.
	 */
	public ApiClient() {
		httpClient = new DefaultHttpClient();

		SSLSocketFactory.getSocketFactory().setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
	}

	/**
	 * Used only for resumable downloads, where the caller passes a Range header. The form body is
	 * UTF-8 encoded like postForm's, and the response entity is left for the caller to consume.
	 */
	private HttpResponse postWithHeaders(String url, List<NameValuePair> headers, List<NameValuePair> nameValuePairs)
			throws IOException {
		HttpPost r = createPost(url, new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		// Caller headers are added first and the Cookie header last, so an empty headers list
		// behaves exactly like postForm.
		for (NameValuePair h : headers)
			r.addHeader(h.getName(), h.getValue());
		// The header value has the form name=value; domain=d. For a cookie named s with value v
		// and domain h it becomes "s=v; domain=h".
		if (sessionCookie != null) {
			String cookie = sessionCookie.getName() + "=" + sessionCookie.getValue();
			cookie += "; domain=" + sessionCookie.getDomain();
			r.addHeader("Cookie", cookie);
		}
		return execute(r);
	}

	/**
	 * Same cookie handling as postForm, but the body is any entity, for example the multipart
	 * bodies used for menu and photo uploads.
	 */
	private HttpResponse postEntity(String url, HttpEntity requestEntity) throws IOException {
		HttpPost r = createPost(url, requestEntity);
		if (sessionCookie != null) {
			String cookie = sessionCookie.getName() + "=" + sessionCookie.getValue();
			cookie += "; domain=" + sessionCookie.getDomain();
			r.addHeader("Cookie", cookie);
		}
		return execute(r);
	}

	// requests on the shared client are executed one at a time
	private synchronized HttpResponse execute(HttpUriRequest request) throws IOException {
		// The lock is held only until the response headers come back. Reading and consuming the
		// body happen later in the caller, outside this lock.
		return httpClient.execute(request);
	}

	/**
	 * Returns null when there is no entity or when readStream yields null. Malformed text raises
	 * JSONException from the JSONObject constructor, and the stream is closed and the entity
	 * consumed on every path.
	 */
	private static JSONObject readJsonObject(HttpEntity entity) throws IOException, JSONException {
		JSONObject r = null;
		if (entity != null) {
			InputStream inputStream = null;
			try {
				inputStream = entity.getContent();
				String s = NetUtils.readStream(inputStream, "UTF-8");
				if (s != null) {
					r = new JSONObject(s);
				}
			} finally {
				// The nested finally makes sure consumeContent runs even when closing the stream
				// throws, so the connection is released either way.
				try {
					if (inputStream != null)
						inputStream.close();
				} finally {
					entity.consumeContent();
				}
			}
		}
		return r;
	}

	/**
	 * Same as readJsonObject, but it parses a top-level JSON array. Callers that iterate the
	 * result must handle a null return when the body is absent.
	 */
	private static JSONArray readJsonArray(HttpEntity entity) throws IOException, JSONException {
		JSONArray r = null;
		if (entity != null) {
			InputStream inputStream = null;
			try {
				inputStream = entity.getContent();
				String s = NetUtils.readStream(inputStream, "UTF-8");
				if (s != null) {
					r = new JSONArray(s);
				}
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
				} finally {
					entity.consumeContent();
				}
			}
		}
		return r;
	}

	/**
	 * Maps only three codes to exceptions: 401 to UnauthorizedException, 400 to
	 * BadRequestException and 500 to DataException. Any other code, 201 and 404 included, returns
	 * normally, so callers check their own success codes afterwards. These exceptions are thrown
	 * from methods that only declare IOException, so they are unchecked.
	 */
	public static void checkStatusCode(int result) {
		if (401 == result) {
			throw new UnauthorizedException();
		} else if (400 == result) {
			throw new BadRequestException();
		} else if (500 == result) {
			throw new DataException();
		}
	}

	/**
	 * Streams the whole body into the file and feeds the same bytes to an MD5 digest, so no second
	 * pass over the file is needed. It either returns true or throws: an IOException on a hash
	 * mismatch, or NoSuchAlgorithmException if MD5 is unavailable.
	 */
	private static boolean downloadWithMd5Check(InputStream inputStream, String md5, File file, long totalLen,
			ProgressListener progressListener) throws IOException, NoSuchAlgorithmException {
		FileOutputStream fileStream = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// Append is false, so any existing content is truncated and the hash covers exactly
			// the bytes of this response.
			fileStream = new FileOutputStream(file, false);

			long downloaded = 0;
			byte[] buffer = new byte[4096];
			int n;
			// The loop stops as soon as read returns 0 or less. The usual end of stream is -1.
			do {
				n = inputStream.read(buffer, 0, buffer.length);
				if (n > 0) {
					downloaded += n;
					messageDigest.update(buffer, 0, n);
					fileStream.write(buffer, 0, n);
					if (progressListener != null) {
						// If the listener asks to stop, the loop breaks but the hash check below
						// still runs over the bytes received so far. Unless those bytes happen to
						// match, the result is an IOException.
						if (!progressListener.onProgress(downloaded, totalLen))
							break;
					}
				}
			} while (n > 0);
			byte[] digest = messageDigest.digest();
			// Each of the 16 digest bytes becomes two lowercase hex digits, which gives a
			// 32-character string. A byte of 0x0a prints as "0a" and a byte of -1 prints as "ff",
			// because Formatter renders a negative Byte in its unsigned 8-bit form.
			String hash = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", digest[0],
					digest[1], digest[2], digest[3], digest[4], digest[5], digest[6], digest[7], digest[8], digest[9],
					digest[10], digest[11], digest[12], digest[13], digest[14], digest[15]);
			// The comparison ignores case, so the header may carry either uppercase or lowercase
			// hex.
			if (!hash.equalsIgnoreCase(md5)) {
				throw new IOException("File hash code check failure!");
			}
			return true;
		} finally {
			if (fileStream != null)
				try {
					fileStream.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Appends the body to whatever the file already holds and verifies the whole file's MD5 only
	 * when the final length is exactly the old length plus the content length. Otherwise it
	 * returns true without any check. Like downloadWithMd5Check, it either returns true or throws.
	 */
	private static boolean resumeDownload(InputStream inputStream, String md5, File file, long totalLen,
			ProgressListener progressListener) throws IOException, NoSuchAlgorithmException {
		RandomAccessFile r = null;
		try {
			long downloaded = 0;
			byte[] buffer = new byte[4096];
			// The progress count starts at the existing file size, so the listener sees a
			// cumulative count. With 1000 bytes on disk and a 4096-byte first chunk, the first
			// callback reports 5096.
			downloaded = file.length();
			r = new RandomAccessFile(file, "rw");
			long cur = file.length();
			if (cur < 0)
				cur = 0;
			// Seeking to the current end turns the "rw" file into an append target, so bytes
			// already on disk are kept.
			r.seek(cur);
			while (true) {
				int read = inputStream.read(buffer, 0, buffer.length);
				if (read > 0) {
					downloaded += read;
					r.write(buffer, 0, read);
					if (progressListener != null) {
						if (!progressListener.onProgress(downloaded, totalLen))
							break;
					}
				}
				if (read <= 0)
					break;
			}
			// The file is closed before hashing so that md5File reads every byte just written. The
			// finally block closes it a second time, which RandomAccessFile allows.
			r.close();
			// With 1000 bytes already on disk and a Content-Length of 500, the check runs only
			// when the file ends at 1500 bytes. An unknown length of -1 would need a file of 999
			// bytes, so no check happens in that case. The digest is read back from the Ref that
			// md5File fills.
			if (file.length() == cur + totalLen) {
				Ref<byte[]> digestRef = new Ref<byte[]>();
				Md5Utils.md5File(file, digestRef);
				byte[] digest = digestRef.value;
				String hash = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
						digest[0], digest[1], digest[2], digest[3], digest[4], digest[5], digest[6], digest[7],
						digest[8], digest[9], digest[10], digest[11], digest[12], digest[13], digest[14], digest[15]);
				if (!hash.equalsIgnoreCase(md5)) {
					throw new IOException("File hash code check failure!");
				}
			}
			return true;
		} finally {
			if (r != null)
				try {
					r.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Plain copy of the body to the file, with no hash check and no progress callbacks. It returns
	 * false only when the response has no entity, and true after the stream ends.
	 */
	private static boolean saveResponseToFile(HttpResponse response, File file) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity == null)
			return false;
		long totalLen = entity.getContentLength();
		InputStream inputStream = entity.getContent();
		try {
			FileOutputStream fileStream = null;
			try {
				fileStream = new FileOutputStream(file, false);
				byte[] buffer = new byte[4096];
				int n;
				do {
					n = inputStream.read(buffer, 0, buffer.length);
					if (n > 0) {
						fileStream.write(buffer, 0, n);
					}
				} while (n > 0);
				return true;
			} finally {
				if (fileStream != null)
					try {
						fileStream.close();
					} catch (IOException e) {
					}
			}
		} finally {
			// The entity is consumed even when opening or writing the file throws, so the
			// connection is freed.
			entity.consumeContent();
		}
	}
	
	/**
	 * Returns false only when the response has no entity. Otherwise it returns the helper's true
	 * or propagates its exception. Resume mode appends and checks the hash only when the length
	 * matches, while the other mode overwrites and always checks.
	 */
	private static boolean downloadResponse(HttpResponse response, String md5, boolean allowResume, File file,
			ProgressListener progressListener) throws IOException, NoSuchAlgorithmException {
		HttpEntity entity = response.getEntity();
		if (entity == null)
			return false;
		long totalLen = entity.getContentLength();
		boolean succ = false;
		InputStream inputStream = entity.getContent();
		try {
			// Callers decide between the two modes; resumeRestaurantDownload bases the choice on
			// its retry size.
			if (allowResume) {
				succ = resumeDownload(inputStream, md5, file, totalLen, progressListener);
			} else {
				succ = downloadWithMd5Check(inputStream, md5, file, totalLen, progressListener);
			}
		} finally {
			// Only the stream is closed here. The caller's finally block still calls
			// consumeContent on the entity.
			if (inputStream != null)
				inputStream.close();
		}
		return succ;
	}

	/**
	 * Reads until end of stream and returns every byte as one array. It closes the stream it was
	 * given, so the caller must not use that stream again.
	 */
	public static byte[] readFully(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, n);
		}
		outputStream.close();
		// The input stream is closed only after a full read. If read throws, the stream is left
		// open.
		inputStream.close();
		return outputStream.toByteArray();
	}

	/**
	 * Helper that creates a POST for the URL and attaches the given body. It adds no headers.
	 */
	private static HttpPost createPost(String url, HttpEntity entity) {
		HttpPost request = new HttpPost(url);
		request.setEntity(entity);
		return request;
	}

	/**
	 * Sends a GET whose query string is the form-encoded name/value pairs. Parameters Version=3
	 * and Type=0 become the query "Version=3&Type=0".
	 */
	public final HttpResponse getRequest(String url, List<NameValuePair> nameValuePairs) throws IOException,
			URISyntaxException {
		URI _uri = new URI(url);
		// The URI is rebuilt from the scheme, host, port and path of the given URL, so any query
		// or fragment already in the URL is dropped and replaced by the encoded pairs.
		URI uri = URIUtils.createURI(_uri.getScheme(), _uri.getHost(), _uri.getPort(), _uri.getPath(),
				URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8), null);
		HttpGet req = new HttpGet(uri);
		// No session cookie header is added here, unlike the POST helpers.
		return execute(req);
	}
	
	/**
	 * Main POST path used by most calls. The pairs are sent as a UTF-8 form body, the session
	 * cookie is attached when present, and the caller owns the returned response's entity.
	 */
	public final HttpResponse postForm(String url, List<NameValuePair> nameValuePairs) throws IOException {
		HttpPost r = createPost(url, new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		if (sessionCookie != null) {
			String cookie = sessionCookie.getName() + "=" + sessionCookie.getValue();
			cookie += "; domain=" + sessionCookie.getDomain();
			r.addHeader("Cookie", cookie);
		}
		return execute(r);
	}

	/**
	 * Signs in with the given name and password. On 200 it stores the session cookie and returns
	 * the parsed JSON body. A 201 raises UserNotFoundException and a 202 raises
	 * WrongPasswordException. Any other code, 401 and 500 included, returns null because
	 * checkStatusCode is not called here.
	 */
	public final JSONObject login(String userName, String password) throws IOException, JSONException {
		JSONObject result = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UserName", userName));
		nameValuePairs.add(new BasicNameValuePair("Password", password));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/user/login";
			response = postForm(url, nameValuePairs);
			HttpEntity entity;
			// Only the three listed codes are handled, and every other code falls through with
			// result still null.
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				entity = response.getEntity();
				if (entity != null) {
					// keep the session cookie for later requests
					List<Cookie> cks = httpClient.getCookieStore().getCookies();
					if (!cks.isEmpty()) {
						// The loop walks the cookie list from the end to the start and overwrites
						// sessionCookie on each match, so the match with the lowest index wins.
						// With matches at indexes 0 and 2, it picks index 2 first and ends on
						// index 0. The name comparison ignores case. If nothing matches, the
						// previous sessionCookie is kept.
						for (int i = cks.size(); i > 0; i--) {
							Cookie ck = cks.get(i - 1);
							if (ck.getName().equalsIgnoreCase("express.sid"))
								sessionCookie = ck;
						}
					}
					// The cookie is captured before the body is read, so a JSONException from a
					// bad body still leaves the session cookie set.
					result = readJsonObject(entity);
				}
				break;
			case HttpStatus.SC_CREATED:
				throw new UserNotFoundException();
			case HttpStatus.SC_ACCEPTED:
				throw new WrongPasswordException();
			}
		} finally {
			// The body may already have been consumed by readJsonObject; calling consumeContent
			// again is part of the shared cleanup pattern.
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
		return result;
	}

	/**
	 * Returns the raw status code after checkStatusCode has thrown for 400, 401 or 500. The
	 * meaning of any other code is left to the caller.
	 */
	public final int checkUserValid(String userName) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UserName", userName));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/user/checkValid";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Same request shape and status handling as checkUserValid, but sent to the update endpoint.
	 */
	public final int updateUserValid(String userName) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UserName", userName));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/user/updateValid";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Creates a restaurant and returns it built from the response, or null. Only the id, name and
	 * lastVersion fields of the Restaurant are set from the JSON.
	 */
	public final Restaurant addRestaurant(String restaurantName, String restaurantInfo, String owner)
			throws IOException, JSONException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("Name", restaurantName));
		nameValuePairs.add(new BasicNameValuePair("Info", restaurantInfo));
		nameValuePairs.add(new BasicNameValuePair("Owner", owner));
		Restaurant result = null;
		int statusCode;
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/restaurant/add";
			response = postForm(url, nameValuePairs);
			statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
				HttpEntity entity = response.getEntity();
				JSONObject json = readJsonObject(entity);
				// The record is built only when the body parses and all three keys are present and
				// non-null. If one is missing on a 200, checkStatusCode(200) does not throw, so
				// the method returns null.
				if (json != null && !json.isNull("RestaurantID") && !json.isNull("Name") && !json.isNull("LastVersion")) {
					Restaurant restaurant = new Restaurant();
					restaurant.id = json.getString("RestaurantID");
					restaurant.name = json.getString("Name");
					restaurant.lastVersion = json.getInt("LastVersion");
					result = restaurant;
				} else {
					checkStatusCode(statusCode);
				}
				break;
			// A non-200 code either throws inside checkStatusCode (400, 401, 500) or leaves the
			// result null.
			default:
				checkStatusCode(statusCode);
				break;
			}
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}

		return result;
	}

	/**
	 * Only ID is required. A null name or info is left out of the form, so the server receives
	 * just the fields to change.
	 */
	public final int updateRestaurant(String restaurantId, String name, String info) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", restaurantId));
		if (name != null)
			nameValuePairs.add(new BasicNameValuePair("Name", name));
		if (info != null)
			nameValuePairs.add(new BasicNameValuePair("Info", info));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/restaurant/update";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Registers a user with a password and a verification code. The generic error codes are
	 * checked first, then 201 raises UserExistsException and 202 raises
	 * WrongVerificationCodeException. Any other code is returned.
	 */
	public final int registerUser(Employee user, String password, String verificationCode) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UserName", user.name));
		nameValuePairs.add(new BasicNameValuePair("Password", password));
		nameValuePairs.add(new BasicNameValuePair("CellPhone", user.cellPhone));
		nameValuePairs.add(new BasicNameValuePair("ValidateCode", verificationCode));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/user/reg";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			// checkStatusCode cannot throw for 201 or 202, so the order of these two checks does
			// not change which exception is raised.
			checkStatusCode(result);
			switch (result) {
			case HttpStatus.SC_CREATED:
				throw new UserExistsException();
			case HttpStatus.SC_ACCEPTED:
				throw new WrongVerificationCodeException();
			}
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Creates an employee account under a restaurant. After the generic check, 201 raises
	 * UserExistsException and 202 raises KitchenExistException.
	 */
	public final int addUser(Employee user, String password) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UserName", user.name));
		nameValuePairs.add(new BasicNameValuePair("Password", password));
		nameValuePairs.add(new BasicNameValuePair("Name", user.realName));
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", user.restaurantId));
		nameValuePairs.add(new BasicNameValuePair("CellPhone", user.cellPhone));
		// role and validated are boxed, so a null value leaves the field out of the form instead
		// of sending "null".
		if (user.role != null)
			nameValuePairs.add(new BasicNameValuePair("Category", String.valueOf(user.role)));
		if (user.validated != null)
			nameValuePairs.add(new BasicNameValuePair("Validated", String.valueOf(user.validated)));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/user/add";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			switch (result) {
			case HttpStatus.SC_CREATED:
				throw new UserExistsException();
			case HttpStatus.SC_ACCEPTED:
				throw new KitchenExistException();
			}
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Sends the employee's fields as they are, including the password field taken directly from
	 * the Employee, and returns the status after the generic check.
	 */
	public final int updateUser(Employee user) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UserName", user.name));
		nameValuePairs.add(new BasicNameValuePair("CellPhone", user.cellPhone));
		nameValuePairs.add(new BasicNameValuePair("Name", user.realName));
		// The password is sent without the md5 step that resetPassword applies, so the caller must
		// supply it in whatever form the server expects.
		nameValuePairs.add(new BasicNameValuePair("Password", user.password));
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", user.restaurantId));
		if (user.role != null)
			nameValuePairs.add(new BasicNameValuePair("Category", String.valueOf(user.role)));
		if (user.validated != null)
			nameValuePairs.add(new BasicNameValuePair("Validated", String.valueOf(user.validated)));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/user/update";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Deletes by user name and returns the status after the generic check.
	 */
	public final int deleteUser(String userName) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UserName", userName));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/user/delete";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Lists employees for a restaurant. On 200 it returns a list parsed from a JSON array. For a
	 * non-200 code that checkStatusCode lets through, or for a missing body, it returns null. An
	 * empty array gives an empty list.
	 */
	public final List<Employee> listUsers(String restaurantId) throws IOException, JSONException {
		List<NameValuePair> nValuePairs = new ArrayList<NameValuePair>();
		nValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		List<Employee> result = null;
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/user/list";
			response = postForm(url, nValuePairs);
			int code = response.getStatusLine().getStatusCode();
			checkStatusCode(code);
			switch (code) {
			case HttpStatus.SC_OK:
				HttpEntity entity = response.getEntity();
				JSONArray jsonArray = null;
				if (entity != null) {
					jsonArray = readJsonArray(entity);
				}
				if (jsonArray != null) {
					ArrayList<Employee> employeeList = new ArrayList<Employee>();
					for (int i = 0, nsize = jsonArray.length(); i < nsize; ++i) {
						JSONObject jUser = jsonArray.getJSONObject(i);
						// Entries whose Category is 0 are skipped and never reach the list. A
						// missing key in any entry makes getInt or getString throw JSONException,
						// which aborts the whole call.
						Integer cat = jUser.getInt("Category");
						if (cat.intValue() == 0)
							continue;
						String userName = jUser.getString("UserName");
						String realName = jUser.getString("Name");
						String cellPhone = jUser.getString("CellPhone");
						Integer validated = jUser.getInt("Validated");
						String rid = jUser.getString("RestaurantID");
						Integer version = jUser.getInt("Version");
						// The Employee constructor arguments are in the order name, category,
						// phone, validated, version, restaurant id, real name, which differs from
						// the order the keys are read.
						Employee user = new Employee(userName, cat, cellPhone, validated, version, rid, realName);
						employeeList.add(user);
					}
					result = employeeList;
				}
				break;
			}
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
		return result;
	}

	/**
	 * Updates a device's name and type. device.type must be non-null, because its toString is
	 * called while the form is built.
	 */
	public final int updateDevice(DeviceRecord device) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", device.id));
		nameValuePairs.add(new BasicNameValuePair("Name", device.name));
		nameValuePairs.add(new BasicNameValuePair("Type", device.type.toString()));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/device/update";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Deletes a device by id and returns the status after the generic check.
	 */
	public final int deleteDevice(String id) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", id));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/device/delete";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Registers a device with its restaurant. The replaceKitchenOnExit text is passed through
	 * unchanged.
	 */
	public final int registerDevice(DeviceRecord device, String replaceKitchenOnExit) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", device.id));
		nameValuePairs.add(new BasicNameValuePair("Name", device.name));
		nameValuePairs.add(new BasicNameValuePair("Type", device.type.toString()));
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", device.restaurantId));
		nameValuePairs.add(new BasicNameValuePair("ReplaceKitchenOnExit", replaceKitchenOnExit));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/device/register";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			// 201 is tested before the generic check and raises KitchenExistException.
			if (HttpStatus.SC_CREATED == result) {
				throw new KitchenExistException();
			}
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Lists devices for a restaurant and returns null when the status is not 200 or the body is
	 * absent.
	 */
	public final List<DeviceRecord> listDevices(String restaurantId) throws IOException, JSONException {
		List<NameValuePair> nValuePairs = new ArrayList<NameValuePair>();
		nValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		// The request always filters with Type set to 2, while each returned entry's own Type is
		// read from its JSON.
		nValuePairs.add(new BasicNameValuePair("Type", Integer.toString(2)));
		List<DeviceRecord> result = null;
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/device/getDevices";
			response = postForm(url, nValuePairs);
			int code = response.getStatusLine().getStatusCode();
			checkStatusCode(code);
			switch (code) {
			case HttpStatus.SC_OK:
				HttpEntity entity = response.getEntity();
				JSONArray jsonArray = null;
				if (entity != null) {
					jsonArray = readJsonArray(entity);
				}
				if (jsonArray != null) {
					ArrayList<DeviceRecord> deviceList = new ArrayList<DeviceRecord>();
					for (int i = 0, nsize = jsonArray.length(); i < nsize; ++i) {
						JSONObject jd = jsonArray.getJSONObject(i);
						String rid = jd.getString("RestaurantID");
						String deviceId = jd.getString("ID");
						int deviceType = jd.getInt("Type");
						String deviceName = jd.getString("Name");
						int version = jd.getInt("Version");
						int lastVersion = jd.getInt("BillLastVersion");
						// BillLastVersion fills the lastVersion argument, and the final
						// constructor argument is always 0 for devices built here.
						DeviceRecord device = new DeviceRecord(deviceId, deviceName, deviceType, version, lastVersion,
								rid, 0);
						deviceList.add(device);
					}
					result = deviceList;
				}
				break;
			}
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
		return result;
	}

	/**
	 * Lists payment channels for a restaurant since the given version. Each entry becomes a
	 * NamedItem holding just its name.
	 */
	public final List<NamedItem> listPaymentChannels(String restaurantId, int version) throws IOException, JSONException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		nameValuePairs.add(new BasicNameValuePair("Version", String.valueOf(version)));
		List<NamedItem> result = null;
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/paymentChannel/list";
			response = postForm(url, nameValuePairs);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			switch (statusCode) {
			case HttpStatus.SC_OK:
				HttpEntity entity = response.getEntity();
				JSONArray jsonArray = null;
				if (entity != null) {
					jsonArray = readJsonArray(entity);
				}
				// Unlike listUsers, an empty array gives null here instead of an empty list.
				if (jsonArray != null && jsonArray.length() > 0) {
					ArrayList<NamedItem> paymentChannelList = new ArrayList<NamedItem>();
					for (int i = 0, nsize = jsonArray.length(); i < nsize; ++i) {
						JSONObject jPaymentChannel = jsonArray.getJSONObject(i);
						String chName = null;
						// The key is the lowercase "name", unlike the capitalised keys used
						// elsewhere. An entry without it yields a NamedItem with a null name.
						if (jPaymentChannel.has("name"))
							chName = jPaymentChannel.getString("name");
						NamedItem paymentChannel = new NamedItem(chName);
						paymentChannelList.add(paymentChannel);
					}
					result = paymentChannelList;
				}
			}
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
		return result;
	}

	/**
	 * Changes a menu item's state through a multipart body. Each null argument leaves its part out
	 * of the body.
	 */
	public final int updateMenuState(String id, String restaurantId, Integer state) throws IOException {
		Charset utf8charset = Charset.forName("UTF-8");
		// STRICT mode writes the parts in standard multipart form, and each text part is encoded
		// as UTF-8.
		MultipartEntity nameValuePairs = new MultipartEntity(HttpMultipartMode.STRICT);
		if (id != null) {
			nameValuePairs.addPart("ID", new StringBody(id, utf8charset));
		}
		if (restaurantId != null) {
			nameValuePairs.addPart("RestaurantID", new StringBody(restaurantId, utf8charset));
		}
		if (state != null) {
			nameValuePairs.addPart("State", new StringBody(state.toString(), utf8charset));
		}
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/menu/updateState";
			response = postEntity(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Creates a menu item in a category, with optional icon and photo files sent as file parts.
	 * categoryId, caption and price are always added, and the other parts only when non-null.
	 */
	public final int addMenu(String categoryId, String caption, String summary, Double price, File iconFile,
			File photoFile, Integer state, String moreInfo) throws IOException {
		Charset utf8charset = Charset.forName("UTF-8");
		MultipartEntity nameValuePairs = new MultipartEntity(HttpMultipartMode.STRICT);
		nameValuePairs.addPart("CategoryID", new StringBody(categoryId, utf8charset));
		nameValuePairs.addPart("Caption", new StringBody(caption, utf8charset));
		// Double.toString takes a primitive, so price is unboxed here and a null price throws
		// NullPointerException before any request is sent.
		nameValuePairs.addPart("Price", new StringBody(Double.toString(price), utf8charset));
		if (summary != null) {
			nameValuePairs.addPart("Summary", new StringBody(summary, utf8charset));
		}
		if (state != null) {
			nameValuePairs.addPart("State", new StringBody(state.toString(), utf8charset));
		}
		if (iconFile != null) {
			nameValuePairs.addPart("IconFile", new FileBody(iconFile));
		}
		if (photoFile != null) {
			nameValuePairs.addPart("PhotoFile", new FileBody(photoFile));
		}
		if (moreInfo != null) {
			nameValuePairs.addPart("MoreInfo", new StringBody(moreInfo, utf8charset));
		}
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/menu/add";
			response = postEntity(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}
	
	/**
	 * Updates a dining table by id, and only the non-null fields are sent.
	 */
	public final int updateDinningTable(String id, String name, Integer numOfChair, String qrCode) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", id));
		if (name != null)
			nameValuePairs.add(new BasicNameValuePair("Name", name));
		if (numOfChair != null)
			nameValuePairs.add(new BasicNameValuePair("NumOfChair", numOfChair.toString()));
		if (qrCode != null)
			nameValuePairs.add(new BasicNameValuePair("QRCode", qrCode));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/dinningTable/update";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Updates a menu item. Every part, including the ID, is optional, so a call with all nulls
	 * sends an empty multipart body.
	 */
	public final int updateMenu(String menuId, String caption, String summary, Double price, File iconFile,
			File photoFile, Integer state, String moreInfo) throws IOException {
		Charset utf8charset = Charset.forName("UTF-8");
		MultipartEntity nameValuePairs = new MultipartEntity(HttpMultipartMode.STRICT);
		if (menuId != null) {
			nameValuePairs.addPart("ID", new StringBody(menuId, utf8charset));
		}
		if (caption != null) {
			nameValuePairs.addPart("Caption", new StringBody(caption, utf8charset));
		}
		if (summary != null) {
			nameValuePairs.addPart("Summary", new StringBody(summary, utf8charset));
		}
		if (price != null) {
			nameValuePairs.addPart("Price", new StringBody(price.toString(), utf8charset));
		}
		if (iconFile != null) {
			nameValuePairs.addPart("IconFile", new FileBody(iconFile));
		}
		if (photoFile != null) {
			nameValuePairs.addPart("PhotoFile", new FileBody(photoFile));
		}
		if (state != null) {
			nameValuePairs.addPart("State", new StringBody(state.toString(), utf8charset));
		}
		if (moreInfo != null) {
			nameValuePairs.addPart("MoreInfo", new StringBody(moreInfo, utf8charset));
		}
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/menu/update";
			response = postEntity(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Deletes a menu item by id and returns the status after the generic check.
	 */
	public final int deleteMenu(String id) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", id));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/menu/delete";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Sends the new display order of the menu items in a category as a JSON array inside a
	 * multipart field.
	 */
	public final int updateMenuOrder(String categoryId, List<Dish> menuItems) throws IOException {
		Charset utf8charset = Charset.forName("UTF-8");
		MultipartEntity nameValuePairs = new MultipartEntity(HttpMultipartMode.STRICT);
		if (categoryId != null) {
			nameValuePairs.addPart("CategoryID", new StringBody(categoryId, utf8charset));
		}
		String orderFactorsJson = null;
		try {
			JSONArray orderFactors = new JSONArray();
			// Each item's position is its index in the list. For items d1 and d2 the field becomes
			// [{"menuID":d1,"orderPosition":0},{"menuID":d2,"orderPosition":1}], and an empty list
			// sends "[]".
			for (int i = 0; i < menuItems.size(); ++i) {
				Dish menuItem = menuItems.get(i);
				JSONObject orderFactor = new JSONObject();
				orderFactor.put("menuID", menuItem.id);
				orderFactor.put("orderPosition", i);
				orderFactors.put(orderFactor);
			}
			orderFactorsJson = orderFactors.toString();
		} catch (JSONException e) {
			throw new DataException();
		}
		if (orderFactorsJson != null)
			nameValuePairs.addPart("OrderFactors", new StringBody(orderFactorsJson, utf8charset));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/menu/updateOrderFactor";
			response = postEntity(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Same array format as updateMenuOrder, but keyed by categoryID, and it sends no category
	 * field.
	 */
	public final int updateMenuCategoryOrder(List<Category> categories) throws IOException {
		Charset utf8charset = Charset.forName("UTF-8");
		MultipartEntity nameValuePairs = new MultipartEntity(HttpMultipartMode.STRICT);
		String orderFactorsJson = null;
		try {
			JSONArray orderFactors = new JSONArray();
			for (int i = 0; i < categories.size(); ++i) {
				Category category = categories.get(i);
				JSONObject orderFactor = new JSONObject();
				orderFactor.put("categoryID", category.id);
				orderFactor.put("orderPosition", i);
				orderFactors.put(orderFactor);
			}
			orderFactorsJson = orderFactors.toString();
		} catch (JSONException e) {
			throw new DataException();
		}
		if (orderFactorsJson != null) {
			nameValuePairs.addPart("OrderFactors", new StringBody(orderFactorsJson, utf8charset));
		}
		String url = "https://api.brinotro.com/menuCategory/updateOrderFactor";
		HttpResponse response = postEntity(url, nameValuePairs);
		int result = response.getStatusLine().getStatusCode();
		// Without a finally block, the body is consumed right away and before checkStatusCode, so
		// an exception for 400, 401 or 500 does not leave the entity unread. If postEntity itself
		// throws, there is no response to clean up.
		if (response.getEntity() != null)
			response.getEntity().consumeContent();
		checkStatusCode(result);
		return result;
	}

	/**
	 * Moves a menu item into another category, and each id part is sent only when non-null.
	 */
	public final int updateMenuCategoryRef(String menuId, String categoryId) throws IOException {
		Charset utf8charset = Charset.forName("UTF-8");
		MultipartEntity nameValuePairs = new MultipartEntity(HttpMultipartMode.STRICT);
		if (menuId != null) {
			nameValuePairs.addPart("ID", new StringBody(menuId, utf8charset));
		}
		if (categoryId != null) {
			nameValuePairs.addPart("CategoryID", new StringBody(categoryId, utf8charset));
		}
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/menu/updateCategory";
			response = postEntity(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Sets an order's state. State is always sent, and RejectReason only when non-null.
	 */
	public final int updateClientOrderState(String id, int state, String rejectReason) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", id));
		nameValuePairs.add(new BasicNameValuePair("State", String.valueOf(state)));
		if (rejectReason != null)
			nameValuePairs.add(new BasicNameValuePair("RejectReason", rejectReason));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/clientOrder/updateState";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Queries client orders, using the non-null fields of the given order as filters together with
	 * the optional time range and history flag. The order argument itself must be non-null.
	 */
	public final List<OrderRecord> listClientOrders(OrderRecord order, String startTime, String endTime, Boolean isHistory)
			throws IOException, JSONException {
		HttpResponse response = null;
		List<OrderRecord> orders = new ArrayList<OrderRecord>();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// Each filter is added only when it is set, so a template with every field null asks for
		// orders with no restriction apart from the time range and flag.
		if (order.restaurantId != null)
			nameValuePairs.add(new BasicNameValuePair("RestaurantID", order.restaurantId));
		if (isHistory != null)
			nameValuePairs.add(new BasicNameValuePair("IsHistory", String.valueOf(isHistory)));
		if (order.state != null)
			nameValuePairs.add(new BasicNameValuePair("State", String.valueOf(order.state)));
		if (order.type != null)
			nameValuePairs.add(new BasicNameValuePair("Type", String.valueOf(order.type)));
		if (order.userId != null)
			nameValuePairs.add(new BasicNameValuePair("UserID", order.userId));
		if (startTime != null)
			nameValuePairs.add(new BasicNameValuePair("StartTime", startTime));
		if (endTime != null)
			nameValuePairs.add(new BasicNameValuePair("EndTime", endTime));
		try {
			String url = "https://api.brinotro.com/clientOrder/list";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			switch (result) {
			case HttpStatus.SC_OK:
				HttpEntity entity = response.getEntity();
				JSONArray jOrders = readJsonArray(entity);
				// Orders are added in the order the server returns them, and each object is turned
				// into an OrderRecord by OrderRecord.fromJson.
				for (int i = 0; i < jOrders.length(); ++i) {
					orders.add(OrderRecord.fromJson(jOrders.getJSONObject(i)));
				}
				break;
			// Any code other than 200 that gets past checkStatusCode returns null, while the
			// finally block still consumes the body.
			default:
				return null;
			}
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
		return orders;
	}

	/**
	 * Fetches an app package with a GET and writes it to outputFile, checking it against the MD5
	 * from the FILE_HASH header. It does not call checkStatusCode, so error codes come back as
	 * return values.
	 */
	public final int downloadAppPackage(int curVersion, int type, File outputFile, ProgressListener progressListener)
			throws IOException, URISyntaxException, NoSuchAlgorithmException {
		HttpResponse response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("Version", Integer.toString(curVersion)));
		nameValuePairs.add(new BasicNameValuePair("Type", Integer.toString(type)));
		try {
			String url = "https://api.brinotro.com/apps";
			response = getRequest(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			// Both 200 and 201 go on to the download step, and any other status is returned as it
			// is.
			if (HttpStatus.SC_OK != result && HttpStatus.SC_CREATED != result) {
				return result;
			}
			Header hash = response.getFirstHeader("FILE_HASH");
			// If the FILE_HASH header is absent, nothing is written and the status is returned. -1
			// means the response had no entity, and a hash mismatch raises IOException instead.
			if (hash != null && !downloadResponse(response, hash.getValue(), false, outputFile, progressListener)) {
				return -1;
			}
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Asks the server for the current app version and stores it in result.value. The return value
	 * is the status code, or -1 when a 200 or 201 response has no parsable body.
	 */
	public final int getAppVersion(int curVersion, Ref<Integer> result) throws IOException, URISyntaxException,
			JSONException {
		HttpResponse response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("Version", Integer.toString(curVersion)));
		nameValuePairs.add(new BasicNameValuePair("Type", Integer.toString(0)));
		nameValuePairs.add(new BasicNameValuePair("Action", "1"));
		try {
			String url = "https://api.brinotro.com/apps";
			response = getRequest(url, nameValuePairs);
			int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					JSONObject json = readJsonObject(entity);
					if (json != null) {
						// result.value is set only on this path, and a body without Version throws
						// JSONException.
						result.value = json.getInt("Version");
						return statusCode;
					}
				}
				// This line is reached only for 200 or 201 with no entity or an empty body, and
				// result.value is left unchanged.
				return -1;
			default:
				return statusCode;
			}
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Uploads a photo for a restaurant as a multipart file part. Both arguments go straight into
	 * parts, so neither is checked for null here.
	 */
	public final int uploadRestaurantPhoto(String restaurantId, File photoFile) throws IOException {
		Charset utf8charset = Charset.forName("UTF-8");
		MultipartEntity nameValuePairs = new MultipartEntity(HttpMultipartMode.STRICT);
		nameValuePairs.addPart("RestaurantID", new StringBody(restaurantId, utf8charset));
		nameValuePairs.addPart("UploadFile", new FileBody(photoFile));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/restaurant/photo/add";
			response = postEntity(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Deletes a restaurant photo by id and returns the status after the generic check.
	 */
	public final int deletePhoto(String photoId) throws IOException {
		HttpResponse response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("PhotoID", photoId));
		try {
			String url = "https://api.brinotro.com/restaurant/photo/delete";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Creates a menu category, sending the name in the Caption field.
	 */
	public final int addMenuCategory(String name, String restaurantId) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("Caption", name));
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/menuCategory/add";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Renames a menu category and returns the status after the generic check.
	 */
	public final int updateMenuCategory(String id, String caption) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", id));
		nameValuePairs.add(new BasicNameValuePair("Caption", caption));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/menuCategory/update";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Deletes a menu category by id and returns the status after the generic check.
	 */
	public final int deleteMenuCategory(String id) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", id));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/menuCategory/delete";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Adds a dining table and appends the server's response text to messageBuf. The text is
	 * appended, so content already in the buffer stays in front of it.
	 */
	public final int addDinningTable(String restaurantId, String name, int numOfChair, String qrCode, StringBuilder messageBuf)
			throws IOException {
		HttpResponse response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		nameValuePairs.add(new BasicNameValuePair("Name", name));
		nameValuePairs.add(new BasicNameValuePair("NumOfChair", Integer.toString(numOfChair)));
		if (qrCode != null)
			nameValuePairs.add(new BasicNameValuePair("QRCode", qrCode));
		try {
			String url = "https://api.brinotro.com/dinningTable/add";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			// 201 is tested before the generic check and raises TableNameExistsException.
			if (result == HttpStatus.SC_CREATED) {
				throw new TableNameExistsException();
			}
			checkStatusCode(result);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The whole body is read as UTF-8 text. The finally block still calls
				// consumeContent after this read.
				String s = NetUtils.readStream(entity.getContent(), "UTF-8");
				messageBuf.append(s);
			}
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Deletes a dining table by id and returns the status after the generic check.
	 */
	public final int deleteDinningTable(String id) throws IOException {
		HttpResponse response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", id));
		try {
			String url = "https://api.brinotro.com/dinningTable/delete";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Downloads restaurant data for a version into outputFile, overwriting it and checking the MD5
	 * from FILE_HASH. Only 200 leads to a download, every other status is returned, and there is
	 * no progress callback.
	 */
	public final int downloadRestaurantData(String restaurantId, int version, File outputFile) throws IOException,
			NoSuchAlgorithmException {
		HttpResponse response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		nameValuePairs.add(new BasicNameValuePair("Version", Integer.toString(version)));
		try {
			String url = "https://api.brinotro.com/download/restaurantData";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK != result) {
				return result;
			}
			Header hash = response.getFirstHeader("FILE_HASH");
			if (hash != null && !downloadResponse(response, hash.getValue(), false, outputFile, null)) {
				return -1;
			}
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Downloads restaurant data with optional resume support. SupportBreakpoint comes from
	 * allowResume, while both the Range header and the append mode depend only on retrySize being
	 * positive.
	 */
	public final int resumeRestaurantDownload(String restaurantId, int version, boolean allowResume, File outputFile, long retrySize,
			ProgressListener progressListener) throws IOException, NoSuchAlgorithmException {
		HttpResponse response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		nameValuePairs.add(new BasicNameValuePair("Version", Integer.toString(version)));
		nameValuePairs.add(new BasicNameValuePair("SupportBreakpoint", allowResume ? "1" : "0"));
		try {
			List<NameValuePair> rangeHeader = new ArrayList<NameValuePair>();
			// The range starts at the file's current length, not at retrySize. A file of 2048
			// bytes with a positive retrySize sends "bytes=2048-".
			if (retrySize > 0)
				rangeHeader.add(new BasicNameValuePair("Range", "bytes=" + outputFile.length() + "-"));
			String url = "https://api.brinotro.com/download/restaurantData";
			response = postWithHeaders(url, rangeHeader, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_OK != result) {
				return result;
			}
			Header hash = response.getFirstHeader("FILE_HASH");
			// Only a 200 reaches this step; any other status, 206 included, is returned unchanged.
			// With retrySize above 0 the body is appended and hashed only when the final length
			// matches, and otherwise the file is overwritten and always hashed.
			if (hash != null
					&& !downloadResponse(response, hash.getValue(), retrySize > 0, outputFile, progressListener)) {
				return -1;
			}
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Stores a misc record of the given type for a restaurant. ID is optional here, and DataJson
	 * is sent as opaque text.
	 */
	public final int addMisc(String id, String dataJson, int type, String restaurantId, String mime) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		if (id != null)
			nameValuePairs.add(new BasicNameValuePair("ID", id));
		nameValuePairs.add(new BasicNameValuePair("DataJson", dataJson));
		nameValuePairs.add(new BasicNameValuePair("Type", String.valueOf(type)));
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		// The mime argument is sent in a form field named Referer. It is a form field, not an HTTP
		// header.
		if (mime != null)
			nameValuePairs.add(new BasicNameValuePair("Referer", mime));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/misc/add";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Deletes a misc record by id and returns the status after the generic check.
	 */
	public final int deleteMisc(String id) throws IOException {
		HttpResponse response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", id));
		try {
			String url = "https://api.brinotro.com/misc/delete";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Replaces a misc record's DataJson text and returns the status after the generic check.
	 */
	public final int updateMisc(String id, String dataJson) throws IOException {
		HttpResponse response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ID", id));
		nameValuePairs.add(new BasicNameValuePair("DataJson", dataJson));
		try {
			String url = "https://api.brinotro.com/misc/update";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	// result == 201 -> PASSWORD_CONFLICT
	public final int deleteBill(String restaurantId, String oldPasswordHash) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		nameValuePairs.add(new BasicNameValuePair("Password", oldPasswordHash));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/bill/delete";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			// checkStatusCode runs first but never throws for 201, so a 201 still reaches the
			// WrongPasswordException below.
			checkStatusCode(result);
			if (HttpStatus.SC_CREATED == result) {
				throw new WrongPasswordException();
			}
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Asks the server to send a voice verification code for the user. Like
	 * updateMenuCategoryOrder, it consumes the body before the status check because it has no
	 * finally block.
	 */
	public final int sendVoiceVerifyCode(String userName) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UserName", userName));
		String url = "https://api.brinotro.com/voiceVerify/sendByUserName";
		HttpResponse response = postForm(url, nameValuePairs);
		int result = response.getStatusLine().getStatusCode();
		// Consuming first means an exception from checkStatusCode does not leave the connection
		// holding an unread body.
		if (response.getEntity() != null)
			response.getEntity().consumeContent();
		checkStatusCode(result);
		return result;
	}

	/**
	 * Submits a verification code and returns the status after the generic check.
	 */
	public final int verifyVoice(String verificationCode) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("Verify", verificationCode));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/voiceVerify/verify";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Resets a password using a verification code. The new password is not sent as given but as an
	 * md5 of the user name joined to it.
	 */
	public final int resetPassword(String userName, String newPassword, String verificationCode) throws IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("UserName", userName));
		// The name and password are concatenated without a separator before hashing, so user "u1"
		// with password "p2" hashes the string "u1p2".
		nameValuePairs.add(new BasicNameValuePair("NewPassword", Md5Utils.md5(userName + newPassword)));
		nameValuePairs.add(new BasicNameValuePair("VerifyCode", verificationCode));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/user/resetPassword";
			response = postForm(url, nameValuePairs);
			int result = response.getStatusLine().getStatusCode();
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Changes a password. Both old and new values are sent exactly as passed, and 201 raises
	 * WrongPasswordException before the generic check.
	 */
	public final int changePassword(String userName, String oldPassword, String password) throws IOException {
		List<NameValuePair> nValuePairs = new ArrayList<NameValuePair>();
		nValuePairs.add(new BasicNameValuePair("UserName", userName));
		nValuePairs.add(new BasicNameValuePair("OldPwd", oldPassword));
		nValuePairs.add(new BasicNameValuePair("NewPwd", password));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/user/changePassword";
			response = postForm(url, nValuePairs);
			int result = response.getStatusLine().getStatusCode();
			if (HttpStatus.SC_CREATED == result) {
				throw new WrongPasswordException();
			}
			checkStatusCode(result);
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Fetches a paged detail report with a GET. Page and PageSize are always sent and the time
	 * range only when set. The result is null for any code other than 200 that passes
	 * checkStatusCode.
	 */
	public final JSONObject queryDetailListReport(String restaurantId, int pageNumber, int pageSize, String startTime,
			String endTime) throws IOException, URISyntaxException, JSONException {
		JSONObject result = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		nameValuePairs.add(new BasicNameValuePair("Page", String.valueOf(pageNumber)));
		nameValuePairs.add(new BasicNameValuePair("PageSize", String.valueOf(pageSize)));
		if (startTime != null)
			nameValuePairs.add(new BasicNameValuePair("StartTime", startTime));
		if (endTime != null)
			nameValuePairs.add(new BasicNameValuePair("EndTime", endTime));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/bill/queryDetailListReport";
			response = getRequest(url, nameValuePairs);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			switch (statusCode) {
			case HttpStatus.SC_OK:
				HttpEntity entity = response.getEntity();
				result = readJsonObject(entity);
				break;
			}
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	/**
	 * Fetches a food sales report with a POST and returns the parsed JSON on 200 or null
	 * otherwise. Both time fields are added even when null.
	 */
	public final JSONObject queryFoodSalesReport(String restaurantId, String startTime, String endTime)
			throws IOException, JSONException {
		JSONObject result = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("RestaurantID", restaurantId));
		nameValuePairs.add(new BasicNameValuePair("StartTime", startTime));
		nameValuePairs.add(new BasicNameValuePair("EndTime", endTime));
		HttpResponse response = null;
		try {
			String url = "https://api.brinotro.com/bill/queryFoodSalesReport";
			response = postForm(url, nameValuePairs);
			int statusCode = response.getStatusLine().getStatusCode();
			checkStatusCode(statusCode);
			switch (statusCode) {
			case HttpStatus.SC_OK:
				HttpEntity entity = response.getEntity();
				result = readJsonObject(entity);
				break;
			}
			return result;
		} finally {
			if (response != null) {
				HttpEntity entity = response.getEntity();
				if (entity != null)
					entity.consumeContent();
			}
		}
	}

	// posts the signed data and saves the response body to the file on success
	public final boolean downloadSignedFile(String url, String signKey, File file, String data) throws IOException {
		// The signature covers the data and the key through Md5Utils.sign. Only data and the
		// signature go on the wire, never signKey itself.
		String sign = Md5Utils.sign(new String[] { data, signKey });
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("Data", data));
		nameValuePairs.add(new BasicNameValuePair("Sign", sign));
		HttpResponse response = postForm(url, nameValuePairs);
		int result = response.getStatusLine().getStatusCode();
		// On a non-200 the body is consumed here. On 200 it is left for saveResponseToFile, which
		// consumes it in its own finally.
		if (HttpStatus.SC_OK != result && response.getEntity() != null)
			response.getEntity().consumeContent();
		checkStatusCode(result);
		// The result is true only when the status is 200 and the body was written. A 200 without
		// an entity gives false, and other codes not thrown by checkStatusCode also give false.
		return HttpStatus.SC_OK == result ? saveResponseToFile(response, file) : false;
	}

}
