/*
 * Shows the progress of a device identification and the NFC and Bluetooth readiness around it,
 * driven by LiveData from IdentificationViewModel. onCreate gets the view model and registers a
 * back-stack listener. onViewCreated binds the views and subscribes observers tied to the view
 * lifecycle, and onDestroyView drops every view reference again. Each observer callback updates
 * one area: the reader animation and hint text, the connectivity panel, the two state checkboxes
 * with their tooltips and location badge, or a warning banner. Checkbox and banner clicks go back
 * to the view model or to onFlowSelected, and banner swaps run through a shared transition so the
 * reader and text move with the banner.
 */
package app.identification

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import app.about.AndroidIdUtils
import app.about.DependencyRegistry
import app.about.HalfExtentCalculator
import app.about.MessageBanner
import app.about.OnboardingContainerFragment.AccessMethod
import app.about.OnboardingContainerFragment.FlowHostFragment
import app.about.SlideTransition
import app.identification.IdentificationViewModel.BleState
import app.identification.IdentificationViewModel.HceState
import app.identification.IdentificationViewModel.NfcWarning
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel
import com.mellelor.accessapp.R
import java.nio.ByteBuffer

class IdentificationStatusFragment : FlowHostFragment(R.layout.identification_status) {

    /**
     * Kept as a field so the same Observer instance is registered for verificationResults each
     * time a new view is created.
     */
    private val stateObserver = Observer<VerificationResult> { state ->
        onIdentificationStateChanged(state)
    }

    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        updateRetryVisibility()
    }

    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onViewCreated, onResume and
     * any click, so the !! reads elsewhere depend on that order.
     */
    private var viewModel: IdentificationViewModel? = null
    /**
     * The view fields below exist only between onViewCreated and onDestroyView. Every handler
     * dereferences them with !!, so a handler must only run while the view exists.
     */
    private var readerAnimation: LottieAnimationView? = null
    private var textSwitcher: TextSwitcher? = null
    private var retryButton: Button? = null
    private var bluetoothCheckBox: CheckBox? = null
    private var nfcCheckBox: CheckBox? = null
    private var connectivityPanel: View? = null
    private var bannerView: ViewGroup? = null
    private var bannerIcon: ShapeableImageView? = null
    private var bannerMessage: TextView? = null
    private var bannerPrimaryButton: Button? = null
    private var bannerSecondaryButton: Button? = null
    /**
     * Holds the warning the banner currently shows. onBannerChanged compares against it to tell a
     * first show, a swap to another warning and a repeat of the same warning apart.
     */
    private var lastBannerType: NfcWarning? = null
    /**
     * Created once per view, then attached to or detached from the Bluetooth checkbox as the BLE
     * state changes.
     */
    private var locationBadge: BadgeDrawable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Converts 7.5dp to pixels for both badge offsets. At density 2.0 this gives 15px; at 1.5
        // it gives 11.25, which toInt truncates to 11.
        val badgeOffset = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            7.5f,
            requireContext().resources.displayMetrics
        )
        bannerView = view.findViewById(R.id.banner)
        bannerIcon = bannerView!!.findViewById(R.id.icon)
        bannerIcon!!.shapeAppearanceModel = ShapeAppearanceModel.Builder()
            .setAllCornerSizes(HalfExtentCalculator)
            .build()
        bannerMessage = bannerView!!.findViewById(R.id.message)
        bannerPrimaryButton = bannerView!!.findViewById(R.id.action_primary)
        bannerSecondaryButton = bannerView!!.findViewById(R.id.action_secondary)
        locationBadge = BadgeDrawable.create(requireContext())
        locationBadge!!.setHorizontalOffset(badgeOffset.toInt())
        locationBadge!!.setVerticalOffset(badgeOffset.toInt())
        readerAnimation = view.findViewById(R.id.reader)
        textSwitcher = view.findViewById(R.id.text_switcher)
        // setCurrentText shows the hint without the switcher's animation; later updates use
        // setText, which animates.
        textSwitcher!!.setCurrentText(getString(R.string.hint_bring_device))
        retryButton = view.findViewById(R.id.back_button)
        retryButton!!.setOnClickListener { onCancelClick(it) }
        connectivityPanel = view.findViewById(R.id.connectivity_state_panel)
        nfcCheckBox = view.findViewById(R.id.nfc_state)
        bluetoothCheckBox = view.findViewById(R.id.bluetooth_state)
        // All observers use viewLifecycleOwner, so they stop when the view is destroyed and
        // re-register on the next onViewCreated. Each observer delivers the current value right
        // away, so the UI starts from the view model's state.
        viewModel!!.verificationResults.observe(viewLifecycleOwner, stateObserver)
        viewModel!!.panelVisibleLiveData.observe(viewLifecycleOwner) { visible ->
            onPanelVisibilityChanged(visible)
        }
        viewModel!!.hceStateLiveData.observe(viewLifecycleOwner) { state ->
            onNfcStateChanged(state)
        }
        viewModel!!.bleStateLiveData.observe(viewLifecycleOwner) { state ->
            onBluetoothStateChanged(state)
        }
        viewModel!!.nfcWarningLiveData.observe(viewLifecycleOwner) { warning ->
            onBannerChanged(warning)
        }
        nfcCheckBox!!.setOnClickListener { onNfcClick(it) }
        bluetoothCheckBox!!.setOnClickListener { onBluetoothClick(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[IdentificationViewModel::class.java]
        // The listener is added here and removed in onDestroy, so it lives longer than the view.
        // updateRetryVisibility skips retryButton while onDestroyView has set it to null.
        parentFragmentManager.addOnBackStackChangedListener(backStackListener)
    }

    override fun onResume() {
        super.onResume()
        // Asks the view model to re-read BLE state on every resume. Any change reaches the
        // checkbox only through the bleStateLiveData observer.
        viewModel!!.refreshBleState()
    }

    override fun onDestroy() {
        super.onDestroy()
        parentFragmentManager.removeOnBackStackChangedListener(backStackListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears click listeners and nulls every view field so the fragment no longer holds the
        // destroyed hierarchy. A later onViewCreated rebuilds them all.
        bluetoothCheckBox!!.setOnClickListener(null)
        nfcCheckBox!!.setOnClickListener(null)
        bluetoothCheckBox = null
        nfcCheckBox = null
        connectivityPanel = null
        retryButton!!.setOnClickListener(null)
        retryButton = null
        textSwitcher = null
        readerAnimation = null
        bannerSecondaryButton!!.setOnClickListener(null)
        bannerSecondaryButton = null
        bannerPrimaryButton!!.setOnClickListener(null)
        bannerPrimaryButton = null
        bannerMessage = null
        bannerIcon = null
        bannerView = null
        // Resetting this means the first non-null warning after a new view is created goes through
        // showBanner, not through a swap.
        lastBannerType = null
        locationBadge = null
    }

    private fun onIdentificationStateChanged(state: VerificationResult) {
        // Each state picks a reader composition, a repeat count and a hint. Only Success loops the
        // animation, and only Error makes the retry button visible. A state matching no branch
        // changes nothing.
        if (state == VerificationResult.Initial) {
            readerAnimation!!.repeatCount = 1
            readerAnimation!!.setComposition(DependencyRegistry.getReaderIdle()!!)
            readerAnimation!!.playAnimation()
            textSwitcher!!.setText(getString(R.string.hint_bring_device))
            retryButton!!.visibility = View.GONE
        } else if (state == VerificationResult.Success) {
            readerAnimation!!.repeatCount = LottieDrawable.INFINITE
            readerAnimation!!.setComposition(DependencyRegistry.getReaderWaves()!!)
            readerAnimation!!.playAnimation()
            textSwitcher!!.setText(getString(R.string.hint_wait))
            retryButton!!.visibility = View.GONE
        } else if (state == VerificationResult.Cancelled) {
            readerAnimation!!.repeatCount = 1
            readerAnimation!!.setComposition(DependencyRegistry.getReaderDone()!!)
            readerAnimation!!.playAnimation()
            textSwitcher!!.setText(getString(R.string.hint_success))
            retryButton!!.visibility = View.GONE
        } else if (state is VerificationResult.Error) {
            readerAnimation!!.repeatCount = 1
            readerAnimation!!.setComposition(DependencyRegistry.getReaderError()!!)
            readerAnimation!!.playAnimation()
            // Writes the code into four bytes in ByteBuffer's default big-endian order. For
            // example, code 2 becomes bytes 0, 0, 0, 2, which are then rendered by toHex next to
            // the mapped message.
            val array = ByteBuffer.allocate(4)
                .putInt(state.code)
                .array()
            val hex = AndroidIdUtils.toHex(array)
            val message = getErrorMessage(state.code)
            textSwitcher!!.setText(getString(R.string.error_code_hex_string, message, hex))
            retryButton!!.visibility = View.VISIBLE
        }
    }

    // Maps a reader error code to a user-facing message.
    private fun getErrorMessage(errorCode: Int): String {
        // Many codes share one string resource. Both ranges in this when are inclusive, so
        // 33554693 falls in 33554691..33554697 and yields error_default.
        val result: Int = when (errorCode) {
            33554434, 33554435 -> R.string.error_default
            33557762 -> R.string.error_timeout
            33556994 -> R.string.error_timeout
            33556995, 33556996, 33556997 -> R.string.error_default
            2 -> R.string.error_operation_interrupted
            33554689, in 33554691..33554697 -> R.string.error_default
            33554945, 33554947, 33555201 -> R.string.error_default
            33554690 -> R.string.error_timeout
            33554436, 33554437 -> R.string.error_wrong_configuration
            33555457 -> R.string.error_default
            33555458 -> R.string.error_timeout
            33554433 -> R.string.error_timeout
            16779777, 16779778 -> R.string.error_default
            16777480, 16779779 -> R.string.error_wrong_password
            50462721 -> R.string.error_wrong_password
            16778247, 16778248 -> R.string.error_identification
            16779780, 16780547 -> R.string.error_identification
            in 16777473..16777479 -> R.string.error_default
            16780545, 16780546 -> R.string.error_default
            in 16778241..16778246 -> R.string.error_default
            67108864 -> R.string.error_nfc_phone_moved_fast
            33554438 -> R.string.error_ble
            else -> R.string.error_unexpected
        }
        return getString(result)
    }

    private fun onCancelClick(view: View) {
        // The retry button triggers this reset. The view model then publishes a new verification
        // result, which redraws through onIdentificationStateChanged.
        viewModel!!.resetVerification()
    }

    private fun onPanelVisibilityChanged(visible: Boolean) {
        connectivityPanel!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun onNfcStateChanged(state: HceState) {
        // NFC counts as on only when both the system and the app flag are enabled. The checked
        // state, activated state and label all follow this one value.
        val on = state.isSystemEnabled && state.isAppEnabled
        nfcCheckBox!!.isChecked = on
        nfcCheckBox!!.isActivated = on
        nfcCheckBox!!.setText(if (on) R.string.nfc_state_on else R.string.nfc_state_off)
        TooltipCompat.setTooltipText(nfcCheckBox!!, nfcTooltip(state))
    }

    private fun onBluetoothStateChanged(state: BleState) {
        // Bluetooth counts as on only when permission is granted, the system adapter is enabled
        // and the app flag is set.
        val on =
            (state.isPermissionGranted && state.isSystemEnabled) && state.isAppEnabled
        bluetoothCheckBox!!.isChecked = on
        bluetoothCheckBox!!.isActivated = on
        bluetoothCheckBox!!.setText(if (on) R.string.bluetooth_state_on else R.string.bluetooth_state_off)
        // The location badge appears only when Bluetooth is fully on but location is needed and
        // disabled. In every other case it is detached.
        if (on && state.isLocationNeededButDisabled) {
            attachBadgeWhenLaidOut(locationBadge!!, bluetoothCheckBox!!)
        } else {
            detachBadge(locationBadge!!, bluetoothCheckBox!!)
        }
        TooltipCompat.setTooltipText(bluetoothCheckBox!!, bluetoothTooltip(state))
    }

    private fun onBannerChanged(warning: NfcWarning?) {
        // A first warning is shown directly. A different warning hides the old banner and shows
        // the new one once the transition ends. The same warning again does nothing, and null
        // hides the banner.
        if (warning != null) {
            if (lastBannerType == null) {
                showBanner(createBanner(warning))
            } else if (lastBannerType != warning) {
                hideBannerWithTransition(createBanner(warning))
            }
        } else {
            hideBannerImmediately()
        }
        lastBannerType = warning
    }

    private fun onNfcClick(view: View) {
        val state = viewModel!!.hceStateLiveData.value
        // state is read once, so every check below uses the values from before the click. App off
        // and system on: the app flag is only enabled. App on and system on: it is disabled.
        // System off: the app flag is turned on if needed, then the NFC flow is opened.
        if (!state!!.isAppEnabled) {
            viewModel!!.setHceEnabled(true)
        }
        if (!state.isSystemEnabled) {
            onFlowSelected(view, AccessMethod.NFC)
        } else if (state.isAppEnabled) {
            viewModel!!.setHceEnabled(false)
        }
    }

    private fun onBluetoothClick(view: View) {
        requestBluetoothEnable()
    }

    private fun requestBluetoothEnable() {
        val state = viewModel!!.bleStateLiveData.value
        // Follows the same toggle logic as onNfcClick, using the pre-click state. A missing
        // permission or a disabled adapter opens the Bluetooth flow, anchored on the checkbox even
        // when the banner's button started the call.
        if (!state!!.isAppEnabled) {
            viewModel!!.setBleEnabled(true)
        }
        if (!state.isSystemEnabled || !state.isPermissionGranted) {
            onFlowSelected(bluetoothCheckBox!!, AccessMethod.BLUETOOTH)
        } else if (state.isAppEnabled) {
            viewModel!!.setBleEnabled(false)
        }
    }

    private fun bluetoothTooltip(state: BleState): CharSequence {
        // When something is off, the tooltip names the first problem in this order: missing
        // permission, disabled adapter, disabled location, disabled app flag. Only with all
        // conditions met does it report enabled.
        return if (state.isLocationNeededButDisabled || !state.isAppEnabled || !state.isSystemEnabled || !state.isPermissionGranted) {
            if (!state.isPermissionGranted) {
                getString(R.string.tooltip_missing_permission)
            } else if (!state.isSystemEnabled) {
                getString(R.string.tooltip_bluetooth_module_disabled)
            } else {
                getString(if (state.isLocationNeededButDisabled) R.string.tooltip_location_disabled else R.string.tooltip_bluetooth_identification_disabled)
            }
        } else {
            getString(R.string.tooltip_bluetooth_identification_enabled)
        }
    }

    private fun nfcTooltip(state: HceState): CharSequence {
        // A disabled system module takes priority over the app flag. The app-disabled text appears
        // only when the system is on.
        return if (state.isAppEnabled && state.isSystemEnabled) {
            getString(R.string.tooltip_nfc_identification_enabled)
        } else if (!state.isSystemEnabled) {
            getString(R.string.tooltip_nfc_module_disabled)
        } else {
            getString(R.string.tooltip_nfc_identification_disabled)
        }
    }

    private fun createBanner(type: NfcWarning): MessageBanner {
        return when (type) {
            NfcWarning.NFC_SUPPORTED_NOT_EVERYWHERE -> MessageBanner.Builder(
                requireContext(),
                R.string.banner_nfc_supported_not_everywhere
            )
                .setIconResource(R.drawable.ic_bluetooth_disabled)
                .setPrimaryActionResource(R.string.banner_nfc_supported_not_everywhere_action_enable_bluetooth) {
                    onBluetoothBannerClick(it)
                }
                .setSecondaryActionResource(R.string.banner_nfc_supported_not_everywhere_action_continue_with_nfc) {
                    onContinueWithNfcClick(it)
                }
                .build()
        }
    }

    private fun bindBanner(banner: MessageBanner) {
        bannerIcon!!.setImageDrawable(banner.icon)
        bannerIcon!!.visibility = if (banner.icon != null) View.VISIBLE else View.GONE
        bannerMessage!!.text = banner.message
        bannerPrimaryButton!!.text = banner.primaryAction
        bannerPrimaryButton!!.visibility =
            if (banner.primaryAction != null) View.VISIBLE else View.GONE
        bannerSecondaryButton!!.text = banner.secondaryAction
        bannerSecondaryButton!!.visibility =
            if (banner.secondaryAction != null) View.VISIBLE else View.GONE
        // Listeners are re-set on every bind, so the buttons always call the actions of the banner
        // bound last.
        bannerPrimaryButton!!.setOnClickListener { onBannerPrimaryClick(banner, it) }
        bannerSecondaryButton!!.setOnClickListener { onBannerSecondaryClick(banner, it) }
    }

    private fun onBluetoothBannerClick(view: View) {
        requestBluetoothEnable()
    }

    private fun onContinueWithNfcClick(view: View) {
        viewModel!!.skipNfcAlert()
    }

    private fun onBannerPrimaryClick(banner: MessageBanner, view: View) {
        // A banner built without this action has a null listener, and the click then does nothing.
        banner.primaryActionListener?.onClick(view)
    }

    private fun onBannerSecondaryClick(banner: MessageBanner, view: View) {
        banner.secondaryActionListener?.onClick(view)
    }

    private fun createBannerTransition(): TransitionSet {
        // A new set is built per call. The banner slides while the reader and text animate their
        // bounds together, so they move into or out of the space the banner occupies.
        val changeBounds = ChangeBounds().addTarget(readerAnimation!!)
            .addTarget(textSwitcher!!)
        val slide = SlideTransition()
            .addTarget(bannerView!!)
        return TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            .addTransition(slide)
            .addTransition(changeBounds)
    }

    private fun showBanner(banner: MessageBanner) {
        val parent = requireView() as ViewGroup
        // Binds while the banner is still hidden, so only the visibility change is captured by the
        // delayed transition.
        bindBanner(banner)
        val bannerTransition = createBannerTransition()
        TransitionManager.beginDelayedTransition(parent, bannerTransition)
        bannerView!!.visibility = View.VISIBLE
    }

    private fun hideBannerWithTransition(banner: MessageBanner) {
        val parent = requireView() as ViewGroup
        val bannerTransition = createBannerTransition()
        // The outgoing banner keeps its old contents while it slides out. The listener shows the
        // new banner only after this transition ends.
        val listener = BannerTransitionListener(parent, this, banner)
        bannerTransition.addListener(listener)
        TransitionManager.beginDelayedTransition(parent, bannerTransition)
        bannerView!!.visibility = View.GONE
    }

    private fun hideBannerImmediately() {
        val parent = requireView() as ViewGroup
        // This hide still runs the same transition as the other hide. It differs only in queueing
        // no follow-up banner.
        val bannerTransition = createBannerTransition()
        TransitionManager.beginDelayedTransition(parent, bannerTransition)
        bannerView!!.visibility = View.GONE
    }

    // Attaches the badge right away if the view is laid out, otherwise after its next layout pass.
    private fun attachBadgeWhenLaidOut(badge: BadgeDrawable, v: View) {
        if (ViewCompat.isLaidOut(v) && !v.isLayoutRequested) {
            BadgeUtils.attachBadgeDrawable(badge, v)
        } else {
            val listener = OneShotLayoutListener(badge, v)
            v.addOnLayoutChangeListener(listener)
        }
    }

    private fun detachBadge(badge: BadgeDrawable, v: View) {
        BadgeUtils.detachBadgeDrawable(badge, v)
    }

    private fun updateRetryVisibility() {
        // The retry button shows whenever the parent back stack has entries, overriding the
        // visibility that onIdentificationStateChanged last set.
        val count = parentFragmentManager.backStackEntryCount
        retryButton?.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /**
     * Bridges the end of a hide transition to showing the next banner. Only the end callback does
     * any work.
     */
    private class BannerTransitionListener(
        private val parent: ViewGroup,
        private val fragment: IdentificationStatusFragment,
        private val banner: MessageBanner
    ) : Transition.TransitionListener {

        override fun onTransitionStart(transition: Transition) {
        }

        override fun onTransitionEnd(transition: Transition) {
            // Removes itself so the transition's end fires this listener once. Posting delays
            // showBanner until after the current transition callback returns.
            transition.removeListener(this)
            parent.post { fragment.showBanner(banner) }
        }

        override fun onTransitionCancel(transition: Transition) {
        }

        override fun onTransitionPause(transition: Transition) {
        }

        override fun onTransitionResume(transition: Transition) {
        }
    }

    /**
     * Attaches the badge once the target has gone through a layout pass, so BadgeUtils positions
     * it against measured bounds.
     */
    private class OneShotLayoutListener(
        private val badge: BadgeDrawable,
        private val target: View
    ) : View.OnLayoutChangeListener {

        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Removing the listener first keeps later layouts from attaching the same badge again.
            v.removeOnLayoutChangeListener(this)
            BadgeUtils.attachBadgeDrawable(badge, target)
        }
    }
}
