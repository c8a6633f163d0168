package com.dalnonex.android.touchtest.taskhandler;

import android.os.Build;
import android.widget.Toast;

import com.dalnonex.lib.json.JsonMapper;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.monitoring.TTNetworkBytesRecvdMonitor;
import com.dalnonex.android.touchtest.monitoring.TTNetworkBytesSentMonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The TTControllerClient class communicates with a CloudTest<sup>TM</sup> Controller.
 */
public class TTControllerClient {

    private String getTasksUrl;
    private String getSessionAttributesUrl;
    private String postTaskResponsesUrl;
    private String pushTaskDataUrl;

    private String coordinatorToken;
    private String controllerUrl;

    private boolean boomerangChecked = false;
    private boolean boomerangPresent = false;

    /** Verbose flag for Controller communication. */
    public static final boolean VERBOSE = false;

    private static final int LOG_INTERVAL = 900; // Log "alive" every 900 requests
    private static int requestCount = 0;

    private static final int MAX_RETRIES = 30;
    private static final int RETRY_DELAY_MS = 1000;
    private static final int TIMEOUT_MS = 10000;

    private Random random = new SecureRandom();

    /**
     * Constructs a new TTControllerClient for communication to a CloudTest Controller.
     *
     * @param controllerURL The URL of the CloudTest Controller.
     * @param coordinatorToken The CoordinatorToken sent to the Controller as the agent token.
     */
    public TTControllerClient(String controllerURL, String coordinatorToken) {
        this.coordinatorToken = coordinatorToken;
        this.controllerUrl = controllerURL;

        String sessionSuffix = "&agentToken=" + coordinatorToken;
        this.getTasksUrl = controllerURL + "?method=getTasks" + sessionSuffix;
        this.getSessionAttributesUrl = controllerURL + "?method=getSessionAttributes";
        this.postTaskResponsesUrl = controllerURL + "?method=postTaskResponses" + sessionSuffix;
        this.pushTaskDataUrl = controllerURL + "?method=pushTaskData" + sessionSuffix;

        /* keep the agent token out of the log */
        String loggedSuffix = "&agentToken=<redacted>";
        TTLog.log("TTControllerClient.getTasksURLString = " + controllerURL + "?method=getTasks" + loggedSuffix);
        TTLog.log("TTControllerClient.getSessionAttributesURLString = " + this.getSessionAttributesUrl);
        TTLog.log("TTControllerClient.postTaskResponsesURLString = " + controllerURL + "?method=postTaskResponses" + loggedSuffix);
        TTLog.log("TTControllerClient.pushTaskDataURLString = " + controllerURL + "?method=pushTaskData" + loggedSuffix);
    }

    /**
     * Obtains a set of tasks from the CloudTest Controller.
     *
     * @param sessionID String, Session ID provided by Coordinator when connecting to Controller.
     * @return Collection of tasks.
     * @throws RuntimeException If the Controller URL is invalid.
     * @throws Exception If the Controller is not available or returns an error.
     */
    @SuppressWarnings("unchecked")
    public Collection<Task> getTasks(String sessionID) throws Exception {
        URL url;
        try {
            url = new URL(getTasksUrl + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + controllerUrl, e);
            throw new RuntimeException(e);
        }

        String data = fetchResponseBody(url);
        Collection<Task> tasks = null;

        /*--Parses the JSON representation of the tasks into a list */
        if ((data == null) || (data.length() < 10)) { // Handle case where there are no tasks.
            tasks = new ArrayList<Task>();
        } else {
            // Convert data into a list of tasks.
            JsonMapper mapper = new JsonMapper();
            Task[] taskArray = mapper.fromJson(data, Task[].class);
            tasks = Arrays.asList(taskArray);

        }

        return tasks;
    }

    /**
     * Obtains the session attributes.
     *
     * @param sessionID String, Session ID provided by Coordinator when connecting to Controller.
     * @return The response body of the Controller.
     * @throws RuntimeException If the Controller URL is invalid.
     * @throws Exception If the Controller is not available or returns an error.
     */
    public String getSessionAttributes(String sessionID) throws Exception {
        URL url;
        try {
            url = new URL(getSessionAttributesUrl + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + controllerUrl, e);
            throw new RuntimeException(e);
        }

        return fetchResponseBody(url);
    }

    /**
     * Pushes task responses to the CloudTest Controller.
     *
     * @param responses Collection of dictionaries representing task responses.
     * @throws RuntimeException If the Controller URL is invalid.
     * @throws Exception If the Controller is not available or returns an error.
     */
    public void putTaskResponses(Collection<Map<String, Object>> responses, String sessionID) throws Exception {
        URL url;
        try {
            url = new URL(postTaskResponsesUrl + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + controllerUrl, e);
            throw new RuntimeException(e);
        }

        TTLog.log("Number of responses to post: " + responses.size());
        pushData(url, responses, sessionID);
    }

