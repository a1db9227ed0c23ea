/*
 * Hosts one child container whose screen is swapped between a default screen, an invitation screen
 * and an unknown-device screen, and drives the toolbar around it. Invitation deep links come
 * either from the launching activity's intent on first creation or later through handleIntent;
 * both go to the view model, whose result callback opens the invitation screen or shows a toast.
 * Every screen pushed above the default one is added to the back stack under one shared tag, so
 * popping that tag inclusively returns to the default screen before the next one is pushed.
 * Back-stack listeners here and in each nested BaseFragment refresh the toolbar's back arrow,
 * which shows when any fragment manager along the primary-navigation chain has entries. A local
 * broadcast receiver, registered only between onStart and onStop, switches to the unknown-device
 * screen once identification is done.
 */
package app.about

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.fragment.app.viewModels
import app.about.NavigationViewModel.InvitationResult
import app.invitation.open.InvitationOpenActivity
import app.logging.LogStreamRegistry
import app.logging.RotatingFileOutputStream
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dralevel.android.accessframework.Access
import com.google.android.material.transition.MaterialSharedAxis
import com.mellelor.accessapp.MainActivity
import com.mellelor.accessapp.R

class NavigationFragment : MainActivity.IntentHandlingFragment(R.layout.main_content) {
    /**
     * Loaded on attach and dropped on detach; refreshNavigationIcon puts either this drawable or
     * null on the toolbar.
     */
    private var navigationIcon: Drawable? = null
    private var toolbar: Toolbar? = null
    /**
     * Holds an invitation that succeeded while the child manager's state was saved, when a
     * fragment transaction cannot be committed; onStart shows it and clears it.
     */
    private var pendingInvitationIntent: Intent? = null
    /**
     * Added in onCreate and removed in onDestroy, so the arrow follows pushes and pops in this
     * fragment's own child manager.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener { refreshNavigationIcon() }
    private val viewModel by viewModels<NavigationViewModel>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        navigationIcon = AppCompatResources.getDrawable(context, R.drawable.ic_arrow_back)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childFragmentManager.addOnBackStackChangedListener(backStackListener)
        // Only on first creation: after recreation the fragment manager restores the child screens
        // itself, and the launch intent has already been handled.
        if (savedInstanceState == null) {
            requireActivity().intent?.let { intent ->
                if (Intent.ACTION_VIEW == intent.action) {
                    viewModel.processInvitation(intent) { result ->
                        handleInvitationResult(intent, result)
                    }
                }
            }
            // The default screen goes in with commitNow, so the container already holds a fragment
            // when showInvitationFragment looks it up. It is never added to the back stack, so it
            // is the floor that popping TagCeil returns to, and it is made primary so
            // hasBackStackRecursive can descend into it.
            val f = defaultFragmentClass.newInstance()
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, f)
                .setPrimaryNavigationFragment(f)
                .commitNow()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar!!.setNavigationOnClickListener(::onNavigationClick)
        toolbar!!.setOnMenuItemClickListener(::onMenuItemClick)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view dies before the fragment does, so its listeners are detached and the reference
        // is dropped; later refreshes then see a null toolbar.
        toolbar!!.setOnMenuItemClickListener(null)
        toolbar!!.setNavigationOnClickListener(null)
        toolbar = null
    }

    override fun onDestroy() {
        super.onDestroy()
        childFragmentManager.removeOnBackStackChangedListener(backStackListener)
    }

    override fun onDetach() {
        super.onDetach()
        navigationIcon = null
    }

    override fun onStart() {
        super.onStart()
        refreshNavigationIcon()
        // The send-logs item is shown only while the registered log stream is a
        // RotatingFileOutputStream.
        toolbar!!.menu.findItem(R.id.menu_send_logs).isVisible =
            LogStreamRegistry.stream is RotatingFileOutputStream
        // An invitation that arrived while state was saved is shown here, once.
        pendingInvitationIntent?.let(::showInvitationFragment)
        pendingInvitationIntent = null
        // Paired with the unregister in onStop, so identification events that arrive while stopped
        // are not received.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(identificationEventReceiver, identificationEventReceiver.filter)
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(identificationEventReceiver)
    }

    /**
     * Unlike onCreate there is no action check here; processInvitation reports NOT_INVITATION for
     * a non-VIEW intent, which shows the link error toast.
     */
    override fun handleIntent(intent: Intent) {
        viewModel.processInvitation(intent) { result ->
            handleInvitationResult(intent, result)
        }
    }

