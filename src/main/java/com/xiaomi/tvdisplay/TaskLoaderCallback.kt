/*
 * Declares the host operations that task loading, split-screen and retail display code call back
 * into: playback control, UI toggles, device config, remote commands, caching and closing the
 * activity.
 */
package com.xiaomi.tvdisplay

/**
 * 任务加载、分屏与零售展示相关的宿主回调接口。
 */
interface TaskLoaderCallback {
    fun stopAutoPlay()
    fun startAutoPlay()
    fun cancelVideoAutoSwitch()
    fun showToast(message: String, duration: Int)
    fun updateStatus()
    fun onShowRetailDisplay(data: RetailDisplayInfo)
    fun onHideRetailDisplay()
    fun onShowTaskSplit(splitInfo: SplitLayoutInfo)
    fun onHideTaskSplit()
    fun applyDeviceConfig(config: DeviceConfig)
    fun executeRemoteCommand(command: String)
    fun saveTasksToCache(taskList: List<ImageTask>)
    fun onCreateMediaPagerAdapter(tasks: List<ImageTask>)
    fun finishActivity()
}
