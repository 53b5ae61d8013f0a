// Stand-in for Capacitor's PermissionState (com.capacitorjs:core).
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    PROMPT
}