    private fun handleInvitationResult(intent: Intent, result: NavigationViewModel.InvitationResult) = when (result) {
        InvitationResult.SUCCESS -> openInvitation(intent)
        InvitationResult.UNABLE_TO_SAVE -> showSaveError()
        InvitationResult.NOT_INVITATION -> showLinkError()
    }

    private fun openInvitation(intent: Intent) {
        // Defers instead of committing; the intent is shown on the next onStart.
        if (childFragmentManager.isStateSaved) {
            pendingInvitationIntent = intent
        } else {
            showInvitationFragment(intent)
        }
    }

    private fun showLinkError() {
        Toast.makeText(requireContext(), R.string.toast_cannot_open_link, Toast.LENGTH_SHORT).show()
    }

    private fun showSaveError() {
        Toast.makeText(requireContext(), R.string.toast_cannot_save_id_data, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * The toolbar arrow behaves like system back, so the dispatcher pops whichever back stack
     * handles it.
     */
    private fun onNavigationClick(@Suppress("UNUSED_PARAMETER") view: View) =
        requireActivity().onBackPressedDispatcher.onBackPressed()

    /**
     * Returning true marks the item as handled; false for unknown items leaves them to the
     * toolbar's default handling.
     */
    private fun onMenuItemClick(item: MenuItem) = when (item.itemId) {
        R.id.menu_about -> showAbout()
        R.id.menu_send_logs -> sendLogs()
        else -> false
    }

    private fun showAbout(): Boolean {
        AboutDialogFragment().show(childFragmentManager, AboutDialogFragment::class.java.name)
        return true
    }

    private fun sendLogs(): Boolean {
        // With no intent, a toast is shown and the click still counts as handled.
        val sendLogsIntent = viewModel.createLogsIntent() ?: run {
            Toast.makeText(requireContext(), R.string.toast_unable_to_send_logs, Toast.LENGTH_SHORT)
                .show()
            return true
        }
        try {
            // Throws ActivityNotFoundException when no app can take the intent; that case gets its
            // own toast.
            startActivity(sendLogsIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), R.string.toast_nowhere_to_send_logs, Toast.LENGTH_SHORT)
                .show()
        }
        return true
    }

    private fun refreshNavigationIcon() {
        // Back-stack listeners can fire while no view exists, between onDestroyView and onDestroy.
        if (toolbar == null) return
        toolbar!!.navigationIcon = if (hasBackStackRecursive(childFragmentManager)) navigationIcon else null
    }

    /**
     * Returns true as soon as any level down the primary-navigation chain has an entry. Example:
     * this manager has 0 entries, the primary child's manager has 1, so the result is true and the
     * arrow shows.
     */
    private fun hasBackStackRecursive(fm: FragmentManager): Boolean {
        if (hasBackStack(fm)) return true
        val child = fm.primaryNavigationFragment?.childFragmentManager ?: return false
        return hasBackStackRecursive(child)
    }

    private fun showInvitationFragment(intent: Intent) {
        // The non-null assertion relies on the container always holding a fragment from onCreate
        // on.
        val current = childFragmentManager.findFragmentById(R.id.fragment_container)!!
        // First, clear current screen if it's other one
        if (hasBackStack(childFragmentManager)) {
            // Showing the same invitation twice does nothing, which keeps the screen from being
            // rebuilt.
            if (current is InvitationFragment && current.invitationIntent == intent) return
            // Pops every entry back to and including the first one tagged TagCeil, leaving the
            // default screen. The pop is queued, and the transaction below runs after it.
            childFragmentManager.popBackStack(TagCeil, POP_BACK_STACK_INCLUSIVE)
        }
        // Second, show the invitation fragment
        val invitationFragment = invitationFragmentClass.newInstance()
        // The deep-link intent travels in the arguments, so invitationIntent can read it back
        // after recreation as well.
        invitationFragment.arguments = Bundle().apply { putParcelable(ArgInvitation, intent) }
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, invitationFragment)
            .setPrimaryNavigationFragment(invitationFragment)
            .addToBackStack(TagCeil)
            .commit()
    }

