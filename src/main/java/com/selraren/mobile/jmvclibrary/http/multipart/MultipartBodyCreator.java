/*
 * Builds a multipart form body from a params map that carries two nested maps: plain fields under
 * EXTRAS_KEY and files under FILES_KEY. Text fields are added before file parts.
 */
package com.selraren.mobile.jmvclibrary.http.multipart;

import com.selraren.mobile.jmvclibrary.http.requester.body.RequestBodyCreator;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class MultipartBodyCreator implements RequestBodyCreator {

    public static final String FILES_KEY = "files";
    public static final String EXTRAS_KEY = "extras";

    @Override
    public RequestBody create(Map<String, Object> params) {
        // These casts are unchecked, so both entries must be present with these types; a missing
        // map throws NullPointerException in the loops below.
        Map<String, File> files = (Map<String, File>) params.get(FILES_KEY);
        Map<String, Object> extras = (Map<String, Object>) params.get(EXTRAS_KEY);

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // 构建请求参数
        for (String key : extras.keySet()) {
            // Each value is sent as its toString() text, so a null value fails here.
            builder.addFormDataPart(key, extras.get(key).toString());
        }
        // 构建上传文件内容
        for (String fieldName : files.keySet()) {
            File file = files.get(fieldName);
            // Every file is sent as application/octet-stream and keeps its own file name in the
            // part header; e.g. field "avatar" holding /a/b.png becomes part avatar with filename
            // b.png.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);

            builder.addFormDataPart(fieldName, file.getName(), requestBody);
        }

        return builder.build();
    }
}
