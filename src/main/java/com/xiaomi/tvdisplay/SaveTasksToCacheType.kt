/*
 * Gson type token for List<ImageTask>, so a generic list serializes with its element type.
 */
package com.xiaomi.tvdisplay

import com.google.gson.reflect.TypeToken

class SaveTasksToCacheType : TypeToken<List<ImageTask>>()
