/*
 * Turns a decoded scan into a server lookup and a reaction on screen. The handler's a stores the
 * key from the scan result and starts ResultFetchTask. The task builds the request URL on the UI
 * thread and fetches a JSON reply in the background using the WebView cookie store. Back on the UI
 * thread, it shows an alert or a toast, or sets the activity result, depending on msg, msgType and
 * ScanConfig.role. The static finishWithResult is shared with ResultDialogClickListener.
 */
package app.scan.result;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;
import android.widget.Toast;

import c.d.a.f;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.calvaria.si_eduapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanResultHandler extends f {

    public class ResultFetchTask extends AsyncTask<Void, Void, Boolean> {
        public StringBuffer urlBuilder;
        public String response;

        /**
         * The scan result argument is not kept, because a stores its key in resultKey before
         * creating the task.
         */
        public ResultFetchTask(c.d.a.b_2 result) {
        }

        // Lets the dialog listener reach the enclosing handler
        ScanResultHandler getHandler() {
            return ScanResultHandler.this;
        }

        @Override
        public void onPreExecute() {
            this.urlBuilder = new StringBuffer();
            // The URL is baseUrl, "?version=a" plus the fixed version digits, "&rKey=" and
            // resultKey, with "&eduKey=" and eduKey added only when eduKey is non-empty; baseUrl
            // "B", key "K" and an empty eduKey give "B?version=a1.1.6&rKey=K".
            this.urlBuilder.append(ScanConfig.baseUrl);
            this.urlBuilder.append("?");
            this.urlBuilder.append("version=a");
            this.urlBuilder.append("1.1.6");
            this.urlBuilder.append("&");
            this.urlBuilder.append("rKey=");
            this.urlBuilder.append(resultKey);
            if (!TextUtils.isEmpty(ScanConfig.eduKey)) {
                this.urlBuilder.append("&");
                this.urlBuilder.append("eduKey=");
                this.urlBuilder.append(ScanConfig.eduKey);
            }

            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            StringBuffer sb = new StringBuffer();
            boolean res = false;

            try {

                URL url = new URL(this.urlBuilder.toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Sends the cookies the CookieManager holds for that fixed site, so the request
                // carries the session stored there.
                conn.setRequestProperty("Cookie", cookies.getCookie("https://m.school.example"));

                // Any status other than 200 leaves res false and response unset, and onPostExecute
                // treats that as a failed check.
                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The body is decoded as EUC-KR and its lines are joined without separators,
                    // so line breaks in the reply are dropped before JSON parsing.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "EUC-KR"));
                    String line = null;
                    while((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    this.response = sb.toString();
                    res = true;
                }
                conn.disconnect();
            } catch (IOException e) {
                // An IOException, including a malformed URL, also makes the result false.
                e.printStackTrace();
            }
            return res;
        }

        @Override
        public void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            if(res) {
                String msg = "";
                String msgType = "";
                String moveUrl = "";
                String urlType = "";

                try {
                    // Only the first element of the reply array is read. The keys are read in
                    // order, so a missing key leaves that field and every later one as an empty
                    // string, while earlier fields keep their values.
                    JSONArray resultArr = new JSONArray(response);
                    JSONObject resultObj = resultArr.getJSONObject(0);

                    msgType = resultObj.getString("msgType");
                    msg = resultObj.getString("msg");
                    moveUrl = resultObj.getString("moveURL");
                    urlType = resultObj.getString("urlType");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With an empty msg, neither message type applies: the student role sets the
                // result and calls a(), and any other role falls through to e() and b().
                if(!TextUtils.isEmpty(msg)) {
                    switch (msgType) {

                        // alert
                        case "0":
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog));
                            builder.setPositiveButton("확인", new ResultDialogClickListener(this, moveUrl, urlType));

                            // If the activity is finishing, nothing is shown and none of a(), e()
                            // or b() runs; otherwise ResultDialogClickListener makes those calls
                            // when the button is pressed.
                            if(!activity.isFinishing()) {
                                builder.setMessage(msg);
                                builder.show();
                            }
                            return;

                        // toast
                        case "1":
                            // For a student, the result is set before the toast; a() then runs for
                            // every role.
                            if(ScanConfig.role.equals("student")){
                                ScanResultHandler.finishWithResult(ScanResultHandler.this,moveUrl,urlType);
                            }
                            ScanResultHandler.showToast(ScanResultHandler.this, msg);
                            a();
                            return;

                        // An unknown msgType with a non-empty msg returns without showing anything
                        // or calling a(), e() or b().
                        default:
                            return;
                    }

                    // 학생앱일 경우
                } else if(ScanConfig.role.equals("student")) {
                    ScanResultHandler.finishWithResult(ScanResultHandler.this,moveUrl,urlType);
                    a();
                    return;
                }

            } else {
                // A failed fetch shows the retry toast and then also reaches e() and b() below.
                ScanResultHandler.showToast(ScanResultHandler.this, "qr확인에 실패했습니다. 스캔을 다시 진행해주세요.");
            }

            // Reached only after a failed fetch, or after an empty msg for a non-student role;
            // every other path returns earlier.
            e();
            b();
        }
    }

    /**
     * Only sets the result, and only when moveUrl is non-empty; it does not finish the activity.
     */
    public static void finishWithResult(ScanResultHandler scanResultHandler, String moveUrl, String urlType) {
        if (!TextUtils.isEmpty(moveUrl)) {
            Intent result = new Intent();
            result.putExtra("moveURL", moveUrl);
            result.putExtra("urlType", urlType);
            // setResult only records the result; the caller receives it when the activity later
            // finishes.
            scanResultHandler.activity.setResult(Activity.RESULT_OK,result);
        }
    }

    public String resultKey = "";
    public Activity activity;
    /**
     * The process-wide CookieManager, fetched once in the constructor and read on the background
     * thread in doInBackground.
     */
    public CookieManager cookies;

    /**
     * Builds a centered short toast from the custom layout; it inflates views, and onPostExecute
     * calls it on the UI thread.
     */
    public static void showToast(ScanResultHandler handler, String msg) {
        LayoutInflater inflater = handler.activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_toast_layout, handler.activity.findViewById(R.id.toast_root));
        TextView tv = view.findViewById(R.id.toast_text);
        tv.setText(msg);
        Toast toast = new Toast(handler.activity.getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    @Override
    public void a(c.d.a.b_2 rawResult)
    {
        // The key must be stored before execute, because onPreExecute reads resultKey while
        // building the URL.
        this.resultKey = rawResult.a.a;
        new ResultFetchTask(rawResult).execute();
    }

    public ScanResultHandler(Activity activity, DecoratedBarcodeView barcodeScannerView) {
        super(activity, barcodeScannerView);
        this.activity = activity;

        cookies = CookieManager.getInstance();

    }
}
