package com.brinotro.diandian.task;

/**
 * 所有结果必须用它包装
 *
 * @param <T> 结果
 */
public final class Result<T> {
    int code = 0;
    T value = null;
    /**
     * When this is non-null, onPostExecute ignores value.
     */
    Exception error = null;
}
