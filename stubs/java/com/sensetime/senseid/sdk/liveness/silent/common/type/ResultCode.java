/* Stand-in for the face liveness SDK's result codes (com.sensetime.senseid.sdk.liveness.silent), which can't be had here. */
package com.sensetime.senseid.sdk.liveness.silent.common.type;

public enum ResultCode {
    OK,
    ERROR_LICENSE_FILE_NOT_FOUND,
    ERROR_MODEL_FILE_NOT_FOUND
}
