/*
 * Builds request URLs and the common device and app parameters sent to the server. buildUrl
 * appends name=value pairs to a base URL and can also add cr=0 and format=json. buildCommonParams
 * collects app, device, OS, SDK and locale values from AppSettings, Build and Locale. Those values
 * are returned encoded or raw, depending on how they will be sent.
 */
package jp.valdelix.sdk.common.http;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.common.AppSettings;
import jp.valdelix.sdk.common.adid.AppLog;

import org.apache.http.message.BasicNameValuePair;

public class UrlBuilder {

    public static StringBuilder buildUrl(String base, boolean addCommonParams, List<BasicNameValuePair> params) {
        StringBuilder url = new StringBuilder(base);
        if (params != null) {
            for (BasicNameValuePair p : params) {
                if (p == null || p.getValue() == null) {
                    continue;
                }
                // indexOf scans the whole builder, so a '?' already in the base or in an appended
                // value makes every later separator '&'.
                if (url.indexOf("?") == -1) {
                    url.append("?");
                } else {
                    url.append("&");
                }
                // Names and values are appended exactly as given, with no encoding.
                url.append(p.getName()).append("=").append(p.getValue());
            }
        }
        if (addCommonParams) {
            if (url.indexOf("?") == -1) {
                url.append("?");
            } else {
                url.append("&");
            }
            url.append("cr=").append(0);
            url.append("&format=").append("json");
        }
        return url;
    }

    /**
     * With urlEncode true the values are URL-encoded for use in buildUrl. With false they are raw,
     * for form-encoded bodies that encode them again. app_id, ua_lang and ua_region are never
     * encoded.
     */
    public static List<BasicNameValuePair> buildCommonParams(boolean urlEncode) {
        String sdk_name = AppSettings.getSdkName();
        String sdk_version = AppSettings.getSdkVersion();
        String app_id = AppSettings.getAppId();
        String app_version = AppSettings.getAppVersion();
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        try {
            // Parameter order is ua_appli_id, ua_device, ua_os, ua_sdk, ua_appli_ver, ua_lang,
            // ua_region.
            params.add(new BasicNameValuePair("ua_appli_id", app_id));
            if (urlEncode) {
                params.add(new BasicNameValuePair("ua_device", URLEncoder.encode(Build.MODEL, "UTF-8")));
                // URLEncoder turns spaces into '+', so the space after "Android" is sent as '+'.
                params.add(new BasicNameValuePair("ua_os", URLEncoder.encode("Android " + Build.VERSION.RELEASE, "UTF-8")));
                // The SDK name and version are joined with no separator.
                params.add(new BasicNameValuePair("ua_sdk", URLEncoder.encode(sdk_name + sdk_version, "UTF-8")));
                params.add(new BasicNameValuePair("ua_appli_ver", URLEncoder.encode(app_version, "UTF-8")));
            } else {
                params.add(new BasicNameValuePair("ua_device", Build.MODEL));
                params.add(new BasicNameValuePair("ua_os", "Android " + Build.VERSION.RELEASE));
                params.add(new BasicNameValuePair("ua_sdk", sdk_name + sdk_version));
                params.add(new BasicNameValuePair("ua_appli_ver", app_version));
            }
            params.add(new BasicNameValuePair("ua_lang", Locale.getDefault().getLanguage()));
            params.add(new BasicNameValuePair("ua_region", Locale.getDefault().getCountry()));
        } catch (UnsupportedEncodingException e) {
            AppLog.logException(e);
        }
        return params;
    }
}
