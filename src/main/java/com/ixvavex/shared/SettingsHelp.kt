/*
 * Supplies the fixed Chinese text for the settings page's help and data-and-permissions sections.
 * Each function builds one string by concatenation, and blank lines separate the entries.
 */
package com.ixvavex.shared

// 设置页「帮助」与「数据与权限」说明正文。
fun settingsHelpText(): String =
    "本机音乐或 NAS 歌曲没有显示\n" +
            "在「设备」确认本机文件夹已启用，或启用对应的 NAS 后点击「扫描音乐」。\n\n" +
            "NAS 断开后还能播放吗\n" +
            "已完成的离线下载保存在本机。到「设置 → 离线下载」查看进度、播放或删除副本。\n\n" +
            "怎样调整歌词\n" +
            "在播放页搜索或导入歌词，用当前歌曲偏移调整单首歌曲，用全局偏移统一调整歌词时间。需要写入音频标签时，使用歌词页的保存按钮。\n\n" +
            "清理缓存会删除什么\n" +
            "清理可重新生成的曲库信息及封面缓存。原始文件、离线副本和手动保存的歌词会保留。"

/**
 * Each paragraph starts with a label and a full-width colon instead of a separate heading line,
 * and paragraphs are joined by blank lines.
 */
fun settingsDataAndPermissionsText(): String =
    "IxvaVex 不要求注册账号，也不读取通讯录、位置或照片图库。\n\n" +
            "本机保存：导入歌曲和离线副本、曲库索引、播放记录、收藏、歌单、歌词、封面缓存及应用设置。通过系统文件选择器授权的外部音乐文件仍保存在原位置。\n\n" +
            "NAS 连接：仅在你添加 WebDAV 或 SMB 来源后保存地址和凭据；凭据由系统安全存储保护。删除来源会移除应用保存的连接信息，不删除 NAS 原文件。\n\n" +
            "网络访问：播放或下载 NAS 音乐需要连接对应服务器。自动在线封面与歌词可在“在线内容设置”中关闭；手动搜索只在你主动操作时联网。\n\n" +
            "系统权限：iOS 的局域网访问用于发现和连接 NAS；Android 与 iOS 的文件选择器用于授权本机音乐。系统权限可在设备设置中查看和管理。"
