/*
 * Sends HTTP requests through HttpURLConnection, either on the calling thread with sendRequest or
 * on a ten-thread pool with execute, which only hands the request on to sendRequest. sendRequest
 * opens the connection and applies timeouts, the request's headers and, for https URLs, the
 * optional socket factory. For POST and PUT it then writes either a multipart body
 * (writeMultipart) or a plain string body (writeBody). It reads the response back into the Request
 * and reports the outcome through the request's callback, if one is set. The socket factory is
 * state shared by the whole client: setSslSocketFactory sets it, and each request reads it when it
 * runs.
 */
package com.dradaria.infra.http;

import android.text.TextUtils;

import com.dradaria.infra.log.LogLevel;
import com.dradaria.infra.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A simple Http packages wrapper around HttpURLConnection.
 * <p><i>Note:</i> This class also contains a method to send multipart http requests</p>
 */
public class HttpClient {

    private static final String logTag = HttpClient.class.getSimpleName();
    /**
     * Created once in the constructor and used for every execute call on this client.
     */
    private Executor executor;

    private SSLSocketFactory sslSocketFactory;

    /**
     * Used only to name pool threads "http_1", "http_2" and so on, in the order the factory
     * creates them.
     */
    private int threadCounter = 0;

    /**
     * Constructs a new instance. At this point you can send requests using execute(Request)
     */
    public HttpClient() {
        // A fixed pool of 10 means at most ten requests run at once; further execute calls wait in
        // the pool's queue until a thread frees up.
        executor = Executors.newFixedThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                threadCounter++;
                return new Thread(r, "http_" + threadCounter);
            }
        });
    }

    /**
     * Allows to set ssl socket factory.
     * Used mainly when TLS connection is involved.
     * @param sslSocketFactory Factory to set
     * @return this instance
     */
    public HttpClient setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        // sendRequest reads this field each time it runs, so a new factory applies to requests
        // that start after the call.
        this.sslSocketFactory = sslSocketFactory;
        return this;
    }

    /**
     * Executes a request asynchronously on the client's thread pool.
     * @param request Request to execute
     */
    public void execute(final Request request) {
        // Returns at once; the caller learns the outcome only through the request's callback,
        // which runs on a pool thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient.this.sendRequest(request);
            }
        });
    }

    /**
     * Executes the request synchronously
     * @param request Request to send
     */
    public void sendRequest(Request request) {
        // The thread id appears only in log lines, where it tells apart requests running at the
        // same time.
        long id = Thread.currentThread().getId();
        Logger.debug(logTag, "Http \"%s\" (%d) request to %s \n%s", request.getTag(), id, request.getUrl(), request.getBody());
        HttpURLConnection connection = null;
        // The attempt is counted before anything can fail, so a request that never connects still
        // counts as attempted.
        request.markAttempt();
        // Stays -1 when the failure happens before a response code arrives, so such failures are
        // logged as "-1ms".
        long delta = -1;
        long startDate = System.currentTimeMillis();
        // Set once a callback has been handed the outcome, so an exception thrown by it does not
        // bring a second one.
        boolean answered = false;
        try
        {
            URL url = new URL(request.getUrl());
            connection = (HttpURLConnection) url.openConnection();
            // The timeouts are 5 s to connect and 15 s to read; going over either throws, and the
            // catch block reports it through onFailure with the exception.
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.setRequestMethod(request.getMethod());
            connection.setDoInput(true);
            connection.setUseCaches (false);

            // Only URLs that begin with lowercase "https" get the custom factory, and the cast
            // relies on such URLs opening an HttpsURLConnection.
            if(sslSocketFactory != null && request.getUrl().startsWith("https"))
            {
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
            }

            for(String header : request.getHeaders().keySet())
            {
                connection.setRequestProperty(header, request.getHeaders().get(header));
            }

            // Only POST and PUT write a body; for any other method the body, form fields and files
            // are not sent.
            if("POST".equals(request.getMethod()) || "PUT".equals(request.getMethod()))
            {
                connection.setRequestProperty ("Connection", "Keep-Alive");
                connection.setRequestProperty ("Cache-Control", "no-cache");
                connection.setDoOutput(true);

                // A multipart request writes its form fields and files; its string body and
                // content type are not used.
                if(request instanceof MultipartRequest)
                {
                    writeMultipart(connection, (MultipartRequest) request);
                }
                else
                {
                    writeBody(connection, request);
                }
            }

            // This call sends the request if it has not gone out yet, and blocks until the status
            // line arrives.
            int responseCode = connection.getResponseCode();
            request.setResponseCode(responseCode);

            delta = System.currentTimeMillis() - startDate;

            // From 400 upward the body is read from the error stream, because getInputStream
            // throws for error codes.
            InputStream is = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ?
                    connection.getErrorStream() : connection.getInputStream();

            StringBuilder sb = new StringBuilder();
            BufferedReader br = null;
            try
            {
                br = new BufferedReader(new InputStreamReader(is));

                String read;
                // readLine drops line breaks, so a response of "a\nb" is stored as "ab".
                while ((read = br.readLine()) != null)
                {
                    sb.append(read);
                }
            }
            finally
            {
                if (br != null)
                {
                    br.close();
                }
            }

            request.setResponseBody(sb.toString());

            // Any code outside 2xx is reported as a failure with a null exception; 201 or 204
            // succeed like 200.
            answered = true;
            if(responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE)
            {
                Logger.error(logTag, "Http \"%s\" (%d) to %s failed with code %d (%dms)",
                        request.getTag(), id, request.getUrl(), responseCode, delta);

                if(request.getCallback() != null)
                {
                    request.getCallback().onFailure(request, null);
                }
            }
            else
            {
                // The check keeps sb.toString() from being built when debug logging is off.
                if(Logger.isLoggable(LogLevel.DEBUG))
                {
                    Logger.debug(logTag, "Http \"%s\" (%d) from %s \n(%dms)\n%s",
                            request.getTag(), id, request.getUrl(), delta, sb.toString());
                }

                if(request.getCallback() != null)
                {
                    request.getCallback().onSuccess(request);
                }
            }
        }
        catch (Exception e)
        {
            // Connection errors, timeouts and malformed URLs land here. An exception thrown by
            // onSuccess or onFailure lands here too; it is only logged, as the outcome was given.
            Logger.errorWithCause(logTag, e, "Http \"%s\" (%d) to %s failed (%dms)",
                    request.getTag(), id, request.getUrl(), delta);

            if(request.getCallback() != null && !answered)
            {
                request.getCallback().onFailure(request, e);
            }
        }
        finally
        {
            if(connection != null)
            {
                // Runs on every path, success or exception, so no connection is left open.
                connection.disconnect();
            }
        }
    }

    private void writeBody(HttpURLConnection connection, Request request)
            throws IOException
    {
        byte[] postData = null;

        // A null or empty body writes nothing and sets neither Content-Type nor Content-Length, so
        // such a POST goes out with no payload.
        if(!TextUtils.isEmpty(request.getBody()))
        {
            // Content-Length counts UTF-8 bytes, not characters: "é" is one character but adds 2
            // to the length.
            postData = request.getBody().getBytes(Charset.forName("UTF-8"));

            connection.setRequestProperty("Content-Type", request.getContentType());
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
        }

        if (postData != null)
        {
            DataOutputStream os = null;
            try
            {
                os = new DataOutputStream(connection.getOutputStream());
                os.write(postData);
                os.flush();
            }
            finally
            {
                if(os != null)
                {
                    os.close();
                }
            }
        }
    }

    private void writeMultipart(HttpURLConnection connection, MultipartRequest request)
            throws IOException
    {
        // The boundary is the current time in milliseconds framed by "===". The header must name
        // the same boundary that separates each part below.
        String boundary = "===" + System.currentTimeMillis() + "===";
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

        DataOutputStream output = null;
        try
        {
            output = new DataOutputStream(connection.getOutputStream());

            HashMap<String, String> formFields = request.getFormFields();
            // Each field becomes its own part: a boundary line, its headers, a blank line, the
            // value and a closing CRLF. The parts follow HashMap iteration order, not the order of
            // insertion.
            for(String key : formFields.keySet())
            {
                output.writeBytes("--" + boundary + "\r\n");
                output.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                output.writeBytes("Content-Type: text/plain; charset=\"UTF-8\"\r\n");
                output.writeBytes("\r\n");
                // writeBytes keeps only the low byte of each char, which suits the ASCII header
                // lines; values are therefore encoded to UTF-8 separately.
                output.write(formFields.get(key).getBytes(Charset.forName("UTF-8")));
                output.writeBytes("\r\n");
                output.flush();
            }

            HashMap<String , File> files = request.getFiles();
            for(String key : files.keySet())
            {
                File uploadFile = files.get(key);
                output.writeBytes("--" + boundary + "\r\n");
                output.writeBytes("Content-Disposition: form-data; name=\"" + key + "\";filename=\"" + uploadFile.getName() + "\"\r\n");
                // The content type is guessed from the file name's extension.
                output.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(uploadFile.getName()) + "\r\n");
                output.writeBytes("Content-Transfer-Encoding: binary\r\n");
                output.writeBytes("\r\n");

                InputStream is = null;
                try
                {
                    is = new FileInputStream(files.get(key));
                    byte[] bytesRead = new byte[2048];
                    int bytesAvailable;
                    // The file is copied in chunks of up to 2048 bytes; read may fill less than
                    // the buffer, so only the bytesAvailable bytes are written.
                    while ((bytesAvailable = is.read(bytesRead)) != -1)
                    {
                        output.write(bytesRead, 0, bytesAvailable);
                    }
                }
                finally
                {
                    if (is != null)
                    {
                        is.close();
                    }
                }

                output.writeBytes("\r\n");
                output.flush();
            }

            // The delimiter with the trailing "--" marks the end of the multipart body, so it must
            // follow every part.
            output.writeBytes("--" + boundary + "--\r\n");
            output.flush();
        }
        finally
        {
            if(output != null)
            {
                // Closing ends the request body before sendRequest asks for the response code.
                output.close();
            }
        }
    }
}
