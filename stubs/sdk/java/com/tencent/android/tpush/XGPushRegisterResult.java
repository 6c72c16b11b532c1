// Stand-in for the Tencent XG push SDK's registration result (com.tencent.android.tpush.XGPushRegisterResult).
// The app reads nothing from it.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
