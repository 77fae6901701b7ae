package com.ixvavex.android

import android.app.Activity
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.shadows.ShadowLooper

// Compose keeps one UI dispatcher per JVM, bound to the Choreographer of the first test, while
// Robolectric gives each test a new one: before a test launches its activity, point it at this
// test's, and drop what the last test left. Run later, it would drop the new activity's own work.
fun resetUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
    fun set(target: Any, name: String, value: Any) =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
    fun get(target: Any, name: String): Any = target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
    val choreographer = Choreographer.getInstance()
    set(dispatcher, "choreographer", choreographer)
    set(dispatcher, "scheduledTrampolineDispatch", false)
    set(dispatcher, "scheduledFrameDispatch", false)
    (get(dispatcher, "toRunTrampolined") as MutableCollection<*>).clear()
    (get(dispatcher, "toRunOnFrame") as MutableCollection<*>).clear()
    set(AndroidUiDispatcher.Main[MonotonicFrameClock]!!, "choreographer", choreographer)
}

// Holds infinite animations, as Compose's own test rule does: a popup (a drop-down menu) polls its
// window's place in such a loop, which would keep the main looper busy for ever.
@OptIn(androidx.compose.ui.InternalComposeUiApi::class)
fun holdInfiniteAnimations() {
    val policy = object : androidx.compose.ui.platform.InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = kotlinx.coroutines.awaitCancellation()
    }
    androidx.compose.ui.platform.WindowRecomposerPolicy.setFactory {
        it.createLifecycleAwareWindowRecomposer(policy)
    }
}

// Reads and drives the Compose UI of an activity through its semantics tree.
class ComposeTree(val activity: Activity) {
    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    // Applies state changes, as Compose's own test rule does, and lets the main looper run the
    // frames that are due within the next 100 ms.
    fun idle() {
        Snapshot.sendApplyNotifications()
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }

    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)

    // The Compose views of the activity's window, then of the dialogs' and popups' windows above it.
    private fun windowRoots(): List<ViewRootForTest> {
        idle()
        @Suppress("UNCHECKED_CAST")
        val views = android.view.WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(android.view.WindowManagerGlobal.getInstance()) as List<View>
        val windows = listOf(activity.window.decorView) + views.filter { it != activity.window.decorView && it.isShown }
        return windows.flatMap(::roots).onEach { it.measureAndLayoutForTest() }
    }

    fun nodes(): List<SemanticsNode> = windowRoots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }

    // Taps the middle of the last node labelled text, such as one in a dialog above the page, in its
    // own window, as a finger would.
    fun tapLast(text: String) {
        val (root, node) = windowRoots().reversed().firstNotNullOf { root ->
            walk(root.semanticsOwner.unmergedRootSemanticsNode).lastOrNull { text in labels(it) }?.let { root to it }
        }
        val at = node.boundsInRoot.center
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            MotionEvent.obtain(time, time + 50, action, at.x, at.y, 0).also { root.view.dispatchTouchEvent(it) }.recycle()
        }
        idle()
    }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap(::labels)

    fun has(text: String) = text in texts()

    // Waits, letting frames and background work run, until condition holds.
    fun await(what: String, condition: () -> Boolean) {
        repeat(1000) { if (condition()) return; idle(); Thread.sleep(20) }
        error("$what never happened: ${texts()}")
    }

    private fun subtree(node: SemanticsNode): List<String> = labels(node) + node.children.flatMap(::subtree)

    // The label of the selected tab.
    fun selectedTab(): String? {
        return nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Selected) == true }?.let(::subtree)?.firstOrNull()
    }

    fun click(text: String) = clickNth(text, 0)

    // Clicks the last node labelled text, such as a menu's item above the page.
    fun clickLast(text: String) = clickNth(text, nodes().count { text in labels(it) } - 1)

    // What the text field labelled label holds.
    fun fieldText(label: String): String = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null && label in subtree(it) }
        .config[SemanticsProperties.EditableText].text

    // Types text into the first text field, or the first one labelled label.
    fun type(text: String, label: String? = null) {
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null && (label == null || label in subtree(it)) }
        field.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
        idle()
    }

    // Clicks the nearest clickable node at or above the nth node labelled text, once it is enabled,
    // as a person would wait for it.
    fun clickNth(text: String, n: Int) {
        fun target(): SemanticsNode? {
            var node = nodes().filter { text in labels(it) }.getOrNull(n) ?: return null
            while (node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent ?: return null
            return node
        }
        var found: SemanticsNode? = null
        await("node $n labelled $text clickable and enabled") { found = target(); found?.config?.contains(SemanticsProperties.Disabled) == false }
        checkNotNull(found?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "$text is not clickable" }.invoke()
        idle()
    }

    // Drags a finger across the window in small steps, as a person would swipe.
    fun swipe(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val view = activity.window.decorView
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, time: Long, x: Float, y: Float) {
            val event = MotionEvent.obtain(start, time, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            ShadowLooper.idleMainLooper()
        }
        send(MotionEvent.ACTION_DOWN, start, fromX, fromY)
        for (step in 1..20) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            send(MotionEvent.ACTION_MOVE, start + step * 16L, fromX + (toX - fromX) * step / 20, fromY + (toY - fromY) * step / 20)
        }
        send(MotionEvent.ACTION_UP, start + 21 * 16L, toX, toY)
    }
}