    /**
     * Pushes TaskData to the CloudTest Controller.
     *
     * @param data Collection of dictionaries representing task data.
     * @throws RuntimeException If the Controller URL is invalid.
     * @throws Exception If the Controller is not available or returns an error.
     */
    public void pushTaskData(Collection<Map<String, Object>> data, String sessionID) throws Exception {
        URL url;
        try {
            url = new URL(pushTaskDataUrl + "&sessionID=" + sessionID);
        } catch (MalformedURLException e) {
            TTLog.log("Invalid controller URL: " + controllerUrl, e);
            throw new RuntimeException(e);
        }

        pushData(url, data, sessionID);
    }

    private String fetchResponseBody(URL url) throws IOException {
        HttpGet request = new HttpGet(url.toString());
        request.addHeader("Accept-Encoding", "gzip");

        HttpResponse response = executeWithRetry(request);
        if (response == null) return null; /* 410: the session is gone and already ended */
        HttpEntity entity = response.getEntity();

        /* Monitor Data received by TTD */
        TTNetworkBytesRecvdMonitor.updateDataRecvdByTTD(headerSize(response.getAllHeaders()) + (int) entity.getContentLength());

        /* read content from the buffered input stream */
        String data = null;
        try {
            boolean useGZIP = false;
            Header header = response.getFirstHeader("Content-Encoding");
            if ((header != null) && header.getValue().equals("gzip")) {
                useGZIP = true;
            }

            if (useGZIP) {
                InputStream inputStream = new GZIPInputStream(entity.getContent());
                try {
                    String charSet = EntityUtils.getContentCharSet(entity);
                    data = IOUtils.toString(inputStream, charSet != null ? charSet : "UTF-8");
                } finally {
                    inputStream.close();
                }
            } else {
                data = EntityUtils.toString(entity);
            }

            if (!"[]".equals(data)) {
                TTLog.log("Server response body: " + data);
            }
        } finally {
            entity.consumeContent();
        }

        return data;
    }

    private boolean isBoomerangAvailable() {
        if (!boomerangChecked) {
            try {
                Class.forName("com.dalnonex.android.boomerang.BoomerangDriver");
                boomerangPresent = true;
            } catch (ClassNotFoundException ex) {
                boomerangPresent = false;
            }
        }

        return boomerangPresent;
    }

    @SuppressWarnings("unchecked")
    private void pushData(URL url, Collection<Map<String, Object>> data, String sessionID) throws IOException {
        String dataStr = "<null>";
        if (data != null) {

            JsonMapper mapper = new JsonMapper();
            dataStr = mapper.toJson(data);

        }

        postBody(url, dataStr, sessionID);
    }

    private void postBody(URL url, String body, String sessionID) throws IOException {
        boolean useCmp = true;
        boolean useDES = true;

        /* compress body */
        byte rawBody[] = gzip(body);

        /* check for compression failure */
        if (rawBody == null || (rawBody.length == 0 && body.length() > 0)) {

            /* dump non-compressed data instead */
            TTLog.log("Compression failed. Sending non-compressed data to server.");
            useCmp = false;
            rawBody = body.getBytes();
        }

        /* check for Boomerang */
        byte encrypt[] = null;
        int kpos = 0;
        if (isBoomerangAvailable()) {

            /* use clear text, Boomerang will encrypt data */
            useDES = false;
            encrypt = rawBody;
        } else {

            /* use DES encryption */
            try {

                /* create passphrase for channel encryption */
                byte key_source[] = null;
                StringBuffer phraseBuffer = new StringBuffer(String.valueOf(Build.MODEL)); /* device type */
                phraseBuffer.append(Build.VERSION.RELEASE); /* device version */
                phraseBuffer.append(coordinatorToken); /* CoordinatorToken */
                phraseBuffer.append(sessionID); /* SessionID */
                key_source = sha512(phraseBuffer.toString());

                /* extract 64 bits (8 bytes) for channel encryption */
                kpos = random.nextInt(key_source.length - 8);
                byte key[] = new byte[8];
                System.arraycopy(key_source, kpos, key, 0, 8);
                encrypt = desEncrypt(key, rawBody);
            } catch (GeneralSecurityException ex) {
                TTLog.log("Encryption failed.", ex);
                IOException ioException = new IOException("Encryption failed");
                ioException.initCause(ex);
                throw ioException;
            }
        }

        /* post channel data to TTController */
        HttpPost request = new HttpPost(url.toString());
        request.setHeader("Content-Type", "application/json");
        if (useCmp) request.setHeader("Content-Encoding", "gzip"); /* mark compressed */
        request.setHeader("X-Encrypted", useDES ? "yes" : "no"); /* mark DES encryption */

        request.setEntity(new ByteArrayEntity(encrypt));

        if (!isBoomerangAvailable()) request.setHeader("X-Kpos", Integer.toString(kpos)); /* update key position */

        /* Monitor Data sent by TTD */
        TTNetworkBytesSentMonitor.updateDataSentByTTD(encrypt.length + headerSize(request.getAllHeaders()));
        executeWithRetry(request);
    }

