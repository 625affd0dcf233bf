/*
 * Gson type token for List<ImageTask>, so a generic list deserializes with its element type.
 */
package com.xiaomi.tvdisplay

import com.google.gson.reflect.TypeToken

class LoadCachedTasksType : TypeToken<List<ImageTask>>()
