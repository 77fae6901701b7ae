/*
 * Forwards a nullable id to the held MainActivity's activateNas method.
 */
package com.ixvavex.android

internal class ActivateNasRef(private val activity: MainActivity) : Function1<String?, Unit> { override fun invoke(id: String?) { activity.activateNas(id) } }
