/*
 * Sends one HTTP request per makeHttpCall and returns a Response holding the status, body and an
 * error flag. If parameters are supplied the request is a POST with a UTF-8 form-encoded body; if
 * not, it is a GET. The request is checked for an "eot=1" parameter, and when it has one, a body
 * ending in the matching marker is accepted as complete. Otherwise completeness is judged from the
 * Content-Length header. readResponse unpacks gzip bodies and stores the text in the Response.
 */
package si.telvanor.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;

import si.telvanor.bt.log.ALog;

public class HttpClient {

    private static final String LOG_TAG = HttpClient.class.getName();

    /**
     * Below FROYO, keep-alive is switched off through a system property, which affects every
     * connection in the process.
     */
    private void disableKeepAliveOnOldSdk(){

        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Sent as User-Agent only when it is not empty; shared by all instances.
     */
    private static String userAgent;

    public Response makeHttpCall(String url, List<NameValuePair> urlParams) {
        InputStream inputStream = null;
        // hasError returns the flag set by setSuccessful, so each failure path below calls
        // setSuccessful(true), and false marks success.
        Response result = new Response();
        URL u = null;
        HttpURLConnection urlc = null;
        Boolean expectsEot;

        try {
            // An empty or null URL returns at once with the error flag set and no connection
            // attempted.
            if(TextUtils.isEmpty(url)) {
                ALog.warn(LOG_TAG, "Http.makeHttpCall: Cannot make request to a null URL.");
                result.setSuccessful(true);
                return result;
            }

            this.disableKeepAliveOnOldSdk();

            // Only spaces are escaped, so "a b" becomes "a%20b" and other characters pass through
            // unchanged.
            String encodedUrl = url.replace(" ", "%20");
            u = new URL(encodedUrl);

            ALog.verbose(LOG_TAG, "Http.makeHttpCall: URL: '%s'", url);
            urlc = (HttpURLConnection) u.openConnection();

            if(!TextUtils.isEmpty(userAgent)) {
                urlc.setRequestProperty("User-Agent", userAgent);
            }

            // Configure connection
            urlc.setConnectTimeout(15000);
            // Reads also give up after 15 seconds, the same limit as the connect timeout above.
            urlc.setReadTimeout(15000);
            urlc.setUseCaches(false);

            if(urlParams != null){
                urlc.setDoInput(true);
                urlc.setDoOutput(true);
                urlc.setRequestMethod("POST");
                // For POST the EOT expectation comes from the parameter list; for GET it comes
                // from the raw URL text.
                expectsEot = this.hasEotParam(urlParams);
                OutputStream os = urlc.getOutputStream();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.write(this.buildQuery(urlParams));
                // Closing the writer flushes the encoded body into the request before the response
                // is read.
                writer.close();
                os.close();
            } else {
                urlc.setDoInput(true);
                urlc.setRequestMethod("GET");
                // This is a plain substring check on the URL text, so "xeot=1" would also match.
                expectsEot = url.contains("eot=1");
            }
        } catch (Exception e){
            String message = String.format(Locale.US, "Http.makeHttpCall: Failed to open connection to: '%s'", url);
            ALog.error(LOG_TAG, message, e, true);
            // Any failure while preparing the request, such as a malformed URL, returns a result
            // with the error flag set.
            result.setSuccessful(true);
            return result;
        }

        try {
            // For POST, getOutputStream has already opened the connection, and a further connect
            // call is ignored.
            urlc.connect();
            String contentType = null;
            String contentEncoding = null;
            int contentLength = -1;
            int responseCode = urlc.getResponseCode();

            // Every status other than 200, including other 2xx codes, is stored and reported as an
            // error.
            if(responseCode != HttpURLConnection.HTTP_OK){
                ALog.warn(LOG_TAG, "Http.makeHttpCall: Server responded with HTTP response code: %d", responseCode);
                result.setStatusCode(responseCode);
                // Only a 301 records a redirect: the first Location value, or an empty string when
                // the header exists with no values.
                if(responseCode == HttpURLConnection.HTTP_MOVED_PERM){
                    List<String> locationHeader = urlc.getHeaderFields().get("Location");
                    String redirectUrl = "";
                    if(locationHeader != null){
                        if(locationHeader.size() > 0){
                            redirectUrl = locationHeader.get(0);
                        }

                        result.setRedirectUrl(redirectUrl);
                    }
                }
                result.setSuccessful(true);
            } else {
                ALog.verbose(LOG_TAG, "Http.makeHttpCall: Server responded with HTTP response code: %d", responseCode);
                result.setStatusCode(responseCode);
                contentType = urlc.getContentType();
                // This is -1 when the server sends no Content-Length, and that value turns off the
                // length check below.
                contentLength = urlc.getContentLength();
                contentEncoding = urlc.getContentEncoding();
                ALog.verbose(LOG_TAG, "Http.makeHttpCall: Response: Content length: %d, type: '%s', encoding: '%s'", contentLength, contentType, contentEncoding);
                result.setContentLength(contentLength);

                inputStream = urlc.getInputStream();

                if(inputStream == null){
                    ALog.warn(LOG_TAG, "Http.makeHttpCall: Could not open connection: '%s'. Aborting.", u);
                    result.setSuccessful(true);
                } else {
                    Boolean httpCallResult = readResponse(inputStream, contentEncoding, result);
                    String content = result.getContent();
                    int actualLength = content.length();

                    // "\r\neot" is five characters, so the marker is cut off and the call counts
                    // as successful with no length check. For example, "data\r\neot" is stored as
                    // "data".
                    if(expectsEot  && content.endsWith("\r\neot")){
                        ALog.verbose(LOG_TAG, "Http.makeHttpCall: EOT marker detected.");
                        result.setContent(content.substring(0, actualLength - 5));
                        result.setSuccessful(false);
                    } else {
                        if(contentLength != -1){
                            // The header length is compared with the UTF-8 byte count of the body; a
                            // body at least as long as announced counts as complete.
                            boolean hasAllData = contentLength <= content.getBytes("UTF-8").length;
                            ALog.warn(LOG_TAG, "Http.makeHttpCall: Header ContentLength: %d, Actual ContentLength: %d, HTTP call succeeded: %b. Assuming OK: %b",
                                    contentLength, actualLength, httpCallResult, hasAllData);
                            // The flag is set when the read failed or the body is short: a header
                            // of 100 with a 98-byte body gives hasAllData false.
                            result.setSuccessful( !httpCallResult || !hasAllData);
                        } else {
                            if(httpCallResult){
                                ALog.verbose(LOG_TAG, "Http.makeHttpCall: HTTP call succeeded. Assuming all data was received.");
                            } else {
                                ALog.verbose(LOG_TAG, "Http.makeHttpCall: HTTP call failed. Data may be incomplete.");
                            }
                            // Without a length header, the outcome of readResponse alone decides.
                            result.setSuccessful(!httpCallResult);
                        }
                    }
                }
            }

        } catch (Exception e) {
            String message = String.format(Locale.US, "Http.makeHttpCall: Failed to get a response from: '%s'", url);
            ALog.error(LOG_TAG, message, e, true);
            result.setSuccessful(true);
            return result;
        } finally {
            // Runs on every path; when no stream was opened, closeStream only logs the null.
            FileSystem.closeStream(inputStream);
        }

        return result;
    }

    private Boolean hasEotParam(List<NameValuePair> urlParams) {
        Boolean hasEot = false;
        // Stops at the first pair named "eot" whose value is "1"; the scan direction does not
        // change the result.
        for(int i = urlParams.size() - 1; i >= 0; i--){
            NameValuePair nvp = urlParams.get(i);
            if(nvp.getName().equals("eot") && nvp.getValue().equals("1")){
                hasEot = true;
                break;
            }
        }
        return hasEot;
    }

    private String buildQuery(List<NameValuePair> urlParams) throws UnsupportedEncodingException {

        boolean first = true;
        StringBuilder query = new StringBuilder();

        for(NameValuePair nvp : urlParams) {
            if(first){
                first = false;
            } else {
                query.append("&");
            }

            // Names and values are URL-encoded in UTF-8, and a null or empty value leaves just
            // "name=". For example, [("a","x y"),("eot","1")] gives "a=x+y&eot=1".
            query.append(URLEncoder.encode(nvp.getName(), "UTF-8")).append("=");
            String value = nvp.getValue();
            query.append(TextUtils.isEmpty(value) ? "" : URLEncoder.encode(value, "UTF-8"));
        }

        return query.toString();
    }

    private static Boolean readResponse(InputStream is, String contentEncoding, Response result){

        Boolean ok = false;
        InputStream stream = is;

        try {
            int totalRead = 0;
            // Only a Content-Encoding of exactly "gzip" turns on decompression; any other encoding
            // is decoded as plain UTF-8 text.
            if (contentEncoding != null && contentEncoding.equals("gzip")) {
                ALog.verbose(LOG_TAG, "Http.getHttpResponse: The response is compressed.");
                stream = new GZIPInputStream(stream);
            }

            //Wrap a BufferedReader around the InputStream
            BufferedReader rd = new BufferedReader(
                    new InputStreamReader(stream, "UTF-8"));

            StringBuilder buffer = new StringBuilder();
            int capacity = 1024;
            char[] buff = new char[capacity];

            int readsCount;
            String response = null;

            // Reads in chunks of 1024 characters until the end of the stream; totalRead counts
            // characters, not bytes.
            while((readsCount = rd.read(buff, 0, capacity)) != -1){
                totalRead = totalRead + readsCount;
                buffer.append(buff, 0, readsCount);
            }

            int size = result.getContentLength();
            ALog.verbose(LOG_TAG, "Http.getHttpResponse: Read %d bytes of expected %d bytes from response.", totalRead, size);
            response = buffer.toString();
            result.setContent(response);
            // Returns true only when the whole body was read and stored; any exception leaves the
            // content unchanged and returns false.
            ok = true;
        }catch(Exception e){
            ALog.error(LOG_TAG, "Http.getHttpResponse: Could not read HTTP response.", e);
        } finally {
            FileSystem.closeStream(stream);
        }
        return ok;
    }

    /**
     * Mutable result filled in by makeHttpCall; as a non-static inner class it needs an HttpClient
     * instance to be created.
     */
    public class Response {
        private int statusCode;

        private int contentLength;
        private boolean successful;
        private String content;
        private String redirectUrl;

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public int getContentLength() {
            return contentLength;
        }

        public void setContentLength(int contentLength) {
            this.contentLength = contentLength;
        }

        /**
         * Returns the flag stored by setSuccessful unchanged, so true means the call failed.
         */
        public boolean hasError() {
            return successful;
        }

        public void setSuccessful(boolean successful) {
            this.successful = successful;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }


}
