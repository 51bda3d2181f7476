/*
 * Drives a cloud storage service through its web pages instead of an API, by posting the same HTML
 * forms a browser would. One shared HttpClient keeps the session cookies between calls, so login
 * must succeed before store, deleteFile or deleteAccount, which all send the token that login
 * scrapes from the home page. store posts a multipart upload into /Public, then scrapes the
 * account uid once and builds a public link from it. retrieve fetches such a link with a separate,
 * cookie-free client. Errors are printed and turned into a null or false result rather than
 * thrown.
 */
package be.callevex.scramble;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropboxStorage implements ICloudStorage {
	private String email;
	private String password;
	/**
	 * Each address reads the property when the object is built. A set property replaces the whole
	 * host, so every request, including uploads and public links that default to other hosts, then
	 * goes to that one host.
	 */
	private final String HOME_URL = System.getProperty("dropbox.url", "https://www.dropbox.com") + "/home";
	private final String REGISTER_URL = System.getProperty("dropbox.url", "https://www.dropbox.com") + "/register";
	private final String LOGIN_URL = System.getProperty("dropbox.url", "https://www.dropbox.com") + "/login";
	private final String LOGOUT_URL = System.getProperty("dropbox.url", "https://www.dropbox.com") + "/logout";
	private final String UPLOAD_URL = System.getProperty("dropbox.url", "https://dl-web.dropbox.com") + "/upload";
	private final String DELETE_FILE_URL = System.getProperty("dropbox.url", "https://www.dropbox.com") + "/cmd/delete?long_running=1";
	private final String DELETE_ACCOUNT_URL = System.getProperty("dropbox.url", "https://www.dropbox.com") + "/account/delete";

	/**
	 * A public link is this prefix, then the account uid, then the file name. Only files placed in
	 * /Public can be reached this way. Every address starts with the system property dropbox.url
	 * where it is set (a stand-in, e.g. http://localhost:8081).
	 */
	private final String PREFIX_PUBLIC_LINK = System.getProperty("dropbox.url", "http://dl.dropbox.com") + "/u/";

	private final String EMAIL = "email";
	private final String PASSWORD = "password";

	/**
	 * Field names and fixed values of the registration and login forms, sent as URL-encoded pairs.
	 */
	private final String REGISTER_FIRST_NAME = "fname";
	private final String REGISTER_LAST_NAME = "lname";
	private final String REGISTER_TOS_AGREE = "tos_agree";
	private final String REGISTER_TOS_AGREE_VALUE = "on";
	private final String REGISTER_SUBMIT = "register_submit";
	private final String REGISTER_SUBMIT_VALUE = "Create account";

	private final String LOGIN_EMAIL = "login_email";
	private final String LOGIN_PASSWORD = "login_password";
	private final String LOGIN_SUBMIT = "login_submit";
	private final String LOGIN_SUBMIT_VALUE = "Log in";

	/**
	 * Upload form fields. FILE is also the name of the path field in the delete-file form.
	 */
	private final String TOKEN_FIELD = "t";
	private final String PLAIN = "plain";
	private final String PLAIN_VALUE = "yes";
	private final String DEST = "dest";
	private final String PUBLIC_FOLDER = "/Public";
	private final String FILE = "file";
	private final String FILES = "file";

	private final String REASON_FIELD = "reason";
	private final String REASON_VALUE = "8";
	private final String ADDITIONAL_INFO_FIELD = "additional_info";

	/**
	 * Keys searched in the home page as the text key followed by ": '".
	 */
	private final String TOKEN_VAR = "TOKEN";
	private final String UID_VAR = "uid";

	/**
	 * Shared by every call except retrieve, so cookies set by login carry into uploads, deletes
	 * and home page fetches.
	 */
	private HttpClient httpClient;
	/**
	 * token is null until login scrapes it from the home page. uid is fetched on the first store
	 * and kept for the life of this object.
	 */
	private String token;
	private String uid;
	private Logger logger;

	/**
	 * Logs in right away. The boolean from login is dropped, so a failed login only shows later,
	 * when calls run with a null token.
	 */
	public DropboxStorage(String email, String password) {
		this.email = email;
		this.password = password;
		this.httpClient = new DefaultHttpClient();
		this.logger = LoggerFactory.getLogger(DropboxStorage.class.getName());
		login();
	}

	/**
	 * Does not log in and leaves email and password null, so createAccount must set them and login
	 * must run before any call that needs the token.
	 */
	public DropboxStorage() {
		this.httpClient = new DefaultHttpClient();
		this.logger = LoggerFactory.getLogger(DropboxStorage.class.getName());
	}

	/**
	 * @return null if fails, else returns the email and password used to create
	 *         the account, like this email:password
	 */
	public String createAccount() {
		// A random name at a fixed domain plus a random password. The name is also printed to
		// standard output.
		String username = CryptoUtils.getRandomString(10) + "@accounts.example";
		String password = CryptoUtils.getRandomString(12);
		System.out.println(username);
		// The overload stores the credentials in the fields whether or not it succeeds. This
		// method returns them only on success, and it does not log in.
		boolean success = createAccount(username, password);
		if (success) {
			this.email = username;
			this.password = password;
			return username + ":" + password;
		} else
			return null;
	}

	public static void main(String[] args) {
	}

	@Override
	public boolean createAccount(String email, String password) {
		logger.info("Creating Dropbox account for " + email);
		this.email = email;
		this.password = password;
		HttpPost post = new HttpPost(REGISTER_URL);
		boolean success;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

			// Both name fields are fixed and the terms box is sent as ticked.
			nameValuePairs.add(new BasicNameValuePair(REGISTER_FIRST_NAME, "User"));
			nameValuePairs.add(new BasicNameValuePair(REGISTER_LAST_NAME, "User"));
			nameValuePairs.add(new BasicNameValuePair(EMAIL, email));
			nameValuePairs.add(new BasicNameValuePair(PASSWORD, password));
			nameValuePairs.add(new BasicNameValuePair(REGISTER_TOS_AGREE, REGISTER_TOS_AGREE_VALUE));
			nameValuePairs.add(new BasicNameValuePair(REGISTER_SUBMIT, REGISTER_SUBMIT_VALUE));

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpClient.execute(post);

			HttpEntity entity = response.getEntity();

			// Reads out the body so the shared client's connection is released before its next
			// request.
			EntityUtils.consume(entity);

			// Only the status code decides the result, so a page returned with 200 counts as
			// success whatever it says.
			success = isSuccessResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	private boolean isSuccessResponse(HttpResponse response) {
		// Anything below 400 counts as success, redirects included: a 302 after a form post gives
		// true, a 403 gives false.
		int statusCode = response.getStatusLine().getStatusCode();
		String reason = response.getStatusLine().getReasonPhrase();
		logger.debug("status code: " + statusCode + ": " + reason);
		if (statusCode >= 400) {
			return false;
		}
		return true;
	}

	public boolean login() {
		HttpPost httpPost = new HttpPost(LOGIN_URL);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair(LOGIN_EMAIL, email));
		nvps.add(new BasicNameValuePair(LOGIN_PASSWORD, password));
		nvps.add(new BasicNameValuePair(LOGIN_SUBMIT, LOGIN_SUBMIT_VALUE));
		boolean success;
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);

			// The result reflects only the login post. The token is scraped even when that post
			// failed, and a failing home page fetch turns the result to false.
			success = isSuccessResponse(response);

			HttpEntity entity = response.getEntity();

			EntityUtils.consume(entity);

			// Fetches the home page with the new session cookie. token stays null if the page has
			// no "TOKEN: '" entry.
			token = getVariablefromHomePage(TOKEN_VAR);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			success = false;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	public boolean logout() {
		// Ends the server session but keeps token and uid in this object.
		HttpGet logout = new HttpGet(LOGOUT_URL);
		boolean success;
		try {
			HttpResponse response = httpClient.execute(logout);
			success = isSuccessResponse(response);

			HttpEntity entity = response.getEntity();
			EntityUtils.consume(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			success = false;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	@Override
	public String store(String dropboxFileName, String content) {
		String publicLink = null;
		File file;
		try {
			// Writes the content with the platform charset to a local file at that path, relative
			// to the working directory. It uploads the file and deletes it only when store returns
			// normally. store(File) sends only the last path segment, so a name with directories
			// yields a link to that segment alone.
			file = new File(dropboxFileName);
			file.createNewFile();
			FileOutputStream s = new FileOutputStream(file);
			s.write(content.getBytes());
			s.close();
			publicLink = store(file);
			file.delete();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return publicLink;
	}

	/**
	 * @return the public link to download the file
	 */
	@Override
	public String store(File file) {
		// The two names are equal, so the overload makes no copy.
		return store(file.getName(), file);
	}

	private static boolean copyfile(String srFile, String dtFile) {
		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			InputStream in = new FileInputStream(f1);

			OutputStream out = new FileOutputStream(f2);

			// Copies in 1 KB chunks and returns true only once the whole source is written. Any
			// I/O error prints a message and returns false.
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage() + " in the specified directory.");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		return false;
	}

	public String store(String dropboxFileName, File file) {
		long begin = System.currentTimeMillis();
		logger.debug("Storing file " + dropboxFileName + " to Dropbox");
		// The upload's file part takes its name from the local file. So when dropboxFileName
		// differs from the file's name, the data is copied to a local file named dropboxFileName
		// and that copy is deleted in finally. Example: /tmp/a.bin stored as x.txt is copied to
		// ./x.txt, uploaded and ./x.txt removed, while /tmp/a.bin is left as it was.
		boolean mustDelete = false;
		if (!dropboxFileName.equals(file.getName())) {
			if (!copyfile(file.getPath(), dropboxFileName))
				return null;
			file = new File(dropboxFileName);
			mustDelete = true;
		}
		HttpPost upload = new HttpPost(UPLOAD_URL);
		logger.debug("uploading file to:" + UPLOAD_URL + "/" + dropboxFileName);
		String publicLink;
		try {
			ContentBody bin = new FileBody(file);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart(TOKEN_FIELD, new StringBody(token));
			reqEntity.addPart(PLAIN, new StringBody(PLAIN_VALUE));
			// Every upload goes into /Public, which is what makes the link from getPublicLink
			// reachable.
			reqEntity.addPart(DEST, new StringBody(PUBLIC_FOLDER));
			reqEntity.addPart(FILE, bin);
			upload.setEntity(reqEntity);
			HttpResponse response = httpClient.execute(upload);
			HttpEntity resEntity = response.getEntity();
			boolean success = isSuccessResponse(response);
			EntityUtils.consume(resEntity);
			// The uid is scraped after the first upload and kept. If the page has no uid entry it
			// stays null and is tried again on the next store.
			if (uid == null) {
				uid = getVariablefromHomePage(UID_VAR);
			}
			// A successful upload still returns null without a uid. This early return skips the
			// timing log, but finally still removes any copy.
			if (!success || uid == null)
				return null;
			publicLink = getPublicLink(dropboxFileName);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			publicLink = null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			publicLink = null;
		} catch (IOException e) {
			e.printStackTrace();
			publicLink = null;
		} finally {
			if (mustDelete) {
				file.delete();
			}
		}
		long end = System.currentTimeMillis();
		// file here is the temporary copy when one was made, so the logged name can differ from
		// the caller's file.
		logger.info("store file: " + file + "  TIME: " + (end - begin) + " ms");
		return publicLink;
	}

	private void printPage(HttpEntity entity) {
		InputStream instream;
		try {
			instream = entity.getContent();
			byte[] tmp = new byte[2048];
			while (instream.read(tmp) != -1) {
				String page = new String(tmp);
				System.out.println(page);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getPublicLink(String fileName) {
		// Example: uid 123 and x.txt give the prefix followed by 123/x.txt. The file name is
		// appended without URL encoding.
		return PREFIX_PUBLIC_LINK + uid + "/" + fileName;
	}

	@Override
	public boolean deleteFile(String fileName) {
		HttpPost delete = new HttpPost(DELETE_FILE_URL);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// Builds the same /Public path that store uploads to, so fileName must be the name used
		// when storing.
		nvps.add(new BasicNameValuePair(FILE, PUBLIC_FOLDER + "/" + fileName));
		nvps.add(new BasicNameValuePair(TOKEN_FIELD, token));
		boolean success;
		try {
			delete.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			System.out.println("executing request " + delete.getRequestLine());
			HttpResponse response = httpClient.execute(delete);
			success = isSuccessResponse(response);

			HttpEntity resEntity = response.getEntity();
			EntityUtils.consume(resEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			success = false;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	@Override
	public String retrieve(String publicLink) {
		String content = null;
		HttpGet retrieve = new HttpGet(publicLink);
		// A fresh client with no cookies, so only public links can be read. It is shut down after
		// each call, on success or failure.
		HttpClient myHttpClient = new DefaultHttpClient();
		try {
			HttpResponse response = myHttpClient.execute(retrieve);
			if (isSuccessResponse(response)) {
				// On an error status content stays null and the body is only consumed.
				content = getFileContentFromGetResponse(response);
			}

			HttpEntity resEntity = response.getEntity();
			EntityUtils.consume(resEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		myHttpClient.getConnectionManager().shutdown();
		return content;
	}

	/**
	 * Reads the body to the end of the stream. Bytes are decoded with the platform charset.
	 */
	private String getFileContentFromGetResponse(HttpResponse response) throws IllegalStateException, IOException {
		return new String(EntityUtils.toByteArray(response.getEntity()));
	}

	/**
	 * Retrieves a variable from the JavaScript of the Dropbox home page, written
	 * like "uid: '...',"
	 * 
	 * @throws IOException
	 */
	private String getVariablefromHomePage(String varName) throws IOException {
		String value = null;
		HttpGet httpGet = new HttpGet(HOME_URL);
		HttpResponse response = httpClient.execute(httpGet);
		HttpEntity entity = response.getEntity();
		// The value is the text between the key's opening quote and the next single quote, from
		// the first match only. Example: a page holding uid: '42', gives 42.
		String varBegin = varName + ": '";
		// The whole page is read, so a variable is found wherever it lies in the page.
		String page = new String(EntityUtils.toByteArray(entity));
		int beginIndex = page.indexOf(varBegin);
		if (beginIndex >= 0) {
			beginIndex += varBegin.length();
			int endIndex = page.indexOf("'", beginIndex);
			value = page.substring(beginIndex, endIndex);
		}
		return value;
	}

	@Override
	public boolean deleteAccount() {
		// Logs in again first to get a current token for the delete form.
		login();
		try {
			HttpGet httpGet = new HttpGet(DELETE_ACCOUNT_URL);
			// The delete page must load with a non-error status before the form is posted. Its
			// body is discarded.
			HttpResponse response1 = httpClient.execute(httpGet);
			HttpEntity entity = response1.getEntity();
			EntityUtils.consume(entity);
			if (!isSuccessResponse(response1)) {
				return false;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		HttpPost delete = new HttpPost(DELETE_ACCOUNT_URL);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The form repeats the account credentials with the fresh token, a fixed reason code and
		// an empty additional-info field.
		nvps.add(new BasicNameValuePair(TOKEN_FIELD, token));
		nvps.add(new BasicNameValuePair(EMAIL, email));
		nvps.add(new BasicNameValuePair(PASSWORD, password));
		nvps.add(new BasicNameValuePair(REASON_FIELD, REASON_VALUE));
		nvps.add(new BasicNameValuePair(ADDITIONAL_INFO_FIELD, ""));
		boolean success;
		try {
			delete.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpClient.execute(delete);
			success = isSuccessResponse(response);

			HttpEntity resEntity = response.getEntity();
			EntityUtils.consume(resEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			success = false;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			success = false;
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
}
