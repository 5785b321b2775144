package com.selraren.mobile.jmvclibrary.http.download;

import com.selraren.mobile.jmvclibrary.http.progress.ProgressBodies;
import com.selraren.mobile.jmvclibrary.http.progress.ProgressCallback;
import com.selraren.mobile.jmvclibrary.http.requester.TaskDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads url into filePath from a given byte offset, writing through a memory-mapped region.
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
                .a("RANGE", "bytes=" + from + "-")
                .build();
        Call call = client.newCall(request);
        return call;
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

        return new OkHttpClient.Builder().b(interceptor).build();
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
                // Failures are delivered on the dispatcher's handler.
                dispatcher.getHandler().post(() -> notifyFailure(e));
            }

            private void deliverResponse(final Response response, final long from) {
                writeToFile(response, from);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is written on the dispatcher's executor, so OkHttp's callback thread
                // returns at once. The stream is closed in writeToFile's finally block.
                dispatcher.getExecutor().execute(() -> deliverResponse(response, from));
            }
        });
    }

    public void cancel() {
        // Before startDownload there is no call, and nothing is reported. OkHttp also reports a
        // cancelled call through onFailure, so onFailed can arrive twice.
        if (call != null) {
            call.cancel();
            dispatcher.getHandler().post(DownloadTask.this::notifyCanceled);
        }
    }

    private void notifyCanceled() {
        listener.onFailed(new CancelDownloadException("download canceled"));
    }

    private void writeToFile(Response response, long from) {
        ResponseBody body = response.body();
        InputStream is = body.byteStream();
        RandomAccessFile randomAccessFile = null;
        FileChannel channelOut = null;
        MappedByteBuffer mappedBuffer = null;
        int len = -1;
        try {
            // 使用RandomAccessFile，可追加方式保存到指定文件中
            File file = new File(filePath);
            // "rwd" writes content to storage synchronously. The file is created if missing and
            // not truncated, so bytes before from are kept.
            randomAccessFile = new RandomAccessFile(file, "rwd");
            // 获取文件通道进行内存映射
            channelOut = randomAccessFile.getChannel();
            // Maps from .. from + length - 1, growing the file if it is shorter. For example, from
            // 1000 with length 500 maps bytes 1000 to 1499.
            mappedBuffer = channelOut.map(FileChannel.MapMode.READ_WRITE, from, body.contentLength());
            byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) != -1) {
                // 写入字节
                mappedBuffer.put(buffer, 0, len);
            }
        } catch (IOException e) {
            // I/O errors are only printed, and no callback is made from here.
            e.printStackTrace();
        } finally {
            try {
                // Closing the stream also closes the progress wrapper and the response source. The
                // channel is closed before its file.
                is.close();
                if (channelOut != null) channelOut.close();
                if (randomAccessFile != null) randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
