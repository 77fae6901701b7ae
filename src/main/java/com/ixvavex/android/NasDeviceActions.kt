package com.ixvavex.android

/** NAS/device state together with the callbacks that act on it. */
internal data class NasDeviceActions(
    val davState: WebDavUiState,
    val credentials: WebDavCredentials,
    val smbState: SmbUiState,
    val smbCredentials: SmbCredentials,
    val activeNas: String?,
    val scanning: Boolean,
    val scanStatus: String,
    val onActivateNas: (String) -> Unit,
    val onSaveDav: (String, SavedWebDav) -> Unit,
    val onSaveSmb: (String, SavedSmb) -> Unit,
    val streamRemote: (DavEntry) -> Unit,
    val playRemote: (WebDavClient, DavEntry) -> Unit,
    val streamSmb: (SavedSmb, SmbEntry) -> Unit,
    val downloadSmb: (SavedSmb, SmbEntry) -> Unit,
    val scanDav: () -> Unit,
    val scanSmb: () -> Unit,
    val removeRemoteSource: (String) -> Unit,
    val downloads: Map<String, OfflineDownload>,
)
