/*
 * Hosts one onboarding step at a time in R.id.content and picks it from live device state. On
 * Android 12 and above it checks scan and connect permission and then the adapter. Below that it
 * checks location permission and then the adapter. The check runs when the view is first created,
 * on every resume, on Bluetooth or location-mode broadcasts while resumed, and when a child step
 * calls refreshStep. It swaps the child with a shared-axis slide whose direction comes from
 * priorityOf. When nothing is missing it leaves the current child in place.
 */
package onboarding.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.about.OnboardingContainerFragment
import com.mellelor.accessapp.ble.R
import com.google.android.material.transition.MaterialSharedAxis

class BluetoothOnboardingFragment : OnboardingContainerFragment.FlowFragment(R.layout.bluetooth_onboarding) {

    private var bluetoothManager:BluetoothManager? = null

    private val stateReceiver=StateReceiver()

    private inner class StateReceiver : BroadcastReceiver()
    {
        // The location-mode action is registered on every API level. On Android 12 and above it
        // only triggers a recheck, because location is not a step there.
        val filter=IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.MODE_CHANGED_ACTION)
        }


        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action!=BluetoothAdapter.ACTION_STATE_CHANGED&&intent?.action!=LocationManager.MODE_CHANGED_ACTION)
                return

            switchToRequiredFragment()
        }
    }

    // Step order used to pick the transition direction; the enable step comes last
    private fun priorityOf(fragmentClass: Class<out Fragment>):Int
    {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            when (fragmentClass)
            {
                // Values must be distinct per step. The two branches mirror the two step sequences
                // in requiredFragmentClass.
                bluetoothPermissionFragmentClass->1
                enableFragmentClass      ->   0

                else -> error("Unknown fragment class $fragmentClass")
            }
        }
        else
        {
            when (fragmentClass)
            {
                locationFragmentClass    ->   1
                enableFragmentClass      ->   0

                else -> error("Unknown fragment class $fragmentClass")
            }
        }
    }

    /**
     * Returns the first unmet requirement in order, permission before adapter. A null result means
     * no step is needed.
     */
    private fun requiredFragmentClass(): Class<out Fragment>? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (!hasScanAndConnectPermission())
                return bluetoothPermissionFragmentClass

            if (!isBluetoothEnabled())
                return enableFragmentClass

            return null
        }
        else
        {
            if (!hasLocationPermission())
            {
                return locationFragmentClass
            }

            if (!isBluetoothEnabled())
            {
                return enableFragmentClass
            }

            return null
        }

    }

    /**
     * Must name the same permission that LocationPermissionFragment requests. Otherwise a grant
     * there would never satisfy hasLocationPermission, and the step would not advance.
     */
    private val locationPermission
            get()=  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                Manifest.permission.ACCESS_COARSE_LOCATION
            }

    private fun hasLocationPermission() =ContextCompat.checkSelfPermission(requireContext(),locationPermission) == PackageManager.PERMISSION_GRANTED

    /**
     * Both must be granted. Granting only one still counts as missing, so the permission step
     * stays.
     */
    private fun hasScanAndConnectPermission() = ContextCompat.checkSelfPermission(requireContext(),Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED  &&
                                                    ContextCompat.checkSelfPermission(requireContext(),Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /**
     * Throws if the manager was not obtained in onAttach, was cleared in onDetach, or the device
     * has no adapter.
     */
    private fun isBluetoothEnabled() = bluetoothManager!!.adapter!!.isEnabled

    private fun switchToRequiredFragment()
    {
        // Requires that onCreate has already placed a child. Otherwise the !! throws.
        val currentFragment = childFragmentManager.findFragmentById(R.id.content)!!
        val currentFragmentClass = currentFragment::class.java
        // Returning when nothing is required keeps the last step on screen instead of clearing the
        // container.
        val requiredFragmentClass = requiredFragmentClass()?:return
        if(currentFragmentClass==requiredFragmentClass) return

        val currentPriority=priorityOf(currentFragmentClass)
        val requiredPriority=priorityOf(requiredFragmentClass)

        // Reflection needs a public no-argument constructor, which each step class has.
        val requiredFragmentInstance=requiredFragmentClass.newInstance()

        // Example: permission step (1) to enable step (0) gives 1 >= 0, so true is passed as the
        // forward flag. If permission is later revoked while the enable step shows, 0 >= 1 gives
        // false, and the slide runs the other way.
        val toLeft=currentPriority>=requiredPriority
        currentFragment.exitTransition = (MaterialSharedAxis(MaterialSharedAxis.X, toLeft))
        requiredFragmentInstance.enterTransition = (MaterialSharedAxis(MaterialSharedAxis.X,  toLeft))

        // commitNow applies the swap synchronously, so a following broadcast or refreshStep sees
        // the new child when it compares classes.
        childFragmentManager.beginTransaction().replace(R.id.content, requiredFragmentInstance).setPrimaryNavigationFragment(requiredFragmentInstance).commitNow()
    }

    override fun onResume() {
        super.onResume()

        // Changes made while paused, such as in the system enable dialog or in settings, are
        // caught here rather than by broadcast, because the receiver is unregistered then.
        switchToRequiredFragment()
        requireContext().registerReceiver(stateReceiver,stateReceiver.filter)
    }

    override fun onPause() {
        super.onPause()

        // Must stay paired with the registration in onResume; unregistering a receiver that was
        // not registered throws.
        requireContext().unregisterReceiver(stateReceiver)
    }

    companion object
    {
        private val bluetoothPermissionFragmentClass=BluetoothPermissionFragment::class.java
        private val enableFragmentClass=BluetoothEnableFragment::class.java
        private val locationFragmentClass=LocationPermissionFragment::class.java
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        bluetoothManager=ContextCompat.getSystemService(context, BluetoothManager::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only on first creation. After recreation, the child fragment manager restores the child
        // that was shown.
        if(savedInstanceState==null)
        {
            // Assumes at least one step is pending when this fragment is created. If every
            // requirement is met, the !! throws.
            val firstFragmentClass = requiredFragmentClass()!!
            val firstFragment= firstFragmentClass.newInstance()

            childFragmentManager.beginTransaction().replace(R.id.content,firstFragment).setPrimaryNavigationFragment(firstFragment).commitNow()
        }
    }

    override fun onDetach() {
        super.onDetach()

        bluetoothManager=null
    }

    open class BaseOnboardingFragment : Fragment {

        constructor(@LayoutRes layoutId: Int):super(layoutId)

        constructor():super()
        /**
         * Child steps call this after a grant. The cast requires that the parent is
         * BluetoothOnboardingFragment.
         */
        protected fun refreshStep() {
            (requireParentFragment() as BluetoothOnboardingFragment).switchToRequiredFragment()
        }
    }
}
