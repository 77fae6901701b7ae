/*
 * Signals a remote range response that ended early, keeping the underlying IOException as its
 * cause.
 */
package com.ixvavex.android

import java.io.IOException

class IncompleteWebDavRange(error: IOException) :
    IOException("远程范围响应提前结束", error)
