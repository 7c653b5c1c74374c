/*
 * Talks to the SCBE server over HttpURLConnection: each public operation builds a path from the
 * business type's simple class name and, for single objects, its id, then hands it to send. send
 * adds the user, the country and extra query pairs, writes any body as JSON and fills the
 * response's status fields. JSON answers are turned back into objects by readObject or, for lists
 * and batches, by ScbeJsonConverter given the element type. The setters change shared fields that
 * every later send reads afresh, so a new token, timeout or environment applies from the next
 * request on.
 */
package com.nokia.scbe.droid.backends;

import android.content.Context;
import android.util.Log;

import com.nokia.scbe.droid.ScbeClient;
import com.nokia.scbe.droid.ScbeClient.FilterOptions;
import com.nokia.scbe.droid.ScbeClient.ScbeEnvironment;
import com.nokia.scbe.droid.ScbeErrorStructure;
import com.nokia.scbe.droid.ScbeListResponse;
import com.nokia.scbe.droid.ScbeListStructure;
import com.nokia.scbe.droid.ScbeMultiCreateRequest;
import com.nokia.scbe.droid.ScbeMultiCreateResponse;
import com.nokia.scbe.droid.ScbeMultiCreateResponseStructure;
import com.nokia.scbe.droid.ScbeResponse;
import com.nokia.scbe.droid.ScbeResponseBase.ScbeResponseStatus;
import com.nokia.scbe.droid.ScbeResponseT;
import com.nokia.scbe.droid.datamodel.ScbeObject;
import com.nokia.scbe.droid.datamodel.collection;
import com.nokia.scbe.droid.json.ScbeJsonConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;

/**
 * IScbeBackend on the SCBE server of the chosen ScbeEnvironment. Every method sends one HTTP
 * request. As in LocalStorageBackend, exceptions are caught and reported through Status,
 * ErrorException and ErrorMessage instead of being thrown.
 */
public class ScbeWebServiceBackend implements IScbeBackend {

	private final static String LOG_TAG = ScbeWebServiceBackend.class.getSimpleName();
	/** Server address of each ScbeEnvironment, keyed by its name. */
	private final static String ENVIRONMENTS_RESOURCE = "scbe-environments.properties";

	/** Number of objects asked for by one list request. */
	public int RequestPageSize = 500;

	/**
	 * Kept but never called here: ScbeService builds its client before Android attaches the
	 * service's context.
	 */
	private final Context mContext;
	/**
	 * Holds ServiceUrl and AuthenticationHeader, the two values send reads on every request; the
	 * setters below write them.
	 */
	private final ServiceConfiguration mConfiguration = new ServiceConfiguration();
	/**
	 * Maps an environment name to a server address; loaded once by the constructor and left empty
	 * if the resource could not be read.
	 */
	private final Properties mEnvironmentUrls = new Properties();
	/**
	 * mUserId and mUserCountry go into every query as userId and country; appendParam leaves each
	 * out while it is null.
	 */
	private String mUserId;
	private String mUserCountry;
	/**
	 * Kept only for getBearerToken; send uses the header form stored in mConfiguration.
	 */
	private String mBearerToken;
	/**
	 * Both timeouts are in milliseconds and go to setConnectTimeout and setReadTimeout; exceeding
	 * either ends the request as TimedOut.
	 */
	private int mConnectionTimeout = 10000;
	private int mSocketTimeout = 20000;

