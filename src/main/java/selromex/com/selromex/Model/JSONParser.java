/*
 * Opens one HttpURLConnection per call to makeHttpRequest, writes a form body built from the
 * stored params when the method is POST, and reads the whole reply as text into a JSONObject.
 * setParams must come before a POST; with none set, the body is empty. The connection is
 * disconnected whether the call returns or throws.
 */
package selromex.com.selromex.Model;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends one request and parses the reply body as a JSONObject. GET sends no body (the URL carries
 * the query); POST sends the params given to setParams, form-encoded. Throws on any failure; run
 * it on a worker thread.
 */
public class JSONParser {
    private HashMap<String, String> params = new HashMap<>();

    public JSONParser() {
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public JSONObject makeHttpRequest(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Each timeout is 15 seconds: 15000 ms to connect and 15000 ms between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(method);
        try {
            if (method.equals("POST")) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    // A null value is sent as an empty string. Keys and values are URL-encoded, so
                    // "a b" becomes "a+b", and entries go out in HashMap order.
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                }
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body is encoded to bytes first because fixed-length mode needs the exact
                // byte count before anything is written.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            // A status of 400 or more makes this throw an IOException instead of returning the
            // error body.
            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                reply.append(line).append('\n');
            }
            reader.close();
            // A reply that is not a single JSON object makes this throw JSONException.
            return new JSONObject(reply.toString());
        } finally {
            connection.disconnect();
        }
    }
}
