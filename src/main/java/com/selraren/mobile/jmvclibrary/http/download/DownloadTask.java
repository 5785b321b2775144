package com.selraren.mobile.jmvclibrary.http.download;

import com.selraren.mobile.jmvclibrary.http.progress.ProgressBodies;
import com.selraren.mobile.jmvclibrary.http.progress.ProgressCallback;
import com.selraren.mobile.jmvclibrary.http.requester.TaskDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads url into filePath from a given byte offset.
 * Progress comes from the client's response interceptor.
 */
public class DownloadTask {

    private Call call;
    private TaskDispatcher dispatcher;
    private OkHttpClient client;
    private String url;
    private String filePath;
    private ProgressCallback listener;

    public DownloadTask(String url, String filePath, ProgressCallback listener) {
        this.dispatcher = TaskDispatcher.getInstance();
        this.url = url;
        this.filePath = filePath;
        this.listener = listener;

        this.client = createClient();
    }

    /**
     * Asks for the bytes from the offset to the end, e.g. from = 1000 sends "bytes=1000-".
     */
    private Call createRangeCall(long from) {
        Request request = new Request.Builder()
                .url(url)
                .header("RANGE", "bytes=" + from + "-")
                .build();
        return client.newCall(request);
    }

    private OkHttpClient createClient() {
        // Every response body from this client is wrapped. Progress therefore covers only the
        // requested range: on a resumed download, current starts at 0 and total is the range
        // length.
        Interceptor interceptor = chain -> {
            // 响应Response，OkHttp内部自动帮我们解析部分相应头信息
            Response response = chain.proceed(chain.request());
            // 重写了ResponseBody的source()返回自定义的Source，含有读取进度的功能。
            return response.newBuilder().body(ProgressBodies.wrapResponseBody(response.body(), listener)).build();
        };

        return new OkHttpClient.Builder().addNetworkInterceptor(interceptor).build();
    }

    /**
     * Each call replaces the stored call, so only the latest one can be cancelled.
     */
    public void startDownload(long from) {
        call = createRangeCall(from);
        call.enqueue(new Callback() {

            private void notifyFailure(IOException e) {
                listener.onFailed(e);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are delivered on the dispatcher's handler. A cancelled call is
                // reported by cancel() alone.
                if (call.isCanceled()) return;
                dispatcher.getHandler().post(() -> notifyFailure(e));
            }

            private void deliverResponse(final Call call, final Response response, final long from) {
                IOException error = writeToFile(response, from);
                if (error != null && !call.isCanceled()) {
                    dispatcher.getHandler().post(() -> notifyFailure(error));
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is written on the dispatcher's executor, so OkHttp's callback thread
                // returns at once. The stream is closed in writeToFile's finally block.
                dispatcher.getExecutor().execute(() -> deliverResponse(call, response, from));
            }
        });
    }

    public void cancel() {
        // Before startDownload there is no call, and nothing is reported. Otherwise onFailed gets
        // one CancelDownloadException.
        if (call != null) {
            call.cancel();
            dispatcher.getHandler().post(DownloadTask.this::notifyCanceled);
        }
    }

    private void notifyCanceled() {
        listener.onFailed(new CancelDownloadException("download canceled"));
    }

    /**
     * Writes the body at from (at 0 when the server ignored the range) and returns the I/O error,
     * if any. The file is cut at the start offset, so its length is always the bytes written.
     */
    private IOException writeToFile(Response response, long from) {
        ResponseBody body = response.body();
        InputStream is = body.byteStream();
        RandomAccessFile randomAccessFile = null;
        long written = 0;
        boolean complete = false;
        int len = -1;
        try {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            long offset = response.code() == HttpURLConnection.HTTP_PARTIAL ? from : 0;
            // 使用RandomAccessFile，可追加方式保存到指定文件中
            File file = new File(filePath);
            randomAccessFile = new RandomAccessFile(file, "rw");
            randomAccessFile.setLength(offset);
            randomAccessFile.seek(offset);
            byte[] buffer = new byte[8192];
            while ((len = is.read(buffer)) != -1) {
                // 写入字节
                randomAccessFile.write(buffer, 0, len);
                written += len;
            }
            complete = true;
        } catch (IOException e) {
            return e;
        } finally {
            try {
                // Closing the stream also closes the progress wrapper and the response source.
                is.close();
                if (randomAccessFile != null) randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With no Content-Length the stream reports -1 only, so the end is reported here.
        if (complete && body.contentLength() < 0) {
            listener.onProgressChanged(written, written, 1f);
        }
        return null;
    }
}
