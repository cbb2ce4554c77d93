/*
 * Gson fills this reply, and FaceCompareCallback and BaseRecognitionActivity read the state and
 * confidence of the first list entry.
 */
package com.dalvario;

import java.util.ArrayList;

public final class COMFaceCompareCloudResponse {
    public ArrayList<CollectionsInfo> collection;

    public static class CollectionsInfo {
        public float confidence;
        public String state;
        public String errorMessage;
    }
}
