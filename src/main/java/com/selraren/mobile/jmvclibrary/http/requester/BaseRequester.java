/*
 * Runs one HTTP call per execute. The subclass fills an ordered parameter map, and buildRequest
 * turns it into a GET query or a POST body; joinUrl forms the url and resolveMethod picks the
 * method from class annotations. The shared OkHttpClient sends the request asynchronously, and
 * parseCode, parseMessage and onDumpData run on OkHttp's thread. Every outcome, including a
 * request that could not be built, reaches the callback through deliver, which posts to
 * TaskDispatcher's main-thread handler.
 */
package com.selraren.mobile.jmvclibrary.http.requester;

import androidx.annotation.NonNull;

import com.selraren.mobile.jmvclibrary.http.requester.annotation.BodyCreator;
import com.selraren.mobile.jmvclibrary.http.requester.annotation.RequestMethod;
import com.selraren.mobile.jmvclibrary.http.requester.annotation.Route;
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One JSON request: base url + route, params from onPutParams (GET query or POST body), an
 * envelope {"code", "msg", ...} whose data onDumpData reads when code is 0. The callback always
 * runs on the main thread; a network or parse failure gives code -1.
 */
public abstract class BaseRequester<T> {

    /**
     * Created lazily by getClient and shared by every requester, so calls reuse one connection
     * pool.
     */
    private static OkHttpClient client;

    private final ResultCallback<T> callback;

    public BaseRequester(@NonNull ResultCallback<T> callback) {
        this.callback = callback;
    }

    protected abstract void onPutParams(Map<String, Object> params);

    /**
     * Called off the main thread with the whole response object, only when its code is 0.
     */
    protected abstract T onDumpData(JSONObject in);

    protected abstract String getBaseUrl();

    /**
     * The path under the base url; by default the nearest @Route.
     */
    protected String setRoute() {
        Route route = findAnnotation(Route.class);
        // With no @Route on the class or any superclass the route is empty, so the url becomes the
        // base plus one slash.
        return route == null ? "" : route.value();
    }

    protected int parseCode(JSONObject json) {
        // A missing or non-numeric code reads as -1, so such a response counts as a failure.
        return json.optInt("code", -1);
    }

    protected String parseMessage(JSONObject json) {
        return json.optString("msg");
    }

    /**
     * The POST body: built by the class's @BodyCreator, else a form of the params.
     */
    @NonNull
    protected RequestBody onBuildRequestBody(Map<String, Object> params) {
        BodyCreator bodyCreator = findAnnotation(BodyCreator.class);
        if (bodyCreator != null) {
            try {
                // A new creator is made for each request with its no-arg constructor; a failure
                // becomes IllegalStateException, which execute catches and reports as code -1.
                return bodyCreator.value().getDeclaredConstructor().newInstance().create(params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + bodyCreator.value().getName(), e);
            }
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Null values are left out; others are sent through String.valueOf, so 3 becomes "3".
            if (entry.getValue() != null) builder.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return builder.build();
    }

    public void execute() {
        Request request;
        try {
            // LinkedHashMap keeps the order onPutParams used, so query and form fields come out in
            // that order.
            Map<String, Object> params = new LinkedHashMap<>();
            onPutParams(params);
            request = buildRequest(params);
        } catch (RuntimeException e) {
            deliver(-1, null, e.getMessage());
            return;
        }
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                deliver(-1, null, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // try-with-resources closes the body on every path, including early returns and
                // parse errors.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        deliver(-1, null, "HTTP " + response.code());
                        return;
                    }
                    JSONObject json = new JSONObject(body.string());
                    int code = parseCode(json);
                    String msg = parseMessage(json);
                    if (code == 0) {
                        // deliver only posts; an exception thrown by the callback itself happens
                        // later on the main thread and is not caught here, while one from
                        // onDumpData is caught below as code -1.
                        deliver(0, onDumpData(json), msg);
                    } else {
                        deliver(code, null, msg);
                    }
                } catch (Exception e) {
                    deliver(-1, null, e.getMessage());
                }
            }
        });
    }

    private Request buildRequest(Map<String, Object> params) {
        String url = joinUrl(getBaseUrl(), setRoute());
        if (resolveMethod() == HttpMethod.POST) {
            return new Request.Builder().url(url).post(onBuildRequestBody(params)).build();
        }
        // HttpUrl.get throws IllegalArgumentException for a url it cannot parse, which reaches the
        // catch in execute.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) urlBuilder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return new Request.Builder().url(urlBuilder.build()).get().build();
    }

    /**
     * Joins with exactly one "/", so "api/x" and "/api/x" give the same url; a full url route is
     * used as it is.
     */
    private static String joinUrl(String base, String route) {
        if (route.startsWith("http://") || route.startsWith("https://")) return route;
        int end = base.length();
        while (end > 0 && base.charAt(end - 1) == '/') end--;
        int start = 0;
        while (start < route.length() && route.charAt(start) == '/') start++;
        // Example: base "a/" and route "/b" trim to "a" and "b", giving "a/b".
        return base.substring(0, end) + "/" + route.substring(start);
    }

    /**
     * The nearest @RequestMethod, unless a class above marks its own isFinal; GET when none.
     */
    private HttpMethod resolveMethod() {
        RequestMethod nearest = null;
        RequestMethod finalMethod = null;
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            RequestMethod method = c.getAnnotation(RequestMethod.class);
            if (method == null) continue;
            if (nearest == null) nearest = method;
            // Each isFinal overwrites the previous one, so when several classes set it, the one
            // highest in the hierarchy wins. Example: a subclass marked GET under a superclass
            // marked POST with isFinal gives POST.
            if (method.isFinal()) finalMethod = method;
        }
        RequestMethod chosen = finalMethod != null ? finalMethod : nearest;
        return chosen == null ? HttpMethod.GET : chosen.value();
    }

    private <A extends Annotation> A findAnnotation(Class<A> type) {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            A annotation = c.getAnnotation(type);
            if (annotation != null) return annotation;
        }
        return null;
    }

    private void deliver(final int code, final T data, final String msg) {
        // Posting keeps every callback on the main thread, whether it came from execute or from
        // OkHttp's threads.
        TaskDispatcher.getInstance().getHandler().post(() -> callback.onResult(code, data, msg));
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
