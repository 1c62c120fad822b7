/*
 * Sends one JSON parameter object as an encrypted form-style POST on an AsyncTask and reports the
 * outcome through a success or an error callback. Callers add params, set the callbacks and then
 * call execute. postData runs on the background thread and records failures in errorMessage;
 * deliverResult then runs on the main thread, as onPostExecute does, and either reports that error
 * or parses the body. Parsed JSON reaches the success callback unless it signals that an update is
 * required, in which case the error callback gets the update flag set.
 */
package net.fenvero.patronlegacy;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.fenvero.patronlegacy.booking.EventJsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    private String url;
    private int timeoutMs;
    private JSONObject params;
    private String errorMessage = "";
    private AppSettings settings;

    public ApiRequest(final String pURL, final int pTimeout, final AppSettings pSettings) {
        url = pURL;
        // A timeout of zero or less becomes 10000 ms, and the same value is used for both the
        // connect and the read timeout.
        timeoutMs = pTimeout <= 0 ? 10000 : pTimeout; // Default to 10 seconds
        params = new JSONObject();
        settings = pSettings;
        // After construction both callbacks are null, so a request with none set still runs but
        // reports nothing.
        reset();
    }

    public interface SuccessCallback {
        void onSuccess(JSONObject pResponse);
    }

    private SuccessCallback success;

    public interface ErrorCallback {
        void onError(String pError, Boolean pUpdateRequired);
    }

    private ErrorCallback status;

    /**
     * The nested class is static and holds the request explicitly. Because it extends the raw
     * AsyncTask type, its parameters and result are Object and are cast below.
     */
    private static class RequestTask extends AsyncTask {

        private ApiRequest request;

        public RequestTask(ApiRequest pRequest) {
            request = pRequest;
        }

        protected String requestInBackground(String... strings) {
            return request.postData();
        }

        protected void deliverResult(String pResult) {
            request.deliverResult(pResult);
            super.onPostExecute(pResult);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
			// execute always passes a String array, so this cast holds; the strings themselves are
			// never read.
			return requestInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Receives the body returned by doInBackground, which is an empty string when postData
            // failed.
            deliverResult((String)o);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

    }

    private void deliverResult(String pResult) {

        String error = "";

        // An error recorded by postData takes precedence over the body. An empty body with no
        // recorded error is reported as "ITS EMPTY", and every error reported here sets the update
        // flag to false.
        if (errorMessage.equals("")) {
            if (!pResult.equals("")) {
                parseResponse(pResult);
                return;
            } else {
                error = "ITS EMPTY";
            }
        } else {
            error = errorMessage;
        }

        notifyStatus(error, false);

    }

    private void notifyStatus(String pError, Boolean pUpdateRequired) {
        if (status != null) {
            status.onError(pError, pUpdateRequired);
        }
    }

    private void reset() {
        status = null;
        success = null;
    }

    private void parseResponse(String pResponse) {

        String error = "";
        boolean update = false;

        byte[] responseBytes = pResponse.getBytes(StandardCharsets.ISO_8859_1);
        pResponse = new String(responseBytes, StandardCharsets.ISO_8859_1);
        // Turns each "" followed by @ into "," followed by @ before parsing.
        pResponse = Utils.repairJsonSeparators(pResponse);

        // parseJson returns null for invalid JSON instead of throwing, which leads to the "CANNOT
        // PARSE" error.
        JSONObject json = Utils.parseJson(pResponse);

        if (json == null) {
            error = "CANNOT PARSE";
        } else {
            // When the response asks for an update, the success callback is skipped and the error
            // callback gets update set to true.
            if (EventJsonParser.isUpdateRequired(json.toString())) {
                error = "UPDATE REQUIRED";
                update = true;
            } else {
                if (success != null) {
                    success.onSuccess(json);
                }
                return;
            }

        }

        notifyStatus(error, update);

    }

    private String postData() {

        StringBuilder response = new StringBuilder();
        // Cleared on each run so a failure from an earlier run does not carry over to
        // deliverResult.
        errorMessage = "";

        try {
            String args = params.toString();

            // Besides encrypting, this stores a new random header value and a timestamp footer in
            // settings. The ID and TIMESTAMP headers below read those values back, so this call
            // must come before them.
            args = Utils.encrypt(args, settings);
            // Escaping after encryption swaps /, &, +, ?, = and newline for brace tokens, so the
            // value can be sent raw after "args=" without URL encoding.
            args = Utils.escapeSpecialChars(args);
            args = "args=" + args;

            URL requestUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) requestUrl.openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("USER-AGENT", "Mozilla/5.0");
            urlConnection.setRequestProperty("ID", settings.getHeaderText());
            urlConnection.setRequestProperty("TIMESTAMP", settings.getFooterText());
            urlConnection.setRequestProperty("CIRCUITCODE", settings.getCircuitCode());
            urlConnection.setRequestProperty("VERSION", "6");
            urlConnection.setDoOutput(true);
            urlConnection.setReadTimeout(timeoutMs);
            urlConnection.setConnectTimeout(timeoutMs);

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(args);
            wr.flush();
            wr.close();

            // The body is read as UTF-8 and its lines are appended with no separator, so line
            // breaks in the response are dropped.
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
            String strLine;
            while ((strLine = in.readLine()) != null) {
                response.append(strLine);
            }

        } catch (MalformedURLException e) {
            // Any partial body is discarded, so deliverResult sees an empty string together with
            // the recorded errorMessage.
            response = new StringBuilder();
            errorMessage = "DODGY URL";
            e.printStackTrace();
        } catch (IOException e) {
            response = new StringBuilder();
            errorMessage = "CANNOT GET DATA";
            e.printStackTrace();
        }

        return response.toString();

    }

    public void execute() {
        // An empty URL is reported at once on the caller's thread, and no background task is
        // started.
        if (url.equals("")) {
            notifyStatus("No url found", false);
        } else {
			new RequestTask(this).execute(new String[]{""});
        }
    }

    public void addParam(String pKey, int pLine) {
        try {
            // Putting an existing key replaces its earlier value; a JSONException is only printed
            // and the pair is not added.
            params.put(pKey, pLine);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addParam(String pKey, String pLine) {
        try {
            params.put(pKey, pLine);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setErrorCallback(ErrorCallback pCallback) {
        status = pCallback;
    }

    public void setSuccessCallback(SuccessCallback pCallback) {
        success = pCallback;
    }

}
