/*
 * Saves, looks up and removes advertising-ID records that apps share through a per-module
 * directory on external storage, with content-provider hooks beside each file step. Every lookup
 * and cleanup first gets the app list through fetchAppliList, which answers from CacheStore under
 * "APP_A1" or else asks the API and then caches the answer. findAdid tries the provider hooks
 * first and falls back to one text file per listed package, reporting through a ResultListener.
 * saveAdid writes both stores for the current app. Each file holds a single "adid;type;package"
 * line and is named after a package.
 */
package jp.valdelix.sdk.common.adid;

import android.provider.BaseColumns;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ApiEndpoint;
import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.CacheStore;
import jp.valdelix.sdk.common.http.ApiClient;
import jp.valdelix.sdk.common.http.JsonResponseHandler;
import jp.valdelix.sdk.common.http.ResultListener;
import jp.valdelix.sdk.common.SdkModule.AdType;
import jp.valdelix.sdk.init.SdkConfig;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdidStorage implements BaseColumns {

	/**
	 * Supplies the directory name used by every external-storage method here.
	 */
	private AdType config;

	public AdidStorage(AdType config) {
		this.config = config;
	}

	public void cleanupStaleAdids() {
		fetchAppliList(new ResultListener() {

			@Override
			public void onSuccess(Object result) {
				// A result that is not a JSONArray is dropped without reaching onError, so cleanup
				// quietly does nothing.
				if (!(result instanceof JSONArray))
					return;

				JSONArray list = (JSONArray) result;
				for (int i = 0, ii = list.length(); i < ii; ++i) {
					try {
						// A failure on one entry, such as a missing "default_package" key, is
						// logged and the loop moves on to the next entry.
						JSONObject data = list.getJSONObject(i);
						String appli_id = data.getString("appli_id");
						String package_name = data.getString("default_package");

						clearProviderEntry(appli_id, package_name);
						// The file is deleted only when readAdidFromFile accepts it, which is when
						// its third field matches this app's id; files holding other ids stay.
						if (readAdidFromFile(package_name) != null) {
							deleteAdidFile(package_name);
						}
					} catch (Exception e) {
						AppLog.logException(e);
					}
				}
			}

			@Override
			public void onError(Throwable e) {
				AppLog.logException(e);
			}

		});

	}

	public void saveAdid(String adid, String adidType, String package_name, String from_app) {
		// Provider first, then the file. writeAdidFile names the file after this app's own
		// package, not after package_name, which is only stored inside it.
		storeProviderAdid(adid, adidType, package_name, from_app);
		writeAdidFile(adid, adidType, package_name, from_app);
	}

	/** 検索処理は非同期 */
	public void findAdid(final ResultListener listener) {

		// Results arrive on whatever thread fetchAppliList calls back on, which is the caller's
		// own thread when the list is cached.
		fetchAppliList(new ResultListener() {

			@Override
			public void onSuccess(Object result) {
				if (!(result instanceof JSONArray))
					return;

				JSONArray list = (JSONArray) result;
				List<String[]> pkgs = new ArrayList<String[]>();
				for (int i = 0, ii = list.length(); i < ii; ++i) {
					try {
						JSONObject data = list.getJSONObject(i);
						String appli_id = data.getString("appli_id");
						String default_package = data.getString("default_package");
						// Each pair is {appli_id, default_package}; entries lacking either key are
						// skipped.
						pkgs.add(new String[] { appli_id, default_package });
					} catch (Exception e) {
						AppLog.logException(e);
					}
				}

				String[] result_adid_set = null;

				AppLog.logWithPrefix("### Serching ADID from ContentProvider.");
				for (String[] refer_data : pkgs) {
					String appli_id = refer_data[0];
					String package_name = refer_data[1];

					String[] adid_set = queryAdidFromProvider(appli_id, package_name);
					if (adid_set != null) {
						if (result_adid_set == null) {
							result_adid_set = adid_set;
						} else {
							// Among provider hits, the one whose third element is greatest by
							// String.compareTo wins. The comparison is textual, so "9" beats "10".
							if (adid_set[2].compareTo(result_adid_set[2]) > 0) {
								result_adid_set = adid_set;
							}
						}
					}
				}
				// A provider hit ends the search, so the file pass below runs only when no
				// provider record was found.
				if (result_adid_set != null) {
					AppLog.logWithPrefix("### found (" + result_adid_set[0] + "/" + result_adid_set[1] + ")");
					if (listener != null)
						listener.onSuccess(result_adid_set);
					return;
				}
				AppLog.logWithPrefix("### not found.");

				AppLog.logWithPrefix("### Serching ADID from ExternalStorage.");
				for (String[] refer_data : pkgs) {
					String package_name = refer_data[1];

					// File results hold just {adid, type}. The first package in list order with an
					// accepted file wins, with no comparison among several files.
					String[] adid_set = readAdidFromFile(package_name);
					if (adid_set != null) {
						result_adid_set = adid_set;
						break;
					}
				}
				if (result_adid_set != null) {
					AppLog.logWithPrefix("### found (" + result_adid_set[0] + "/" + result_adid_set[1] + ")");
					if (listener != null)
						listener.onSuccess(result_adid_set);
					return;
				}
				AppLog.logWithPrefix("### not found.");

				if (listener != null) {
					// Nothing found is reported as a success with a null result, not as an error.
					listener.onSuccess(null);
				}
			}

			@Override
			public void onError(Throwable e) {
				AppLog.logException(e);
				if (listener != null) {
					// Request or parse failures of the app list are passed on unchanged.
					listener.onError(e);
				}
			}

		});

	}

	/**
	 * アプリリストを取得する.
	 * 取得した情報はキャッシュする
	 */
	public void fetchAppliList(final ResultListener listener) {
		// A cached list is handed back synchronously on the caller's thread, with no null check on
		// listener; otherwise the request is asynchronous.
		final JSONArray listData = (JSONArray) CacheStore.get("APP_A1");
		if (listData != null) {
			AppLog.logWithPrefix("=== get Appli list (APP_A1) : cached");
			listener.onSuccess(listData);
			return;
		}

		AppLog.logWithPrefix(">>> get Appli list (APP_A1)");
		ApiClient client = ApiClient.create(SdkConfig.sdkType);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The request carries only the common parameters, so the answer is the same for every
		// caller and one cache entry serves them all.
		params.addAll(AppSettings.getCommonParams());
		JsonResponseHandler handler = new JsonResponseHandler() {

			@Override
			protected void onFailure(Throwable t, JSONObject jo) {
				if (listener != null) {
					listener.onError(t);
				}
			}

			@Override
			protected void onSuccess(JSONObject jo) {
				try {

					// A response without a "list" array throws JSONException; nothing is cached
					// and the next call requests again.
					JSONArray list = jo.getJSONArray("list");
					// The list is cached before the listener is notified, so calls made from
					// inside the listener already hit the cache.
					CacheStore.put("APP_A1", list);

					AppLog.logWithPrefix("<<< get Appli list (APP_A1)");
					if (listener != null) {
						listener.onSuccess(list);
					}

				} catch (JSONException e) {
					if (listener != null) {
						listener.onError(e);
					}
				}
			}

		};
		client.get(ApiEndpoint.ApiEndpointType.APP_A1_APP_INFO.getUrl(), params, handler);
		return;
	}

	private String[] queryAdidFromProvider(String appli_id, String package_name) {
		return null;
	}

	private void clearProviderEntry(String appli_id, String package_name) {
	}

	private void storeProviderAdid(String adid, String adidType, String package_name, String from_app) {
	}

	// ------------------------------------------------------------
	// SD Card
	// ------------------------------------------------------------

	private String[] readAdidFromFile(String package_name) {
		// Reads <dir>/<package_name>.txt and returns {adid, type} when the third ";"-separated
		// field equals AppSettings.getAppId(). For "A;T;P" with app id "P" the result is
		// {"A","T"}. Fewer than three fields, a different id, a missing file or directory,
		// unmounted storage or a read error all give null.
		String[] adid = null;

		if (SdkUtils.isExternalStorageMounted()) {
			File extDir = SdkUtils.getExternalFile(this.config.getDirName());
			if (extDir.exists()) {
				File file = new File(extDir.getPath() + "/" + package_name + ".txt");
				if (file.exists()) {
					try {
						InputStream is = new FileInputStream(file);
						// The whole file is read in one call into a buffer sized by available().
						byte[] buffer = new byte[is.available()];
						is.read(buffer);
						is.close();

						String line = new String(buffer);
						if (line != null) {
							String[] items = line.split(";");
							if (items.length >= 3) {
								String _adid = items[0];
								String _adid_type = items[1];
								String _package_name = items[2];
								if (AppSettings.getAppId().equals(_package_name)) {
									String[] adid_set = { _adid, _adid_type };
									AppLog.logWithPrefix(
											"ADID found (ES): " + package_name + " => " + _adid + "/" + _adid_type);
									return adid_set;
								}
							}
							return null;
						}
					} catch (Exception e) {
						AppLog.logException(e);
					}
				}
			}
		}
		return adid;
	}

	/**
	 * A failed delete is only logged; the caller is not told.
	 */
	private void deleteAdidFile(String package_name) {
		if (SdkUtils.isExternalStorageMounted()) {
			File extDir = SdkUtils.getExternalFile(this.config.getDirName());
			if (extDir.exists()) {
				String filePath = extDir.getPath() + "/" + package_name + ".txt";
				File file = new File(filePath);
				if (file.exists()) {
					if (file.delete()) {
						AppLog.logWithPrefix("deleted: " + filePath);
					} else {
						AppLog.logWithPrefix("delete failed: " + filePath);
					}
				}
			}
		}
	}

	private void writeAdidFile(String adid, String adidType, String package_name, String from_app) {
		if (SdkUtils.isExternalStorageMounted()) {
			File extDir = SdkUtils.getExternalFile(this.config.getDirName());
			if (!extDir.exists()) {
				// mkdir creates only the last directory level. If a parent is missing, the write
				// below fails and the error is logged.
				extDir.mkdir();
			}
			String filePath = extDir.getPath() + "/" + AppSettings.getContext().getPackageName() + ".txt";
			File file = new File(filePath);
			file.getParentFile().mkdir();
			// Passing false truncates the file, so each save replaces the previous record;
			// try-with-resources closes the writer on both paths.
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"))) {
				// No line terminator is written, which matches readAdidFromFile treating the whole
				// file as one line.
				bw.write(adid + ";" + adidType + ";" + package_name);

				bw.flush();

				AppLog.logWithPrefix("wrote ADID: " + filePath + " => " + adid + "/" + package_name + "(" + from_app
						+ ")");
			} catch (Exception e) {
				AppLog.logException(e);
			}
		}
	}

}
