/*
 * Sends a device's app list to a remote query service and writes the service's verdicts back onto
 * the same AppInfo objects. queryLorleBex puts each app's toJSON output into one JSON array and
 * form-encodes it with the device id and a fixed QUERY action. post2LorleBex then adds headers and
 * the token, and _post2LorleBex executes the request with timeouts. The body it returns is meant
 * to go, with the same list, to parseQueryResult, which matches results to apps by md5.
 */
package com.lorlebex.cloudscan;

import android.util.Log;

import com.lorlebex.antivirus.utils.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner class determines parameters and initiates the scanning process.
 */
public class Scanner {

    /**
     * Sent in the token header of every request; a null token is sent as NO-TOKEN.
     */
    private String token;

    public Scanner(String token) {
        this.token = token;
    }

    /**
     * Both timeouts are in milliseconds and are applied per request in _post2LorleBex.
     */
    public static final int CONNECTION_TIMEOUT = 3000;
    public static final int SOCKET_TIMEOUT = 5000;
    private static final String QUERY_URL = "https://api.lorlebex.com/drapp/api/v1/query/";


    /**
     * query LorleBex cloud service.
     *
     * @param devid   Device Id
     * @param appList app list to be queried
     * @return query result
     */
    public String queryLorleBex(String devid, List<AppInfo> appList) {
        HttpPost httpPost = new HttpPost(QUERY_URL);
        String result = "";

        // Any exception while building or sending the request, including one from toJSON or the
        // encoding, is caught here, and the empty string is returned.
        try {
            JSONArray jsArray = new JSONArray();

            for (AppInfo appInfo : appList) {
                jsArray.put(appInfo.toJSON());

            }

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("devid", devid));
            nvps.add(new BasicNameValuePair("action", "QUERY"));
            // The whole list goes in one data field, so a single request covers every app.
            nvps.add(new BasicNameValuePair("data", jsArray.toString()));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

            result = post2LorleBex(httpPost);

        } catch (Exception e) {
        }
        return result;
    }


    /**
     * add header information to HttpPost object, and then post to lorlebex servcie.
     *
     * @param httpPost HttpPost object
     * @return query result
     */
    private String post2LorleBex(HttpPost httpPost) {
        //add header information
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        httpPost.setHeader("token", token == null ? "NO-TOKEN" : token);
        return _post2LorleBex(httpPost, CONNECTION_TIMEOUT, SOCKET_TIMEOUT);
    }


    public void parseQueryResult(List<AppInfo> queriedAppList, String result) {

        try {
            JSONObject jsObject = new JSONObject(result);
            JSONArray jsList = jsObject.getJSONArray("results");
            // Used when an entry has no score or a JSON null score.
            Double defaultScore = Double.valueOf("-1");

            for (int i = 0; i < jsList.length(); i++) {
                // Each entry is parsed in its own try, so a malformed entry, such as one without
                // md5, is logged and skipped while the remaining entries are still applied.
                try {
                    JSONObject jsApp = jsList.getJSONObject(i);
                    String md5 = jsApp.getString("md5");

                    Double score = jsApp.isNull("score") ? defaultScore : jsApp.getDouble("score");

                    List<String> summaryList = new ArrayList<>();
                    if (!jsApp.isNull("summary")) {
                        JSONArray summaryArray = jsApp.getJSONArray("summary");
                        if (summaryArray != null) {
                            for (int j = 0; j < summaryArray.length(); j++) {
                                summaryList.add(summaryArray.get(j).toString());
                            }
                        }
                    }

                    final String reportUrl = "";


                    for (AppInfo appInfo : queriedAppList) {
                        if (appInfo.getMd5().equals(md5)) {

                            // intValue truncates toward zero, so 7.9 becomes 7 and the default
                            // -1.0 becomes -1.
                            appInfo.setScore(score.intValue());
                            appInfo.setReportUrl(reportUrl);

                            // We don't interpret summary but return the original version.
                            appInfo.setSummary(summaryList.toArray(new String[summaryList.size()]));
                            // Only the first queried app with this md5 is updated; later apps with
                            // the same md5 keep their previous values.
                            break;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e1) {
            // Reached when the body is not a JSON object or has no results array, which includes
            // the empty string returned after a network failure.
            Log.d(TAG, "query - parsing error of \n" + result);
            e1.printStackTrace();
        }
    }


    /**
     * Send the HttpPost request and return the result if everything is fine.
     *
     * @param httpPost
     * @param conTimeout
     * @param sockTimeout
     */
    private String _post2LorleBex(HttpPost httpPost, int conTimeout, int sockTimeout) {
        String result = "";
        try {
            // Timeouts go on this request's own parameters and are used by the new
            // DefaultHttpClient built for each call: connecting fails after conTimeout ms, a
            // stalled read after sockTimeout ms.
            HttpConnectionParams.setConnectionTimeout(httpPost.getParams(), conTimeout);
            HttpConnectionParams.setSoTimeout(httpPost.getParams(), sockTimeout);
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
            // The body is read whatever the HTTP status code is.
            result = EntityUtils.toString(httpResponse.getEntity());

        } catch (Exception e) {
            Log.e(TAG, "========== NETWORK ERROR ========");
            e.printStackTrace();
        }

        return result;
    }


    private static final String TAG = "AV";

    public static String getVersion() {
        return "1.0.0";
    }

}
