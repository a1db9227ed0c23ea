/*
 * Describes a read-only banner with a message, an optional icon and up to two labelled actions,
 * and it can only be created through Builder because the constructor is private. Builder takes the
 * context and message up front and collects the optional parts through chainable setters that
 * return the same builder. build() copies whatever those setters hold at that moment. The
 * resource-id setters turn ids into text or drawables right away, using the builder's context. The
 * action setters enforce one ordering rule: a secondary action can exist only alongside a primary
 * one.
 */
package app.about

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

class MessageBanner private constructor(
    private val context: Context,
    val message: CharSequence,
    val icon: Drawable?,
    val primaryAction: CharSequence?,
    val secondaryAction: CharSequence?,
    val primaryActionListener: ActionListener?,
    val secondaryActionListener: ActionListener?,
) {
    /**
     * Declared as a fun interface so callers can pass a lambda where a listener is expected.
     */
    fun interface ActionListener {
        fun onClick(view: View)
    }

    class Builder {
        constructor(context: Context, @StringRes messageId: Int) : this(
            context,
            context.getText(messageId),
        )

        constructor(context: Context, message: CharSequence) {
            this.context = context
            this.message = message
        }

        private val context: Context
        private val message: CharSequence

        fun build() =
            MessageBanner(
                context,
                message,
                icon,
                primaryAction,
                secondaryAction,
                primaryActionListener,
                secondaryActionListener
            )

        private var icon: Drawable? = null
        private var primaryAction: CharSequence? = null
        private var secondaryAction: CharSequence? = null
        private var primaryActionListener: ActionListener? = null
        private var secondaryActionListener: ActionListener? = null

        /**
         * The drawable is looked up at call time, not at build(), so a later setIcon call replaces
         * it.
         */
        fun setIconResource(@DrawableRes iconId: Int) =
            setIcon(ContextCompat.getDrawable(context, iconId))

        fun setIcon(icon: Drawable?) = apply { this.icon = icon }

        fun setPrimaryActionResource(@StringRes actionId: Int, listener: ActionListener?) =
            setPrimaryAction(context.getText(actionId), listener)

        /**
         * Clearing the primary action while a secondary one is set throws, so the secondary action
         * must be cleared first. Null text also drops the listener, so a listener is never kept
         * without a label.
         */
        fun setPrimaryAction(text: CharSequence?, listener: ActionListener?) = apply {
            if (text == null && secondaryAction != null) {
                throw IllegalStateException("You need to remove secondary action first.")
            }

            primaryAction = text
            primaryActionListener = if (text == null) null else listener
        }

        fun setSecondaryActionResource(@StringRes actionId: Int, listener: ActionListener?) =
            setSecondaryAction(context.getText(actionId), listener)

        /**
         * Adding a secondary action before any primary one throws. Clearing it with null text is
         * always allowed and drops its listener. For example, setPrimaryAction("OK",
         * a).setSecondaryAction("Later", b) succeeds, while the reverse order throws.
         */
        fun setSecondaryAction(text: CharSequence?, listener: ActionListener?) = apply {
            if (text != null && primaryAction == null) {
                throw IllegalStateException("You need to add primary action first.")
            }

            secondaryAction = text
            secondaryActionListener = if (text == null) null else listener
        }
    }
}
