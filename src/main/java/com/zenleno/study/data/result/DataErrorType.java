/*
 * Lists the failure kinds that DataError turns into message text.
 */
package com.zenleno.study.data.result;

/**
 * 数据层错误类型。
 */
public enum DataErrorType {
    HTTP,
    NETWORK,
    EMPTY_BODY,
    LOCAL_DATA,
    UNKNOWN
}
