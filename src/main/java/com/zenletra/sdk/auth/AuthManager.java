/*
 * Runs one device-id operation at a time through a shared singleton. beginOperation stores the
 * operation number, the request string and the callback. A matching finishRegister,
 * finishAuthenticate or finishRemove then decodes that stored request, runs the mapped command
 * through DeviceIdFetcher and checks the TA result. Results are delivered through finishOperation,
 * which clears the stored state before handing an AuthResult to the callback. Callers must call
 * beginOperation before a finish method, or the stored operation is 0 and the finish method
 * reports a mismatch.
 */
package com.zenletra.sdk.auth;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.zenletra.sdk.api.AuthCallback;
import com.zenletra.sdk.log.IfaaLogger;
import com.zenletra.sdk.api.model.AuthResult;
import com.zenletra.sdk.core.ta.client.IfaaClient;
import com.zenletra.sdk.core.ta.client.IfaaClientFactory;
import com.zenletra.sdk.core.ta.command.DeviceIdFetcher;
import com.zenletra.sdk.core.ta.command.DeviceIdRequestType;
import com.zenletra.sdk.core.ta.message.ResponseBuilder;
import com.zenletra.sdk.core.ta.result.DeviceIdResult;

import org.ifaa.ifaf.message.IFAFMessage;

public class AuthManager {

    /**
     * Log tag.
     */
    private String logTag = "AuthManager";
    /**
     * Context from the first getInstance call; it is also handed to DeviceIdFetcher for every
     * command.
     */
    private Context context;

    /**
     * Client obtained once at construction; its client id goes into each TA command and its token
     * into each built response.
     */
    private IfaaClient ifaaClient;
    /**
     * volatile so the unsynchronized first null check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile AuthManager instance = null;

    /**
     * Operation of the pending call; handleResponse maps 2, 3 and 4 to register, authenticate and
     * remove, and reset sets it back to 0.
     */
    private int operation;
    /**
     * Saved by beginOperation; the finish methods parse this string as the IFAFMessage carrying
     * the command data.
     */
    private String request;

    /**
     * A non-null callback is what marks the manager busy, so a beginOperation with a null callback
     * leaves it accepting new operations.
     */
    private AuthCallback callback;

    private AuthManager(Context context) {
        this.context = context;
        this.ifaaClient = IfaaClientFactory.getClient(context);

        this.callback = null;
        this.operation = 0;
        this.request = null;
    }

