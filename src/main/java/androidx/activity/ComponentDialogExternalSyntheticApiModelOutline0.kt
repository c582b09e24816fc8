/*
 * Gathers platform calls as static methods: each one builds a platform object, casts an untyped
 * value to a platform interface, reads a dialog's back dispatcher, or sets a window layout field.
 * `@JvmStatic` lets Java call them without an instance.
 */
package androidx.activity

import android.content.Context
import android.graphics.RenderNode
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager.AccessibilityServicesStateChangeListener
import android.view.inputmethod.EditorBoundsInfo
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(name: String) = RenderNode(name)
    @JvmStatic
    fun m(context: Context, tag: String, extras: Bundle) = MediaSession(context, tag, extras)
    /**
     * `as T?` passes null through and throws ClassCastException for a non-null value of another
     * type; m_2 and m_3 get their own names because their only parameter is also `Any?`.
     */
    @JvmStatic
    fun m(
        animationController: Any?
    ) = animationController as WindowInsetsAnimationControlListener?
    @JvmStatic
    fun m_2(it: Any?) = it as AccessibilityServicesStateChangeListener?
    @JvmStatic
    fun m() = EditorBoundsInfo.Builder()
    @JvmStatic
    fun m_3(
        onBackInvokedCallback: Any?
    ) = onBackInvokedCallback as OnBackInvokedCallback?
    @JvmStatic
    fun m(componentDialog: ComponentDialog): OnBackInvokedDispatcher = componentDialog.onBackInvokedDispatcher
    @JvmStatic
    fun m(
        layoutParams: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int
    ) {
        // Changes the caller's params object in place, storing the int with no range check here.
        layoutParams.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
}
