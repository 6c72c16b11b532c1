/*
 * Maps a thrown exception to an error code. Each constant wraps one exception class, and
 * fromException picks the constant whose class name equals the exception's exact class name,
 * falling back to the generic Exception constant.
 */
package com.brinotro.diandian.api;

public enum ErrorCodes {
    /**
     * 用户已存在
     */
    UserExistException(UserExistsException.class),
    /**
     * 用户不存在
     */
    UserNotFoundException(UserNotFoundException.class),
    /**
     * 用户密码错误
     */
    WrongPasswordException(WrongPasswordException.class),
    /**
     * 未进行登录操作
     */
    NotSignInException(UnauthorizedException.class),
    /**
     * I/O异常
     */
    IOException(java.io.IOException.class),
    /**
     * 参数错误
     */
    ParamsInvalidException(BadRequestException.class),
    /**
     * 厨房已存在
     */
    KitchenExistException(com.brinotro.diandian.api.KitchenExistException.class),
    /**
     * 餐桌名已存在
     */
    TableNameExistException(TableNameExistsException.class),
    /**
     * JSON解析异常
     */
    JSONException(org.json.JSONException.class),
    /**
     * 验证码错误
     */
    WrongIdentifyingCode(WrongVerificationCodeException.class),
    /**
     * 版本过低
     */
    LowVersionException(com.brinotro.diandian.bll.error.UploadException.class),
    /**
     * 版本过高
     */
    HighVersionException(com.brinotro.diandian.bll.error.SyncException.class),
    /**
     * 默认
     */
    Exception(java.lang.Exception.class);

    /**
     * Exception class this code stands for; it is compared by name only.
     */
    private Class<?> type;

    ErrorCodes(Class<?> cls) {
        this.type = cls;
    }

    public static ErrorCodes fromException(Exception exp) {
        for (ErrorCodes code: ErrorCodes.values()) {
            // This is an exact name match, so a subclass of a listed class is not found and ends
            // in the fallback; a null exp throws NullPointerException here.
            if (code.type.getName().equals(exp.getClass().getName())) {
                return code;
            }
        }
        return ErrorCodes.Exception;
    }

}