    private HttpResponse executeWithRetry(HttpUriRequest request) throws IOException {

        /* check if log is needed */
        ++requestCount;
        if (requestCount % LOG_INTERVAL == 0) {
            TTLog.log("Alive (processed " + requestCount + " requests)");
        }

        /* add transaction ID */
        request.setHeader("X-Confirmation-ID", UUID.randomUUID().toString());

        HttpParams params = new BasicHttpParams();
        params.setIntParameter("http.connection.timeout", TIMEOUT_MS); /* timout in milliseconds */
        params.setIntParameter("http.socket.timeout", TIMEOUT_MS);
        HttpResponse response = null;

        /* process and re-execute failed requests */
        int i = 0;
        for (;;) {
            if (++i > MAX_RETRIES) { /* check for too many retries */
                break;
            }
            if (i > 1) { /* delay re-try */
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                }
            }

            try {
                HttpClient httpClient = new DefaultHttpClient(params);

                try {
                    response = httpClient.execute(request);
                } catch (SSLException e) {

                    /* alert user that the system time is set incorrectly */
                    TTLog.log("SSL Error: " + e);
                    TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {

                        public void run() {
                            Toast toast = Toast.makeText(TouchTestCache.getInstance().getActivity(),
                                "Connection failed, verify that your system time and date are set correctly", Toast.LENGTH_LONG);
                            toast.show();
                        }

                    });
                    try {
                        Thread.sleep(10000); /* 10 seconds */
                    } catch (InterruptedException ex) {
                    }
                    continue; /* re-try */
                }

                int statusCode = response != null ? response.getStatusLine().getStatusCode() : HttpStatus.SC_GONE;
                if (statusCode != HttpStatus.SC_OK) {
                    TTLog.log("HTTP status code: " + statusCode);
                }

                /* evaluate the response */
                if (statusCode == HttpStatus.SC_OK) { /* 200 */
                    break; /* success!  continue with processing */
                }

                if (statusCode != HttpStatus.SC_UNAUTHORIZED) { /* not 401 (server decryption failed) */
                    if (statusCode == HttpStatus.SC_GONE) { /* 410 */
                        TTLog.logInfo("Connection or session is no longer valid.  Exiting.");
                        if (!TTShutdownEvent.getSharedManager().isSystemShuttingDown()) {
                            TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(TouchTestCache.getInstance().getSessionSettings(), TouchTestCache.getInstance().getActivity());
                        }
                        return null; /* session is gone; no usable response */
                    }

                    /* error other than "decryption failed" or "connection invalid"; retry */
                    TTLog.logInfo("Unexpected status code " + statusCode + "; re-trying.");
                    continue;
                }

                /* The HTTP status code will be 401 if the server failed to decrypt the data */
                TTLog.log("Server decryption failed.");
                /* Alert user to channel decryption errors */
                TouchTestCache.getInstance().getActivity().runOnUiThread(new Runnable() {

                    public void run() {
                        Toast.makeText(TouchTestCache.getInstance().getActivity(),
                            "Connection failed, check to see if launch key environment variable is set correctly",
                            Toast.LENGTH_LONG).show();
                    }
                });
                /* HTTP request failed; hand back the failed response without re-trying */
                TTLog.logInfo("HTTP request failed.");
                break;
            } catch (IOException e) {
                TTLog.log("HTTP request failed; re-trying.", e);
            }
        }

        /* check for failure */
        if (i > MAX_RETRIES) {
            throw new IOException("Network failure: Maximum number of retries exceeded.");
        }

        return response;
    }

    private byte[] gzip(String srcStr) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream out = new GZIPOutputStream(bos);
        try {
            out.write(srcStr.getBytes());
            out.flush();
        } finally {
            out.close();
        }
        return bos.toByteArray();
    }

    private int headerSize(Header[] headerArray) {
        int size = 0;
        for (int i = 0; i < headerArray.length; ++i) {
            size += headerArray[i].getName().length(); /* names */
            size += 1; /* ':' */
            size += 1; /* ' ' */
            size += headerArray[i].getValue().length(); /* values */
            size += 2; /* CR, LF */
        }

        return size;
    }

    private byte[] sha512(String passphrase) throws GeneralSecurityException, IOException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(passphrase.getBytes("UTF8"));

        return md.digest();
    }

    private byte[] desEncrypt(byte[] key, byte[] original) throws GeneralSecurityException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "BC");

        /* initialize cipher for encryption */
        byte[] initial = new byte[8]; // Use as IV
        AlgorithmParameterSpec params = new IvParameterSpec(initial);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, params);
        byte[] update = new byte[cipher.getOutputSize(original.length)];
        int next = cipher.update(original, 0, original.length, update, 0);
        cipher.doFinal(update, next);

        return update;
    }

}
