/* Stand-in for the face liveness SDK's occlusion states (com.sensetime.senseid.sdk.liveness.silent), which can't be had here; 2 means covered. */
package com.sensetime.senseid.sdk.liveness.silent.type;

public class FaceOcclusion {
    private final int brow, eye, nose, mouth;

    public FaceOcclusion(int brow, int eye, int nose, int mouth) {
        this.brow = brow;
        this.eye = eye;
        this.nose = nose;
        this.mouth = mouth;
    }

    public int getBrowOcclusionState() {
        return brow;
    }

    public int getEyeOcclusionState() {
        return eye;
    }

    public int getNoseOcclusionState() {
        return nose;
    }

    public int getMouthOcclusionState() {
        return mouth;
    }
}
