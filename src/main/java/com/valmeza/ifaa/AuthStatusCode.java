/*
 * Lists the states an authentication attempt can report, from waiting and inputting through the
 * terminal results. No explicit values are given, so each ordinal follows declaration order.
 */
package com.valmeza.ifaa;

public enum AuthStatusCode {
    /**
     *等待输入状态
     */
    STATUS_WAITING_FOR_INPUT,
    /**
     *正在输入
     */
    STATUS_INPUTTING,
    /**
     *不匹配状态
     */

    STATUS_NO_MATCH,
    /**
     *取消状态
     */
    RESULT_CANCELED,
    /**
     *超时状态
     */
    RESULT_TIMEOUT,
    /**
     *系统限制状态
     */

    RESULT_SYSTEMBLOCK,

    /**
     *认证失败状态
     */
    RESULT_FAIL,
    /**
     * 认证成功状态
     */
    RESULT_SUCCESS,
    /**
     * 认证操作结束
     */
    RESULT_COMPLETED,
    RESULT_FALLBACK,
}
