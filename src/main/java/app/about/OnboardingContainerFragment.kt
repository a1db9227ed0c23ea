/*
 * Hosts the onboarding screens in R.id.content, choosing among a selection screen, a Bluetooth or
 * NFC enable flow, an unsupported-device screen and IdentificationStatusFragment from
 * AccessCapabilities, adapter states and Bluetooth permissions. onAttach captures the checker and
 * the adapters, and onCreate commits the first child synchronously under tag "Root". onResume
 * registers a receiver and re-resolves, and relevant adapter broadcasts then do the same. Children
 * open a flow through onFlowSelected, which pushes it onto the child back stack;
 * updateFlowFragment pops the flow once identification becomes the target.
 */
package app.about

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.identification.IdentificationStatusFragment
import com.google.android.material.transition.MaterialContainerTransform
import com.google.android.material.transition.MaterialElevationScale
import com.google.android.material.transition.MaterialSharedAxis
import com.mellelor.accessapp.R

class OnboardingContainerFragment :
    NavigationFragment.BaseFragment(R.layout.empty_container) {

    enum class AccessMethod {
        BLUETOOTH,
        NFC
    }

    // Re-evaluates the shown flow when Bluetooth is switched on/off or the NFC adapter state changes.
    private val flowChangeReceiver = object : BroadcastReceiver() {
        private val actions: Set<String> = setOf(
            "android.bluetooth.adapter.action.STATE_CHANGED",
            "android.nfc.action.ADAPTER_STATE_CHANGED"
        )
        // Built from the same set that onReceive checks, so the registered actions and the
        // accepted ones stay identical.
        val intentFilter: IntentFilter = IntentFilter().apply {
            actions.forEach { addAction(it) }
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            if (!actions.contains(intent?.action)) return
            if ("android.bluetooth.adapter.action.STATE_CHANGED" == intent?.action) {
                // The Int.MIN_VALUE default means a missing extra matches neither case. The
                // intermediate turning-on and turning-off states are also ignored, so only settled
                // states trigger re-resolution.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    updateFlowFragment()
                }
                return
            }
            updateFlowFragment()
        }
    }
    /**
     * These are set in onAttach and cleared in onDetach. The helpers below dereference them with
     * !!, so they may only be called while the fragment is attached.
     */
    private var nfcAdapter: NfcAdapter? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var accessCapabilities: AccessCapabilities? = null

    /**
     * Each class is resolved on first access and then reused. If Class.forName throws, lazy stores
     * nothing and the lookup runs again on the next access.
     */
    companion object FlowClassRegistry {

        private val selectionFragmentClass: Class<out FlowBaseFragment> by lazy {
            OnboardingFlowSelectionFragment::class.java
        }

        // The flow fragments are looked up by class name.
        private val bluetoothFlowClass: Class<out FlowFragment> by lazy {
            Class.forName("onboarding.bluetooth.BluetoothOnboardingFragment") as Class<out FlowFragment>
        }

        private val nfcFlowClass: Class<out FlowFragment> by lazy {
            Class.forName("onboarding.nfc.NfcOnboardingFragment") as Class<out FlowFragment>
        }

        private val unsupportedDeviceClass: Class<out Fragment> by lazy {
            UnsupportedDeviceFragment::class.java
        }

        private val identificationClass: Class<out FlowHostFragment> by lazy {
            IdentificationStatusFragment::class.java
        }
    }

    private val FragmentManager.currentFragment: Fragment?
        get() = findFragmentById(R.id.content)

    // Returns null when the container already shows a fragment of the expected class.
    private fun differentOrNull(expected: Class<out Fragment>, actual: Fragment?): Class<out Fragment>? {
        return if (expected === actual?.javaClass) null else expected
    }

    /**
     * Needs onAttach to have run. One method available: its enable flow until usable, then
     * identificationClass. Neither: unsupportedDeviceClass. Both: identificationClass if either is
     * usable, else the selection screen. Null keeps the current child.
     */
    private fun resolveTargetFragmentClass(): Class<out Fragment>? {
        // identificationFragment is the tagged base child and child is whatever occupies
        // R.id.content. They differ while an untagged flow pushed by showFlowFragment covers the
        // base.
        val identificationFragment = childFragmentManager.findFragmentByTag("Root")
        val child = childFragmentManager.currentFragment
        return if (!accessCapabilities!!.isBluetoothAvailable() || !accessCapabilities!!.isNfcAvailable()) {
            val targetClass = if (accessCapabilities!!.isBluetoothAvailable()) {
                if (!hasBluetoothPermission() || !isBluetoothEnabled()) bluetoothFlowClass
                else identificationClass
            } else {
                if (!accessCapabilities!!.isNfcAvailable()) unsupportedDeviceClass
                else if (!isNfcEnabled()) nfcFlowClass
                else identificationClass
            }
            differentOrNull(targetClass, child)
        } else {
            // Because && binds tighter than ||, this reads as (Bluetooth permitted and enabled) or
            // NFC enabled.
            if (hasBluetoothPermission() && isBluetoothEnabled() || isNfcEnabled()) {
                // Example: both methods are available, Bluetooth is on and permitted, NFC is off,
                // and the user opened the NFC flow over the identification screen. Here
                // differentOrNull with the child's own class gives null, so the flow stays. Once
                // NFC is on, all checks pass, identificationClass is returned and
                // updateFlowFragment pops the flow.
                if (child is FlowFragment && identificationFragment?.javaClass == identificationClass && (!hasBluetoothPermission() || !isBluetoothEnabled() || !isNfcEnabled())) {
                    differentOrNull(child.javaClass, child)
                } else {
                    differentOrNull(identificationClass, child)
                }
            } else {
                differentOrNull(selectionFragmentClass, child)
            }
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter!!.isEnabled
    }

    /**
     * API 31 (S) and above require both BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while older releases
     * are checked through location permission.
     */
    private fun hasBluetoothPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) hasBluetoothScanAndConnectPermissions()
        else hasLocationPermission()
    }

    private fun hasBluetoothScanAndConnectPermissions(): Boolean {
        val bluetoothScanGranted = ContextCompat.checkSelfPermission(requireContext(), "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
        val bluetoothConnectGranted = ContextCompat.checkSelfPermission(requireContext(), "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
        return bluetoothScanGranted && bluetoothConnectGranted
    }

    private fun isNfcEnabled(): Boolean {
        return nfcAdapter!!.isEnabled
    }

    private fun hasLocationPermission(): Boolean {
        // Fine location is checked from API 29 (Q) on, and coarse location below it.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "android.permission.ACCESS_FINE_LOCATION"
        else "android.permission.ACCESS_COARSE_LOCATION"
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Reached only through onFlowSelected in the nested base classes. The new flow replaces
     * R.id.content untagged and goes on the back stack, so Back returns to the previous child, and
     * the tapped view is mapped to the method's transition name.
     */
    private fun showFlowFragment(view: View, method: AccessMethod) {
        val flowClass = when (method) {
            AccessMethod.BLUETOOTH -> bluetoothFlowClass
            AccessMethod.NFC -> nfcFlowClass
        }
        val flowFragment = flowClass.newInstance()
        childFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.content, flowFragment)
            .addSharedElement(
                view,
                getString(
                    when (method) {
                        AccessMethod.BLUETOOTH -> R.string.bluetooth_shared_element_container
                        AccessMethod.NFC -> R.string.nfc_shared_element_container
                    }
                )
            )
            .setPrimaryNavigationFragment(flowFragment)
            .addToBackStack(null)
            .commit()
    }

    private fun updateFlowFragment() {
        val targetClass = resolveTargetFragmentClass() ?: return
        // A pushed flow sits on the back stack above the base child. Popping it synchronously
        // before the tag check lets that check see the restored base fragment.
        if (childFragmentManager.backStackEntryCount > 0 && targetClass == identificationClass) {
            childFragmentManager.popBackStackImmediate()
        }
        val child = childFragmentManager.findFragmentByTag("Root")
        // Avoids re-creating a base child of the same class, for example after the pop has
        // revealed an identification screen already in place.
        if (child?.javaClass == targetClass) return
        val fragment = targetClass.newInstance()
        childFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.content, fragment, "Root")
            .setPrimaryNavigationFragment(fragment)
            .commit()
    }

    override fun onPause() {
        super.onPause()
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        requireContext().unregisterReceiver(flowChangeReceiver)
    }

    override fun onResume() {
        super.onResume()
        requireContext().registerReceiver(flowChangeReceiver, flowChangeReceiver.intentFilter)
        // Re-resolves after registering, so changes made while paused, such as enabling Bluetooth
        // in settings or granting a permission, are picked up.
        updateFlowFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        accessCapabilities = AccessCapabilities.getInstance(context)
        val bluetoothManager = ContextCompat.getSystemService(context, BluetoothManager::class.java)
        bluetoothAdapter = bluetoothManager?.adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the child manager restores the children itself, so the first child is
        // added only on a fresh start. With no child yet, differentOrNull never returns null, so
        // the !! below holds, and commitNow places the child before onResume resolves again.
        if (savedInstanceState == null) {
            val targetClass = resolveTargetFragmentClass()
            val fragment = targetClass!!.newInstance()
            childFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.content, fragment, "Root")
                .setPrimaryNavigationFragment(fragment)
                .commitNow()
        }
    }

    override fun onDetach() {
        super.onDetach()
        nfcAdapter = null
        bluetoothAdapter = null
        accessCapabilities = null
    }

    /**
     * Base for the selection screen; its exit and reenter use elevation-scale transitions while a
     * flow covers it and after the flow returns.
     */
    open class FlowBaseFragment : Fragment {
        constructor() : super()
        constructor(contentLayoutId: Int) : super(contentLayoutId)

        /**
         * Requires this fragment to be a direct child of OnboardingContainerFragment:
         * requireParentFragment throws without a parent, and the cast fails under any other
         * parent.
         */
        protected fun onFlowSelected(view: View, method: AccessMethod) {
            (requireParentFragment() as OnboardingContainerFragment).showFlowFragment(view, method)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            exitTransition = MaterialElevationScale(false)
            reenterTransition = MaterialElevationScale(true)
        }
    }

    /**
     * Base for the Bluetooth and NFC flows; the shared element enters and returns with a container
     * transform, and leaving moves back along the Z axis.
     */
    open class FlowFragment : Fragment {
        constructor() : super()
        constructor(contentLayoutId: Int) : super(contentLayoutId)

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            sharedElementEnterTransition = MaterialContainerTransform()
            sharedElementReturnTransition = MaterialContainerTransform()
            returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
        }
    }

    /**
     * Has the same transitions and flow entry point as FlowBaseFragment.
     * IdentificationStatusFragment is typed as this class, so it can open a flow over itself.
     */
    open class FlowHostFragment : Fragment {
        constructor() : super()
        constructor(contentLayoutId: Int) : super(contentLayoutId)

        protected fun onFlowSelected(view: View, method: AccessMethod) {
            (requireParentFragment() as OnboardingContainerFragment).showFlowFragment(view, method)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            exitTransition = MaterialElevationScale(false)
            reenterTransition = MaterialElevationScale(true)
        }
    }
}
