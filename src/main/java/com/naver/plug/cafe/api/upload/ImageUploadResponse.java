package com.naver.plug.cafe.api.upload;

import com.naver.plug.core.api.Response;

/**
 * Answer of a profile image upload (cafe mode).
 */
public class ImageUploadResponse extends Response {
}
