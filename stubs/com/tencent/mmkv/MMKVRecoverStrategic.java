// Stand-in for MMKV's recovery choice (Tencent MMKV, a native library that cannot load on the JVM).
package com.tencent.mmkv;

public enum MMKVRecoverStrategic {
    OnErrorDiscard, OnErrorRecover
}
