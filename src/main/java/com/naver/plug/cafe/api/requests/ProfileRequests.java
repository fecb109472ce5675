/*
 * Two-step profile image upload used in cafe mode. uploadInfo asks where to upload, and
 * uploadImage POSTs the file to the returned path with the returned key, so the second request
 * needs the first one's answer.
 */
package com.naver.plug.cafe.api.requests;

import com.naver.plug.cafe.api.Responses;
import com.naver.plug.cafe.api.upload.ImageUploadResponse;
import com.naver.plug.core.api.request.Request;

import java.io.File;

/**
 * The profile image upload of cafe mode.
 */
public class ProfileRequests {

    public static Request<Responses.UploadInfo> uploadInfo() {
        return new Request<>("GET", "/profile/uploadInfo", Responses.UploadInfo.class);
    }

    public static Request<ImageUploadResponse> uploadImage(Responses.UploadInfo info, File image) {
        return new Request<>("POST", info.uploadPath, ImageUploadResponse.class)
                .param("uploadKey", info.uploadKey)
                .file("image", image);
    }
}
