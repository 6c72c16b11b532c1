package com.brinotro.diandian.bll.error;

/**
 * 同步信息错误
 */
public final class SyncException extends RuntimeException {

}
