/*
 * Lists the four phases that decide which controls a download card shows.
 */
package com.ixvavex.android

enum class OfflinePhase { Running, Finishing, Paused, Failed }
