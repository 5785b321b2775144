/*
 * Unchecked exception passed to a download listener's failure callback on cancel.
 */
package com.selraren.mobile.jmvclibrary.http.download;

public class CancelDownloadException extends RuntimeException {

    public CancelDownloadException(String message) {
        super(message);
    }
}
