/*
 * Builds the cafe detail request and the global-mode profile image upload. The upload asks the
 * lounge named in the settings for a path and key, then posts the image to that path. Its answer
 * type, ImageUploadResult, differs from the ImageUploadResponse that ProfileRequests uses.
 */
package com.naver.plug.cafe.api.requests;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.plug.cafe.api.Responses;
import com.naver.plug.core.api.request.Request;

import java.io.File;

/**
 * The cafe's details, and the profile image upload of global mode (the lounge's upload service).
 */
public class RequestExecutor {

    public static Request<Responses.CafeDetail> newRequest() {
        return new Request<>("GET", "/cafes/" + GlinkSdk.getSettings().getCafeId() + "/detail", Responses.CafeDetail.class);
    }

    public static Request<Responses.UploadInfo> uploadInfo() {
        return new Request<>("GET", "/lounges/" + GlinkSdk.getSettings().getLoungeId() + "/uploadInfo",
                Responses.UploadInfo.class);
    }

    public static Request<Responses.ImageUploadResult> uploadImage(Responses.UploadInfo info, File image) {
        return new Request<>("POST", info.uploadPath, Responses.ImageUploadResult.class)
                .param("uploadKey", info.uploadKey)
                .file("image", image);
    }
}