	public ScbeWebServiceBackend(Context context, ScbeEnvironment environment) {
		mContext = context;
		// The name has no leading slash, so it is resolved against this class's package; a missing
		// resource gives a null stream, load throws, and the catch leaves mEnvironmentUrls empty.
		try (InputStream in = ScbeWebServiceBackend.class.getResourceAsStream(ENVIRONMENTS_RESOURCE)) {
			mEnvironmentUrls.load(in);
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Cannot read " + ENVIRONMENTS_RESOURCE, ex);
		}
		// Must run after loading, since the lookup needs the addresses; with no entry for the
		// environment ServiceUrl becomes null.
		setScbeEnvironment(environment);
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getBearerToken() {
		return mBearerToken;
	}

	public void setBearerToken(String bearerToken) {
		mBearerToken = bearerToken;
		// Stored with its scheme so send copies it as is; null drops the Authorization header,
		// which the tests expect the server to answer with 401.
		mConfiguration.AuthenticationHeader = bearerToken == null ? null : "Bearer " + bearerToken;
	}

	public void setUserCountry(String country) {
		mUserCountry = country;
	}

	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		mConnectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout() {
		return mSocketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		mSocketTimeout = socketTimeout;
	}

	/**
	 * The next request goes to the address of the given environment.
	 */
	public void setScbeEnvironment(ScbeEnvironment environment) {
		// The URL is rebuilt from ServiceUrl in each send, so a request already running is not
		// affected; a null environment throws here.
		mConfiguration.ServiceUrl = mEnvironmentUrls.getProperty(environment.name());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ScbeObject> ScbeResponseT<T> register(T businessObject) {
		ScbeResponseT<T> ret = new ScbeResponseT<T>();
		String json = send(ret, "POST", typePath(businessObject.getClass()), businessObject);
		// The answer is parsed as the argument's runtime class; Data is the server's copy with its
		// id, and stays null when send failed.
		ret.Data = readObject(ret, json, (Class<T>) businessObject.getClass());
		return ret;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ScbeObject> ScbeMultiCreateResponse<T> register(List<T> objectsToAdd) {
		ScbeMultiCreateResponse<T> ret = new ScbeMultiCreateResponse<T>();
		// The element type comes from the first object, so the list must not be empty; get(0)
		// throws before any request is made.
		Class<T> type = (Class<T>) objectsToAdd.get(0).getClass();
		// Each object gets a generated instanceId, which names it in the ScbeMultiCreateError
		// the server returns when that object cannot be created.
		for (T businessObject : objectsToAdd) {
			// The ids are written into the caller's own objects, which is how ScbeRemoteTest
			// matches a returned error to the object it sent.
			businessObject.instanceId = UUID.randomUUID().toString();
		}
		ScbeMultiCreateRequest<T> request = new ScbeMultiCreateRequest<T>();
		request.data = objectsToAdd;
		// For example, a list of favoritePlace objects is posted as one request to
		// /favoritePlace/batch.
		String json = send(ret, "POST", typePath(type) + "/batch", request);
		try {
			// Null means send already recorded the failure; a 2xx answer that contains per-object
			// failures still ends Completed, with those objects in Errors.
			if (json != null) {
				ScbeMultiCreateResponseStructure<T> body = (ScbeMultiCreateResponseStructure<T>)
						ScbeJsonConverter.deserializeParamObject(json, ScbeMultiCreateResponseStructure.class, type);
				// Each list is replaced only when the body has it, so a missing one keeps what the
				// response held at creation.
				if (body.data != null)
					ret.Data = body.data;
				if (body.errors != null)
					ret.Errors = body.errors;
			}
		}
		catch (Exception ex) {
			setError(ret, ex);
		}
		return ret;
	}

	@Override
	public <T extends ScbeObject> ScbeListResponse<T> retrieveAll(Class<T> businessObjectType, FilterOptions options) {
		return retrieveList(businessObjectType, options, null);
	}

	/**
	 * Lists the objects changed on the server after sinceTime (ms).
	 */
	public <T extends ScbeObject> ScbeListResponse<T> retrieveAllSince(Class<T> businessObjectType, FilterOptions options, long sinceTime) {
		// For example, sinceTime 12345 goes out as since=12345; retrieveAll passes null instead,
		// which appendParam omits.
		return retrieveList(businessObjectType, options, String.valueOf(sinceTime));
	}

	@Override
	public <T extends ScbeObject> ScbeResponseT<T> retrieveById(Class<T> businessObjectType, String engineId) {
		return retrieveById(businessObjectType, engineId, FilterOptions.None);
	}

	/**
	 * With FilterOptions.UseAccessKey engineId is the id of an access key, and the server answers
	 * the object its parent names.
	 */
	public <T extends ScbeObject> ScbeResponseT<T> retrieveById(Class<T> businessObjectType, String engineId, FilterOptions filter) {
		ScbeResponseT<T> ret = new ScbeResponseT<T>();
		// filter is always sent, as None for a null filter; engineId is percent-encoded as a
		// single path segment.
		String json = send(ret, "GET", typePath(businessObjectType) + "/" + encode(engineId), null,
				"filter", filterName(filter));
		ret.Data = readObject(ret, json, businessObjectType);
		return ret;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ScbeObject> ScbeResponseT<T> update(T objectToChange) {
		ScbeResponseT<T> ret = new ScbeResponseT<T>();
		// objectPath addresses the object by its server id; a null id is turned into the text null
		// by String.valueOf in encode.
		String json = send(ret, "PUT", objectPath(objectToChange), objectToChange);
		ret.Data = readObject(ret, json, (Class<T>) objectToChange.getClass());
		return ret;
	}

	@Override
	public <T extends ScbeObject> ScbeResponse delete(T objectToDelete) {
		ScbeResponse ret = new ScbeResponse();
		// Only the status fields are filled; any body the server sends is read and dropped.
		send(ret, "DELETE", objectPath(objectToDelete), null);
		return ret;
	}

	@Override
	public <T extends ScbeObject> ScbeResponse deleteUserData(Class<T> objectsType) {
		ScbeResponse ret = new ScbeResponse();
		// Addresses the whole type path with the userId in the query; ScbeRemoteTest expects the
		// server to count none of that user's objects of the type afterwards.
		send(ret, "DELETE", typePath(objectsType), null);
		return ret;
	}

	@Override
	public <T extends ScbeObject> ScbeResponseT<T> addToCollection(collection collectionToAddTo, T objectToAdd) {
		return changeMembership("POST", collectionToAddTo, objectToAdd);
	}

	@Override
	public <T extends ScbeObject> ScbeResponseT<T> removeFromCollection(collection collectionToRemoveFrom, T objectToRemove) {
		return changeMembership("DELETE", collectionToRemoveFrom, objectToRemove);
	}

	/**
	 * POST adds the member to the collection, DELETE removes it; the server answers the member.
	 */
	@SuppressWarnings("unchecked")
	private <T extends ScbeObject> ScbeResponseT<T> changeMembership(String method, collection coll, T member) {
		ScbeResponseT<T> ret = new ScbeResponseT<T>();
		// Nests the member's path under the collection's, e.g. /collection/c1 followed by
		// /favoritePlace/p1 gives /collection/c1/favoritePlace/p1; no body is sent.
		String json = send(ret, method, objectPath(coll) + objectPath(member), null);
		ret.Data = readObject(ret, json, (Class<T>) member.getClass());
		return ret;
	}

	/**
	 * One request for at most RequestPageSize objects; sinceTime is null for all of them.
	 */
	@SuppressWarnings("unchecked")
	private <T extends ScbeObject> ScbeListResponse<T> retrieveList(Class<T> type, FilterOptions filter, String sinceTime) {
		ScbeListResponse<T> ret = new ScbeListResponse<T>();
		// Null values are dropped by appendParam, so parentId and parentType go out only with
		// ChildOfParent and accessKeyId only with UseAccessKey, read from ScbeClient's static
		// fields at call time. For example user u, country FI, filter None, the default page size
		// and no since give ?userId=u&country=FI&filter=None&count=500&.
		String json = send(ret, "GET", typePath(type), null,
				"filter", filterName(filter),
				"count", String.valueOf(RequestPageSize),
				"since", sinceTime,
				"parentId", filter == FilterOptions.ChildOfParent ? ScbeClient.parentFilterId : null,
				"parentType", filter == FilterOptions.ChildOfParent ? ScbeClient.parentFilterType : null,
				"accessKeyId", filter == FilterOptions.UseAccessKey ? ScbeClient.accessKeyFilterId : null);
		try {
			if (json != null) {
				ScbeListStructure<T> body = (ScbeListStructure<T>)
						ScbeJsonConverter.deserializeParamObject(json, ScbeListStructure.class, type);
				if (body.data != null)
					ret.Data = body.data;
				// Total, Count and StartIndex are copied as given, so a caller can compare Total
				// with Count to see whether more objects exist than one page returned.
				ret.Total = body.total;
				ret.Count = body.count;
				ret.StartIndex = body.startIndex;
			}
		}
		catch (Exception ex) {
			setError(ret, ex);
		}
		return ret;
	}

	private <T extends ScbeObject> T readObject(ScbeResponse response, String json, Class<T> type) {
		try {
			// A null json means send failed and already set the status, which is left untouched;
			// only a parse failure marks the response as Error here.
			return json == null ? null : ScbeJsonConverter.deserializeSimpleObject(json, type);
		}
		catch (Exception ex) {
			setError(response, ex);
			return null;
		}
	}

	/**
	 * Sends one request with the user, the country and the pairs of params in its query, and the
	 * body as JSON. Fills the status fields of response and returns the body of a 2xx answer, else
	 * null.
	 */
	private String send(ScbeResponse response, String method, String path, Object body, String... params) {
		HttpURLConnection conn = null;
		try {
			// A null ServiceUrl makes this StringBuilder constructor throw, and the generic catch
			// turns that into an Error.
			StringBuilder url = new StringBuilder(mConfiguration.ServiceUrl).append(path).append("?");
			appendParam(url, "userId", mUserId);
			appendParam(url, "country", mUserCountry);
			// params holds name, value pairs; an odd count reads past the end of the array and
			// also ends in the generic catch.
			for (int i = 0; i < params.length; i += 2) {
				appendParam(url, params[i], params[i + 1]);
			}
			conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(mConnectionTimeout);
			conn.setReadTimeout(mSocketTimeout);
			conn.setRequestProperty("Accept", "application/json");
			if (mConfiguration.AuthenticationHeader != null) {
				conn.setRequestProperty("Authorization", mConfiguration.AuthenticationHeader);
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = conn.getOutputStream()) {
					// The body has to be written before getResponseCode, which completes the
					// request and reads the status line.
					out.write(ScbeJsonConverter.serialize(body).getBytes(StandardCharsets.UTF_8));
				}
			}
			response.HttpStatusCode = conn.getResponseCode();
			response.HttpStatusDescription = conn.getResponseMessage();
			response.Timestamp = conn.getDate();
			// Any 2xx counts as success, e.g. 204 / 100 = 2; getResponseCode gives -1 for an
			// unreadable status line, and -1 / 100 = 0 makes that an error.
			boolean success = response.HttpStatusCode / 100 == 2;
			// Error bodies come from getErrorStream, which can be null; readText then returns an
			// empty string.
			String text = readText(success ? conn.getInputStream() : conn.getErrorStream());
			if (success) {
				response.Status = ScbeResponseStatus.Completed;
				return text;
			}
			response.Status = ScbeResponseStatus.Error;
			// For example a missing object gives GET /favoritePlace/missing: 404 followed by the
			// server's reason phrase.
			response.ErrorMessage = method + " " + path + ": " + response.HttpStatusCode + " " + response.HttpStatusDescription;
			response.ErrorException = new IOException(response.ErrorMessage);
			// If the error body does not parse and the converter throws, the catch below
			// overwrites ErrorMessage and ErrorException with that failure, while HttpStatusCode
			// stays set.
			ScbeErrorStructure error = ScbeJsonConverter.deserializeSimpleObject(text, ScbeErrorStructure.class);
			if (error != null) {
				response.ServerErrorMessage = error.errorMessage;
				response.ServerErrorCode = error.errorCode;
			}
		}
		catch (SocketTimeoutException ex) {
			Log.e(LOG_TAG, method + " " + path, ex);
			setError(response, ex);
			// setError sets Error, so TimedOut must be assigned after it; both a connect timeout
			// and a read timeout arrive in this catch.
			response.Status = ScbeResponseStatus.TimedOut;
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, method + " " + path, ex);
			setError(response, ex);
		}
		finally {
			if (conn != null) {
				// Runs on every path, including the early return of a successful body.
				conn.disconnect();
			}
		}
		return null;
	}

	private static void setError(ScbeResponse response, Exception ex) {
		response.Status = ScbeResponseStatus.Error;
		response.ErrorException = ex;
		// getMessage can be null, so ErrorMessage may be null for some exceptions.
		response.ErrorMessage = ex.getMessage();
	}

	private static String readText(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8)) {
			// The pattern \A matches only at the start of input, so the single token is the whole
			// stream; an empty stream has no token and yields an empty string.
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	private static void appendParam(StringBuilder url, String name, String value) {
		if (value != null) {
			// Each pair ends with an ampersand, so the query always ends with one or, when every
			// value is null, with the bare question mark.
			url.append(name).append('=').append(encode(value)).append('&');
		}
	}

	private static String encode(String value) {
		// URLEncoder uses form encoding, where a space becomes a plus sign; replacing it keeps
		// spaces right inside a path, e.g. a b becomes a+b and then a%20b, while a literal plus
		// was already encoded as %2B. A null value becomes the text null.
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String filterName(FilterOptions filter) {
		return (filter == null ? FilterOptions.None : filter).name();
	}

	private static String typePath(Class<?> type) {
		// Uses the runtime class's simple name, e.g. favoritePlace gives /favoritePlace.
		return "/" + type.getSimpleName();
	}

	private static <T extends ScbeObject> String objectPath(T businessObject) {
		return typePath(businessObject.getClass()) + "/" + encode(businessObject.id);
	}
}
