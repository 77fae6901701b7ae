/*
 * Holds one SMB directory listing row, with an optional version string.
 */
package com.ixvavex.android

data class SmbEntry(val name:String,val path:String,val directory:Boolean,val size:Long,val version:String?=null)
