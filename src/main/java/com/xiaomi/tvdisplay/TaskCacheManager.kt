/*
 * Persists the image task list as Gson JSON in the application's shared preferences, with a save
 * timestamp, so it can be restored or wiped later.
 */
package com.xiaomi.tvdisplay

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object TaskCacheManager {
    private const val KEY_CACHED_TASKS = "cached_tasks"
    private const val KEY_CACHED_TASKS_TIME = "cached_tasks_time"

    fun saveTasks(tasks: List<ImageTask>) {
        val prefs = TVDisplayApplication.instance.sharedPreferences
        prefs.edit()
            .putString(KEY_CACHED_TASKS, Gson().toJson(tasks))
            .putLong(KEY_CACHED_TASKS_TIME, System.currentTimeMillis())
            .apply()
    }

    /**
     * Returns null both when nothing was saved and when the stored JSON fails to parse.
     */
    fun loadTasks(): List<ImageTask>? {
        val prefs = TVDisplayApplication.instance.sharedPreferences
        val tasksJson = prefs.getString(KEY_CACHED_TASKS, null) ?: return null
        return try {
            // The anonymous TypeToken keeps the ImageTask element type that erasure would
            // otherwise drop.
            Gson().fromJson(tasksJson, object : TypeToken<List<ImageTask>>() {}.type)
        } catch (e: Exception) {
            null
        }
    }

    fun clearTasks() {
        TVDisplayApplication.instance.sharedPreferences.edit()
            .remove(KEY_CACHED_TASKS)
            .remove(KEY_CACHED_TASKS_TIME)
            .apply()
    }
}
