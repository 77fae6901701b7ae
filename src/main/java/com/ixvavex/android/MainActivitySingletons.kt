package com.ixvavex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value here is created once when the object is first used, so every read gets the same
 * lambda instance; a composable slot that receives an equal lambda across recompositions can skip
 * rebuilding that slot, which a fresh inline lambda would not allow.
 */
internal object MainActivitySingletons {
    // Stable named Composable lambda: noopClickLambda
val noopClickLambda: @Composable (() -> Unit) -> Unit = { }

    // Stable named Composable lambda: trackActionLambda
val trackActionLambda: @Composable (LocalTrack?, RemoteTrack?, () -> Unit) -> Unit = {
                _: LocalTrack?,
                _: RemoteTrack?,
                _: () -> Unit,
            ->
}

    // Stable named Composable lambda: playText
val playText: @Composable () -> Unit = { Text("播放") }

    // Stable named Composable lambda: playTextButtonText
val playTextButtonText: @Composable RowScope.() -> Unit = { Text("播放", color = accent) }

    // Stable named Composable lambda: removeFromPlaylistText
val removeFromPlaylistText: @Composable () -> Unit = { Text("移出歌单") }

    // Stable named Composable lambda: popularSongsHeader
val popularSongsHeader: @Composable LazyItemScope.() -> Unit = {
                    Text(
                        "热门歌曲",
                        color = primary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                }

    // Stable named Composable lambda: noSongsYetText
val noSongsYetText: @Composable LazyItemScope.() -> Unit = {
                        Text(
                            "还没有歌曲",
                            color = secondary,
                            modifier = Modifier.padding(top = 24.dp),
                        )
                    }

    // Stable named Composable lambda: songInfoText
val songInfoText: @Composable () -> Unit = { Text("歌曲信息") }

    // Stable named Composable lambda: addToPlaylistText
val addToPlaylistText: @Composable () -> Unit = { Text("加入歌单") }

    // Stable named Composable lambda: downloadText
val downloadText: @Composable () -> Unit = { Text("下载") }

    // Stable named Composable lambda: searchCoverText
val searchCoverText: @Composable () -> Unit = { Text("搜索封面") }

    // Stable named Composable lambda: onlineLyricsText
val onlineLyricsText: @Composable () -> Unit = { Text("在线歌词") }

    // Stable named Composable lambda: onlineLyricsTextSecond
val onlineLyricsTextSecond: @Composable () -> Unit = { Text("在线歌词") }

    // Stable named Composable lambda: deleteFolderText
val deleteFolderText: @Composable () -> Unit = { Text("删除文件夹") }

    // Stable named Composable lambda: permanentDeleteButtonText
val permanentDeleteButtonText: @Composable RowScope.() -> Unit = { Text("永久删除", color = accent) }

    // Stable named Composable lambda: cancelButtonText
val cancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

    // Stable named Composable lambda: deleteLocalSourceFilesText
val deleteLocalSourceFilesText: @Composable () -> Unit = { Text("删除本机源文件") }

    // Stable named Composable lambda: removeFromLibraryText
val removeFromLibraryText: @Composable () -> Unit = { Text("移出音乐库") }

    // Stable named Composable lambda: deleteNasSourceFilesText
val deleteNasSourceFilesText: @Composable () -> Unit = { Text("删除 NAS 源文件") }

    // Stable named Composable lambda: closeButtonText
val closeButtonText: @Composable RowScope.() -> Unit = { Text("关闭") }

    // Stable named Composable lambda: songInfoTextAlt
val songInfoTextAlt: @Composable () -> Unit = { Text("歌曲信息") }

    // Stable named Composable lambda: createAndAddButtonText
val createAndAddButtonText: @Composable RowScope.() -> Unit = {
                        Text("新建并加入")
                    }

    // Stable named Composable lambda: cancelButtonTextAlt
val cancelButtonTextAlt: @Composable RowScope.() -> Unit = {
                        Text("取消")
                    }

    // Stable named Composable lambda: addToPlaylistTextAlt
val addToPlaylistTextAlt: @Composable () -> Unit = { Text("加入歌单") }

    // Stable named Composable lambda: newPlaylistNameText
val newPlaylistNameText: @Composable () -> Unit = { Text("新歌单名称") }

    // Stable named Composable lambda: backIcon
val backIcon: @Composable () -> Unit = {
                    ShapeWord(
                        painter = painterResource(R.drawable.bm_chevron),
                        contentDescription = "返回",
                        tint = primary,
                        modifier =
                            Modifier
                                .size(24.dp)
                                .rotate(180f),
                    )
                }

    // Stable named Composable lambda: playlistManageIcon
val playlistManageIcon: @Composable () -> Unit = {
                    Icon(
                        painter = painterResource(R.drawable.bm_more),
                        contentDescription = "歌单管理",
                        tint = primary,
                        modifier = Modifier.size(24.dp),
                    )
                }

    // Stable named Composable lambda: renameText
val renameText: @Composable () -> Unit = { Text("重命名") }

    // Stable named Composable lambda: deletePlaylistText
val deletePlaylistText: @Composable () -> Unit = { Text("删除歌单") }

    // Stable named Composable lambda: backToLibraryIcon
val backToLibraryIcon: @Composable () -> Unit = {
                Icon(
                    painter = painterResource(R.drawable.bm_chevron),
                    contentDescription = "返回音乐库",
                    tint = primary,
                    modifier =
                        Modifier
                            .size(24.dp)
                            .rotate(180f),
                )
            }

    // Stable named Composable lambda: backIconAlt
val backIconAlt: @Composable () -> Unit = {
                Icon(
                    painter = painterResource(R.drawable.bm_chevron),
                    contentDescription = "返回",
                    tint = primary,
                    modifier =
                        Modifier
                            .size(24.dp)
                            .rotate(180f),
                )
            }

    // Stable named Composable lambda: refreshButtonText
val refreshButtonText: @Composable RowScope.() -> Unit = {
                    Text("刷新")
                }

    // Stable named Composable lambda: backIconAlt2
val backIconAlt2: @Composable () -> Unit = {
                Icon(
                    painter = painterResource(R.drawable.bm_chevron),
                    contentDescription = "返回",
                    tint = primary,
                    modifier =
                        Modifier
                            .size(24.dp)
                            .rotate(180f),
                )
            }

    // Stable named Composable lambda: backToHomeButton
val backToHomeButton: @Composable RowScope.() -> Unit = {
                        Text(
                            "‹ 返回首页",
                            color = primary,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

    // Stable named Composable lambda: backToLibraryButton
val backToLibraryButton: @Composable RowScope.() -> Unit = {
                        Text(
                            "‹ 返回音乐库",
                            color = primary,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

    // Stable named Composable lambda: searchIcon
val searchIcon: @Composable () -> Unit = {
                ShapeWord(
                    painter = painterResource(R.drawable.bm_search),
                    contentDescription = "搜索",
                    tint = primary,
                    modifier = Modifier.size(24.dp),
                )
            }

    // Stable named Composable lambda: settingsIcon
val settingsIcon: @Composable () -> Unit = {
                ShapeWord(
                    painter = painterResource(R.drawable.bm_settings),
                    contentDescription = "设置",
                    tint = primary,
                    modifier = Modifier.size(24.dp),
                )
            }

    // Stable named Composable lambda: addMusicSourceButtonText
val addMusicSourceButtonText: @Composable RowScope.() -> Unit = {
                Text("添加音乐来源", color = accent)
            }

    // Stable named Composable lambda: sortIcon
val sortIcon: @Composable () -> Unit = {
            ShapeWord(
                painter = painterResource(R.drawable.bm_sort),
                contentDescription = "排序",
                tint = accent,
                modifier = Modifier.size(24.dp),
            )
        }

    // Stable named Composable lambda: retryButtonText
val retryButtonText: @Composable RowScope.() -> Unit = {
                    Text("重试")
                }

    // Stable named Composable lambda: viewSongsText
val viewSongsText: @Composable () -> Unit = { Text("查看歌曲") }

    // Stable named Composable lambda: playThisFolderText
val playThisFolderText: @Composable () -> Unit = { Text("播放此文件夹") }

    // Stable named Composable lambda: rescanText
val rescanText: @Composable () -> Unit = { Text("重新扫描") }

    // Stable named Composable lambda: playThisFolderTextAlt
val playThisFolderTextAlt: @Composable () -> Unit = { Text("播放此文件夹") }

    // Stable named Composable lambda: rescanTextAlt
val rescanTextAlt: @Composable () -> Unit = { Text("重新扫描") }

    // Stable named Composable lambda: moveUpArrow
val moveUpArrow: @Composable RowScope.() -> Unit = { Text("↑", fontSize = 20.sp) }

    // Stable named Composable lambda: moveDownArrow
val moveDownArrow: @Composable RowScope.() -> Unit = { Text("↓", fontSize = 20.sp) }

    // Stable named Composable lambda: renameTextAlt
val renameTextAlt: @Composable () -> Unit = { Text("重命名") }

    // Stable named Composable lambda: moveUpText
val moveUpText: @Composable () -> Unit = { Text("上移") }

    // Stable named Composable lambda: moveDownText
val moveDownText: @Composable () -> Unit = { Text("下移") }

    // Stable named Composable lambda: deletePlaylistTextAlt
val deletePlaylistTextAlt: @Composable () -> Unit = { Text("删除歌单") }

    // Stable named Composable lambda: playlistHintText
val playlistHintText: @Composable LazyItemScope.() -> Unit = {
                                    Text(
                                        "歌单可重命名、排序、加入或移除歌曲",
                                        color = secondary,
                                        fontSize = 12.sp,
                                        modifier = Modifier.padding(top = 24.dp),
                                    )
                                }

    // Stable named Composable lambda: addSongsHeader
val addSongsHeader: @Composable LazyItemScope.() -> Unit = {
                            Text(
                                "添加歌曲",
                                color = primary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 20.dp),
                            )
                        }

    // Stable named Composable lambda: addButtonText
val addButtonText: @Composable RowScope.() -> Unit = {
                                    Text("加入")
                                }

    // Stable named Composable lambda: addButtonTextAlt
val addButtonTextAlt: @Composable RowScope.() -> Unit = {
                    Text("加入")
                }

    // Stable named Composable lambda: saveButtonText
val saveButtonText: @Composable RowScope.() -> Unit = {
                        Text("保存")
                    }

    // Stable named Composable lambda: cancelButtonTextB
val cancelButtonTextB: @Composable RowScope.() -> Unit = {
                        Text("取消")
                    }

    // Stable named Composable lambda: playlistNameText
val playlistNameText: @Composable () -> Unit = { Text("歌单名称") }

    // Stable named Composable lambda: deleteButtonText
val deleteButtonText: @Composable RowScope.() -> Unit = {
                        Text("删除")
                    }

    // Stable named Composable lambda: cancelButtonTextC
val cancelButtonTextC: @Composable RowScope.() -> Unit = {
                        Text("取消")
                    }

    // Stable named Composable lambda: deletePlaylistQuestionText
val deletePlaylistQuestionText: @Composable () -> Unit = { Text("删除歌单？") }

    // Stable named Composable lambda: deletePlaylistOnlyNoteText
val deletePlaylistOnlyNoteText: @Composable () -> Unit = { Text("只删除歌单，不会删除歌曲文件。") }

    // Stable named Composable lambda: importLocalAudioButtonText
val importLocalAudioButtonText: @Composable RowScope.() -> Unit = {
                Text("导入本地音频", color = accent)
            }

    // Stable named Composable lambda: searchIconAlt
val searchIconAlt: @Composable () -> Unit = {
                    Icon(
                        painter = painterResource(R.drawable.bm_search),
                        contentDescription = "搜索",
                        tint = primary,
                        modifier = Modifier.size(24.dp),
                    )
                }

    // Stable named Composable lambda: settingsIconAlt
val settingsIconAlt: @Composable () -> Unit = {
                    Icon(
                        painter = painterResource(R.drawable.bm_settings),
                        contentDescription = "设置",
                        tint = primary,
                        modifier = Modifier.size(24.dp),
                    )
                }

    // Stable named Composable lambda: removeButtonText
val removeButtonText: @Composable RowScope.() -> Unit = {
                        Text("移出")
                    }

    // Stable named Composable lambda: cancelButtonTextD
val cancelButtonTextD: @Composable RowScope.() -> Unit = {
                        Text("取消")
                    }

    // Stable named Composable lambda: removeFromLibraryQuestionText
val removeFromLibraryQuestionText: @Composable () -> Unit = { Text("移出音乐库？") }

    // Stable named Composable lambda: deleteButtonTextAlt
val deleteButtonTextAlt: @Composable RowScope.() -> Unit = {
                        Text("删除")
                    }

    // Stable named Composable lambda: cancelButtonTextE
val cancelButtonTextE: @Composable RowScope.() -> Unit = {
                        Text("取消")
                    }

    // Stable named Composable lambda: deleteCopyNoteText
val deleteCopyNoteText: @Composable () -> Unit = { Text("只删除 IxvaVex 保存的副本。所选目录或 NAS 中的原始文件将保留。") }

    // Stable named Composable lambda: closeIcon
val closeIcon: @Composable () -> Unit = {
                ShapeWord(
                    painter = painterResource(R.drawable.bm_collapse),
                    contentDescription = "关闭",
                    tint = primary,
                )
            }

    // Stable named Composable lambda: searchLyricsIcon
val searchLyricsIcon: @Composable () -> Unit = {
                            Icon(
                                painter = painterResource(R.drawable.bm_search),
                                contentDescription = "搜索歌词",
                                modifier = Modifier.size(24.dp),
                            )
                        }

    // Stable named Composable lambda: lyricsPreviewHeader
val lyricsPreviewHeader: @Composable LazyItemScope.() -> Unit = {
                            Text(
                                "歌词预览",
                                color = primary,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 16.dp),
                            )
                        }

    // Stable named Composable lambda: useLyricsButtonText
val useLyricsButtonText: @Composable RowScope.() -> Unit = { Text("使用歌词") }

    // Stable named Composable lambda: restorePlaybackSpeedButtonText
val restorePlaybackSpeedButtonText: @Composable RowScope.() -> Unit = {
                        Text("恢复 1× 播放")
                    }

    // Stable named Composable lambda: nowPlayingHeader
val nowPlayingHeader: @Composable LazyItemScope.() -> Unit = {
                Text(
                    "正在播放",
                    color = primary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            }

    // Stable named Composable lambda: clearQueueButton
val clearQueueButton: @Composable RowScope.() -> Unit = {
            Text(
                "清空",
                color = secondary,
                fontSize = 14.sp,
                modifier =
                    Modifier.semantics {
                        // The visible label is a single short word, so this description gives
                        // accessibility services a label that also names the queue; without it a
                        // screen reader would announce only the word shown, which does not say
                        // what gets cleared.
                        contentDescription = "清空队列"
                    },
            )
        }

    // Stable named Composable lambda: dragSortIcon
val dragSortIcon: @Composable () -> Unit = {
                    Icon(
                        painter = painterResource(R.drawable.bm_sort),
                        contentDescription = "拖动排序",
                        tint = secondary,
                        modifier = Modifier.size(20.dp),
                    )
                }

    // Stable named Composable lambda: moveUpTextAlt
val moveUpTextAlt: @Composable () -> Unit = { Text("上移") }

    // Stable named Composable lambda: moveDownTextAlt
val moveDownTextAlt: @Composable () -> Unit = { Text("下移") }

    // Stable named Composable lambda: removeText
val removeText: @Composable () -> Unit = { Text("移除") }

    // Stable named Composable lambda: searchLyricsText
val searchLyricsText: @Composable () -> Unit = { Text("搜索歌词") }

    // Stable named Composable lambda: backToCurrentLyricButtonText
val backToCurrentLyricButtonText: @Composable RowScope.() -> Unit = {
                                Text("回到当前歌词")
                            }

    // Stable named Composable lambda: noSyncedLyricsText
val noSyncedLyricsText: @Composable LazyItemScope.() -> Unit = {
                                    Text("暂无同步歌词", color = secondary)
                                }

    // Stable named Composable lambda: noMatchingLyricsText
val noMatchingLyricsText: @Composable LazyItemScope.() -> Unit = {
                                        Text("未找到匹配歌词", color = secondary)
                                    }

    // Stable named Composable lambda: undoLyricsReplaceButtonText
val undoLyricsReplaceButtonText: @Composable RowScope.() -> Unit = { Text("撤销歌词替换") }

    // Stable named Composable lambda: searchLyricsIconLarge
val searchLyricsIconLarge: @Composable () -> Unit = {
                            ShapeWord(
                                painter = painterResource(R.drawable.bm_search),
                                contentDescription = "搜索歌词",
                                tint = primary,
                                modifier = Modifier.size(26.dp),
                            )
                        }

    // Stable named Composable lambda: previousIcon
val previousIcon: @Composable () -> Unit = {
                    ShapeWord(
                        painter = painterResource(R.drawable.bm_previous),
                        contentDescription = "上一首",
                        tint = primary,
                        modifier = Modifier.size(24.dp),
                    )
                }

    // Stable named Composable lambda: nextIcon
val nextIcon: @Composable () -> Unit = {
                    ShapeWord(
                        painter = painterResource(R.drawable.bm_next),
                        contentDescription = "下一首",
                        tint = primary,
                        modifier = Modifier.size(24.dp),
                    )
                }

    // Stable named Composable lambda: queueIcon
val queueIcon: @Composable () -> Unit = {
                    ShapeWord(
                        painter = painterResource(R.drawable.bm_queue),
                        contentDescription = "队列",
                        tint = primary,
                        modifier = Modifier.size(24.dp),
                    )
                }

    // Stable named Composable lambda: deleteLyricsButtonText
val deleteLyricsButtonText: @Composable RowScope.() -> Unit = {
                            Text("删除歌词", color = themeError)
                        }

    // Stable named Composable lambda: cancelButtonTextF
val cancelButtonTextF: @Composable RowScope.() -> Unit = {
                            Text("取消")
                        }

    // Stable named Composable lambda: deleteSavedLyricsQuestionText
val deleteSavedLyricsQuestionText: @Composable () -> Unit = { Text("删除已保存的歌词？") }

    // Stable named Composable lambda: deleteSavedLyricsNoteText
val deleteSavedLyricsNoteText: @Composable () -> Unit = { Text("将删除 IxvaVex 保存的歌词。歌曲文件及其标签会保留。") }

    // Stable named Composable lambda: doneButtonText
val doneButtonText: @Composable RowScope.() -> Unit = { Text("完成") }

    // Stable named Composable lambda: adjustLyricsTimeText
val adjustLyricsTimeText: @Composable () -> Unit = { Text("调整歌词时间") }

    // Stable named Composable lambda: earlierHalfSecondButtonText
val earlierHalfSecondButtonText: @Composable RowScope.() -> Unit = {
                        Text("提前 0.5 秒")
                    }

    // Stable named Composable lambda: laterHalfSecondButtonText
val laterHalfSecondButtonText: @Composable RowScope.() -> Unit = {
                        Text("延后 0.5 秒")
                    }

    // Stable named Composable lambda: backIconSmall
val backIconSmall: @Composable () -> Unit = {
                    ShapeWord(
                        painter = painterResource(R.drawable.bm_chevron),
                        contentDescription = "返回",
                        tint = primary,
                        modifier =
                            Modifier
                                .size(20.dp)
                                .rotate(180f),
                    )
                }
}
