// Stand-in for the FastBle library's scan state: a small replacement written from this app's callers.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
