/*
 * Base class for POST uploads. Subclasses supply text fields and files through two hooks. These
 * are packed into the params map under the keys MultipartBodyCreator reads, and the built body is
 * wrapped so upload bytes reach the progress listener.
 */
package com.selraren.mobile.jmvclibrary.http.multipart;

import androidx.annotation.NonNull;

import com.selraren.mobile.jmvclibrary.http.progress.ProgressBodies;
import com.selraren.mobile.jmvclibrary.http.progress.ProgressCallback;
import com.selraren.mobile.jmvclibrary.http.requester.BaseRequester;
import com.selraren.mobile.jmvclibrary.http.requester.HttpMethod;
import com.selraren.mobile.jmvclibrary.http.requester.annotation.BodyCreator;
import com.selraren.mobile.jmvclibrary.http.requester.annotation.RequestMethod;
import com.selraren.mobile.jmvclibrary.http.requester.callback.ResultCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

@BodyCreator(MultipartBodyCreator.class)
@RequestMethod(value = HttpMethod.POST, isFinal = true)
public abstract class MultipartRequest<T> extends BaseRequester<T> {

    /**
     * Receives upload progress from the wrapped request body; it must not be null, since the
     * wrapper rejects null with IllegalArgumentException.
     */
    private ProgressCallback progressListener;

    public MultipartRequest(@NonNull ProgressCallback progressListener,
                            @NonNull ResultCallback<T> callback) {
        super(callback);
        this.progressListener = progressListener;
    }

    protected abstract void putFiles(Map<String, File> files);

    protected abstract void putExtras(Map<String, Object> extras);

    @Override
    protected void onPutParams(Map<String, Object> params) {
        Map<String, Object> extras = new HashMap<>();
        putExtras(extras);
        // The two fresh maps are stored under the keys MultipartBodyCreator casts back, so their
        // value types must stay as declared here.
        params.put(MultipartBodyCreator.EXTRAS_KEY, extras);

        Map<String, File> files = new HashMap<>();
        putFiles(files);
        params.put(MultipartBodyCreator.FILES_KEY, files);
    }

    @NonNull
    @Override
    protected RequestBody onBuildRequestBody(Map<String, Object> params) {
        // wrapRequestBody throws IllegalArgumentException if the base class returns a null body.
        return ProgressBodies.wrapRequestBody(super.onBuildRequestBody(params), progressListener);
    }
}
