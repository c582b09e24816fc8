/*
 * Tears down whichever cast is running on DlnaCast, resetting its shared session and segmenter
 * fields.
 */
package com.privonia.app.cast

// 停止投屏：Cast 设备停止应用并释放分段器，其余设备发送 DLNA SOAP Stop（失败忽略），最后停止中继
internal suspend fun DlnaCast.stopBlock(
    device: CastDevice,
) {
    if (device.castHost != null) {
            castSession?.stopApp(); castSession = null
            castSegmenter = null; relay.stopSegmenters()
        } else runCatching { soap(device, "Stop", "") }
        relay.stop()
}
