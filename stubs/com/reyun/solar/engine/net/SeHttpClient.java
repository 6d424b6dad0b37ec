/*
 * Stand-in for the core SDK's HTTP client: a real POST with HttpURLConnection on a background
 * thread. A 2xx answer goes to onSuccess; any other answer or an I/O error to onFailed.
 */
package com.reyun.solar.engine.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SeHttpClient {
    private final ExecutorService executorService = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "SE_HTTP");
        thread.setDaemon(true);
        return thread;
    });

    public static final class ClassHolder {
        public static final SeHttpClient INSTANCE = new SeHttpClient();
    }

    public static SeHttpClient getInstance() {
        return ClassHolder.INSTANCE;
    }

    private SeHttpClient() {
    }

    public void enqueue(SeRequest request, SeCallBack callBack) {
        executorService.submit(() -> {
            SeResponse response;
            try {
                response = execute(request);
            } catch (IOException e) {
                callBack.onFailed(request, new SeResponse(-1, e.toString(), null));
                return;
            }
            if (response.code >= 200 && response.code < 300) {
                callBack.onSuccess(request, response);
            } else {
                callBack.onFailed(request, response);
            }
        });
    }

    private static SeResponse execute(SeRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(request.timeout);
            connection.setReadTimeout(request.timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    stream.transferTo(bytes);
                    text = bytes.toString(StandardCharsets.UTF_8);
                }
            }
            return new SeResponse(code, connection.getResponseMessage(), new SeResponseBody(text));
        } finally {
            connection.disconnect();
        }
    }
}
