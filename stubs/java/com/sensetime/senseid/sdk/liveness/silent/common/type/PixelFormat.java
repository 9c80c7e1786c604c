/* Stand-in for the face liveness SDK's frame formats (com.sensetime.senseid.sdk.liveness.silent), which can't be had here. */
package com.sensetime.senseid.sdk.liveness.silent.common.type;

public enum PixelFormat {
    NV21
}
