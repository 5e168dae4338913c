/*
 * Supplies the device id; the monitor test expects it as device_id.
 */
package com.bytedance.ttgame.main.internal

interface IMainInternalService {
    val deviceId: String
}
