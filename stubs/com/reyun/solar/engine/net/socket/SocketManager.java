/*
 * Stand-in for the core SDK's socket client: one TCP exchange on a background thread. It
 * connects within the timeout, writes the data as one line and reads one line back.
 */
package com.reyun.solar.engine.net.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SocketManager {
    private final ExecutorService executorService = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "SE_SOCKET");
        thread.setDaemon(true);
        return thread;
    });

    public static final class ClassHolder {
        public static final SocketManager INSTANCE = new SocketManager();
    }

    public static SocketManager getInstance() {
        return ClassHolder.INSTANCE;
    }

    private SocketManager() {
    }

    /**
     * @param flag not used by this stand-in
     */
    public void send(String host, int port, int timeoutMs, String data, boolean flag, IListener listener) {
        executorService.submit(() -> {
            listener.onPreExecute();
            Response response = new Response();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                socket.setSoTimeout(timeoutMs);
                OutputStream out = socket.getOutputStream();
                out.write((data + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                response.result = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8)).readLine();
            } catch (IOException e) {
                listener.onError(new CommonError(-1, e.toString()));
                listener.onFinish();
                return;
            }
            listener.onSuccess(response);
            listener.onFinish();
        });
    }
}
