package com.ixvavex.android

/** Lists the SMB shares offered by the server at endpoint:servicePort with the given credentials. */
internal suspend fun listSharesForServer(endpoint: String, servicePort: Int, workgroup: String, account: String, secret: String): List<String> = SmbConnection.listShares(endpoint, servicePort, workgroup, account, secret)