    /**
     * Double-checked locking; only the first call's context is kept, and contexts passed later are
     * ignored.
     */
    public static AuthManager getInstance(Context context) {
        if (null == instance) {
            synchronized (AuthManager.class) {
                if (null == instance) {
                    instance = new AuthManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until getInstance has run once; it never creates the instance.
     */
    public synchronized static AuthManager peekInstance() {
        return instance;
    }

    public boolean beginOperation(int operation, String request, AuthCallback callback) {
        // another operation is still pending
        if (this.callback != null) {
            // The rejected caller gets 406 on its own callback and false is returned, while the
            // pending operation's state stays untouched.
            notifyCallback(operation, 406, "AuthManager is busy", null, callback);
            return false;
        }
        this.operation = operation;
        this.request = request;
        this.callback = callback;
        return true;
    }

    /**
     * finishOperation calls this before notifying, so the state is already idle when the callback
     * runs.
     */
    public void reset() {
        this.operation = 0;
        this.request = null;
        this.callback = null;
    }

    public void finishRegister() {
        // The stored operation must be 2, which handleResponse maps to REGISTER; otherwise the
        // pending operation fails with 101 and its state is cleared.
        if (operation != 2) {
            String msg = "Internal error, operation does not match. expect operation is " + operation + " current operation is" + 2;
            finishOperation(operation, 101, msg, null, callback);
            return;
        }

        // The stored request string is what handleResponse parses as the message holding the
        // command.
        handleResponse(context, operation, request, callback);
    }

    public void finishAuthenticate() {
        // Same guard for operation 3, which maps to AUTHENTICATE.
        if (operation != 3) {
            String msg = "Internal error, operation does not match. expect operation is " + operation + " current operation is" + 2;
            finishOperation(operation, 101, msg, null, callback);
            return;
        }

        handleResponse(context, operation, request, callback);
    }

    public void finishRemove() {
        // Same guard for operation 4, which maps to REMOVE.
        if (operation != 4) {
            String msg = "Internal error, operation does not match. expect operation is " + operation + " current operation is" + 2;
            finishOperation(operation, 101, msg, null, callback);
            return;
        }

        handleResponse(context, operation, request, callback);
    }

    /**
     * Fails whatever is pending with the caller's code and clears the state. If nothing is
     * pending, the callback is null and only the log line for codes other than 100 happens.
     */
    public void reportError(int errorCode, String message) {
        finishOperation(operation, errorCode, message, null, callback);
    }

    /**
     * 处理服务器交互指令
     */

    private void handleResponse(Context context, int operation, String response, AuthCallback callback){
        Gson gson = new Gson();
        IFAFMessage message;
        byte[] cmdStrBuff;
        try {
            // Any RuntimeException in this block is caught below and reported as 101. That covers
            // malformed JSON, a null message or missing signed data being dereferenced, and
            // invalid Base64.
            message = gson.fromJson(response, IFAFMessage.class);

            /**
             * 1.获取agent message中属性值
             */
            String authData  = message.getSignedData().getIdentifyData();
            // Identify data is URL-safe Base64, and the decoded bytes are the raw command passed
            // to the TA.
            cmdStrBuff = Base64.decode(authData, Base64.URL_SAFE);
        } catch (RuntimeException e) {
            String errMsg = "Malformed response message: " + e;
            IfaaLogger.log(errMsg);
            finishOperation(operation, 101, errMsg, null, callback);
            return;
        }
        int requestType;
        // Any other operation value fails with 101 without the TA being called.
        switch (operation) {
            case 2:
                requestType = DeviceIdRequestType.REGISTER;
                break;
            case 3:
                requestType = DeviceIdRequestType.AUTHENTICATE;
                break;
            case 4:
                requestType = DeviceIdRequestType.REMOVE;
                break;
            default:
                String errMsg = "Unsupported command " + operation;
                IfaaLogger.log(errMsg);
                finishOperation(operation, 101, errMsg, null, callback);
                return;
        }

        /**
         * 2.调用TA中指令
         */
        DeviceIdResult result = DeviceIdFetcher.execute(context,
                ifaaClient.getClientId(), requestType, cmdStrBuff);

        // result非空检查
        if (result == null) {
            // A null result means no TA result came back; it is reported as 101.
            String errMsg = "Failed to send command to TA ";
            IfaaLogger.log(errMsg);
            finishOperation(operation, 101, errMsg, null, callback);
            return;
        }
        int resultCode = result.getCode();
        // result错误码检查
        if (resultCode != 0) {
            // describeCode turns a nonzero TA code into text for the error message.
            String errMsg = "TA result is " + DeviceIdResult.describeCode(resultCode);
            IfaaLogger.log(errMsg);
            finishOperation(operation, 101, errMsg, null, callback);
            return;
        }
        /**
         * 3.构造返回是request
         */
        String responseMsg = null;
        if (requestType == DeviceIdRequestType.REMOVE) {
            // Remove returns no payload, so success is reported as code 100 with null data.
            finishOperation(operation, 100, null, null, callback);
        } else if (requestType == DeviceIdRequestType.REGISTER
                || requestType == DeviceIdRequestType.AUTHENTICATE) {
            byte[] identifyData = result.getData();
            if (identifyData == null) {
                String errMsg = "identifyData is null";
                IfaaLogger.log(errMsg);
                finishOperation(operation, 101, errMsg, null, callback);
                return;
            }
            int identifyDataLen = identifyData.length;
            // Bounds are inclusive: 32 and 1024 bytes pass, while 31 or 1025 fail. The lower bound
            // also guarantees that indices 0 and 1 exist below.
            if (identifyDataLen < 32 || identifyDataLen > 1024) {
                String errMsg = "返回的数据长度不正确 : identifyData.length = " + identifyDataLen;
                IfaaLogger.log(errMsg);
                finishOperation(operation, 101, errMsg, null, callback);
                return;
            }
            int identifyHeader0 = identifyData[0] & 0xff;
            int identifyHeader1 = identifyData[1] & 0xff;
            // The first two bytes are read as a little-endian 16-bit tag: bytes 0x03, 0x00 give 3,
            // and bytes 0x00, 0x03 give 768.
            int identifyHeader = (identifyHeader1 << 8) + identifyHeader0;
            String token = ifaaClient.getToken();
            if (requestType == DeviceIdRequestType.REGISTER) {
                // first tag must be the register response tag
                if (identifyHeader != 3) {
                    String errMsg = "数据格式不正确, firstTag != TAG_REG_RESPONSE";
                    IfaaLogger.log(errMsg);
                    finishOperation(operation, 101, errMsg, null, callback);
                    return;
                }
                // The response is built from the client token, the original request's header and
                // the TA result, and it becomes the data of the code-100 AuthResult.
                responseMsg = ResponseBuilder.build(token, message.getHeader(), result);
            } else if (requestType == DeviceIdRequestType.AUTHENTICATE) {
                // first tag must be the authenticate response tag
                if (identifyHeader != 7) {
                    String errMsg = "数据格式不正确, firstTag != TAG_AUTH_RESPONSE";
                    finishOperation(operation, 101, errMsg, null, callback);
                    return;
                }
                responseMsg = ResponseBuilder.build(token, message.getHeader(), result);
            }
            finishOperation(operation, 100, null, responseMsg, callback);
        }
    }

    /**
     * Reset must come before notify, so a callback that calls beginOperation finds the manager
     * idle instead of getting 406.
     */
    private void finishOperation(int operation, int code, String message, String response, AuthCallback callback) {
        // 重置状态
        reset();
        // 执行回调
        notifyCallback(operation, code, message, response, callback);
    }

    /**
     * 执行结果回调
     *
     * @param operation 操作类型
     * @param code      结果码
     * @param message   信息
     * @param response  返回
     */
    private void notifyCallback(int operation, int code, String message, String response, AuthCallback callback) {
        AuthResult result = new AuthResult();
        result.setOperation(operation);
        result.setCode(code);
        result.setMessage(message);
        result.setData(response);

        // 日志记录
        if (code != 100) {
            // Success paths pass code 100, so only other results are logged, under logTag.
            IfaaLogger.log(logTag, message);
        }

        // 回调执行
        if (callback != null) {
            // With a null callback the result is still built and logged but delivered nowhere.
            callback.onResult(result);
        }
    }
}
