package com.brinotro.diandian.bll.error;

/**
 * 上传异常
 */
public final class UploadException extends RuntimeException {

}