    private fun hasBackStack(fm: FragmentManager) = fm.backStackEntryCount > 0

    private val identificationEventReceiver = object : BroadcastReceiver() {
        val filter = IntentFilter(ActionIdentificationEvent)

        override fun onReceive(c: Context, intent: Intent?) {
            if (intent == null || intent.action != ActionIdentificationEvent) return

            val eventCode = intent.getIntExtra(ExtraEventCode, -1)
            // Only identification done switches to the unknown device screen. A missing extra reads
            // as -1 and is ignored.
            if (eventCode != Access.Delegate.EVENT_CODE_IDENTIFICATION_DONE) return

            // Unlike an invitation, this event is dropped rather than deferred when state is
            // saved.
            if (childFragmentManager.isStateSaved) return

            childFragmentManager.let {
                // Clear current screen
                if (it.backStackEntryCount > 0) {
                    val current = it.findFragmentById(R.id.fragment_container)
                    // Neither an open invitation nor an existing unknown device screen is replaced.
                    if (current is InvitationFragment) return
                    // Compares the exact class, so a subclass of the unknown-device screen would
                    // still be replaced.
                    if (current?.javaClass == unknownDeviceFragmentClass) return
                    it.popBackStack(TagCeil, POP_BACK_STACK_INCLUSIVE)
                }
                // Show unknown device fragment
                val unknownDeviceFragment = unknownDeviceFragmentClass.newInstance()
                it.beginTransaction()
                    .replace(R.id.fragment_container, unknownDeviceFragment)
                    .setPrimaryNavigationFragment(unknownDeviceFragment)
                    .addToBackStack(TagCeil)
                    .commit()
            }
        }
    }

    /**
     * Enter and exit slide forward on the Z axis, reenter and return backward. Its own child back
     * stack also refreshes the arrow through the parent, so the cast in the listener requires a
     * NavigationFragment as the direct parent; any other parent throws.
     */
    open class BaseFragment : Fragment {
        constructor() : super()
        constructor(@LayoutRes layoutId: Int) : super(layoutId)

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
            exitTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
            reenterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
            returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
            childFragmentManager.addOnBackStackChangedListener(backStackListener)
        }

        override fun onDestroy() {
            super.onDestroy()
            childFragmentManager.removeOnBackStackChangedListener(backStackListener)
        }

        private val backStackListener = FragmentManager.OnBackStackChangedListener {
            (requireParentFragment() as NavigationFragment).refreshNavigationIcon()
        }
    }

    open class InvitationFragment : BaseFragment {
        constructor() : super()
        constructor(@LayoutRes layoutId: Int) : super(layoutId)

        /**
         * Throws when the arguments are missing or lack the intent, so it only works for fragments
         * created by showInvitationFragment.
         */
        val invitationIntent: Intent
            get() = requireArguments().getParcelable(ArgInvitation)!!

        /**
         * Lets an invitation screen close itself and every screen pushed above the floor,
         * returning to the default screen.
         */
        protected fun popToCeil() {
            parentFragmentManager.popBackStack(TagCeil, POP_BACK_STACK_INCLUSIVE)
        }
    }

    companion object {
        private const val ActionIdentificationEvent = "ActionIdentificationEvent"
        private const val ExtraEventCode = "ExtraEventCode"
        /**
         * Shared back-stack name for every pushed screen; an inclusive pop by this name always
         * clears down to the default screen.
         */
        private const val TagCeil = "Ceil"

        private val invitationFragmentClass: Class<out InvitationFragment> =
            InvitationOpenActivity::class.java
        private val unknownDeviceFragmentClass: Class<out BaseFragment> =
            UnknownDeviceActivity::class.java
        private val defaultFragmentClass: Class<out BaseFragment> =
            OnboardingContainerFragment::class.java

        /**
         * Bundle key under which showInvitationFragment stores the intent and invitationIntent
         * reads it.
         */
        private val ArgInvitation = NavigationFragment::class.java.`package`.toString() + ".ArgInvitation"
    }
}
