/*
 * Hosts a three-step flow inside an empty container, with each step a fragment that slides along
 * the X axis. When the host is first created, it puts step one into R.id.content. The button on
 * each of the first two steps replaces the current step with the next one and adds that
 * transaction to the back stack, so Back walks the steps in reverse. The last step opens an email
 * app instead of adding another step. Each step takes its button in onViewCreated and releases it
 * in onDestroyView, so those two callbacks must stay paired.
 */
package app.about

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.google.android.material.transition.MaterialSharedAxis
import com.mellelor.accessapp.R

class UnknownDeviceActivity : NavigationFragment.BaseFragment(R.layout.empty_container) {
    /**
     * Shared base so that every step uses the same shared-axis motion.
     */
    open class BaseFlowFragment : Fragment {
        constructor() : super()
        constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Forward motion applies on enter and exit, backward on reenter and return, so popping
            // a step slides the opposite way.
            enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
            exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
            reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
            returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        }
    }

    class FlowStepOneFragment : BaseFlowFragment(R.layout.unknown_device_flow_1) {
        /**
         * Held only while the view exists; onDestroyView clears it so the fragment keeps no
         * reference to a destroyed view.
         */
        private var nextButton: Button? = null

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            nextButton = view.findViewById(R.id.button_next)
            nextButton!!.setOnClickListener(::onNextClicked)
        }

        override fun onDestroyView() {
            super.onDestroyView()

            nextButton!!.setOnClickListener(null)
            nextButton = null
        }

        /**
         * parentFragmentManager is the host's child manager, so the step replaces itself inside
         * the host's content container. Marking the new step as primary routes back handling
         * through it, and addToBackStack(null) lets Back return here with the reverse slide.
         */
        private fun onNextClicked(view: View) {
            val next = FlowStepTwoFragment()
            parentFragmentManager.beginTransaction()
                .replace(R.id.content, next)
                .setPrimaryNavigationFragment(next)
                .addToBackStack(null)
                .commit()
        }
    }

    class FlowStepTwoFragment : BaseFlowFragment(R.layout.unknown_device_flow_2) {
        private var gotItButton: Button? = null

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            gotItButton = view.findViewById(R.id.got_message_button)
            gotItButton!!.setOnClickListener(::onGotItClicked)
        }

        override fun onDestroyView() {
            super.onDestroyView()

            gotItButton!!.setOnClickListener(null)
            gotItButton = null
        }

        /**
         * Same pattern as step one, so by step three there are two back-stack entries, and two
         * Back presses return to step one.
         */
        private fun onGotItClicked(view: View) {
            val next = FlowStepThreeFragment()
            parentFragmentManager.beginTransaction()
                .replace(R.id.content, next)
                .setPrimaryNavigationFragment(next)
                .addToBackStack(null)
                .commit()
        }
    }

    class FlowStepThreeFragment : BaseFlowFragment(R.layout.unknown_device_flow_3) {
        private var openMailButton: Button? = null

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            openMailButton = view.findViewById(R.id.open_mail_button)
            openMailButton!!.setOnClickListener(::onOpenMailClicked)
        }

        override fun onDestroyView() {
            super.onDestroyView()

            openMailButton!!.setOnClickListener(null)
            openMailButton = null
        }

        private fun onOpenMailClicked(view: View) {
            // Asks the system for the main entry of an app in the email category, the same target
            // as opening the mail app from a launcher. FLAG_ACTIVITY_NEW_TASK runs it in its own
            // task rather than on top of this one.
            val selectorIntent = Intent.makeMainSelectorActivity(
                Intent.ACTION_MAIN,
                Intent.CATEGORY_APP_EMAIL
            )

            selectorIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(selectorIntent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skipped when restoring, because the fragment manager brings back the current step and
        // its back stack itself. commitNow makes step one present before onCreate returns.
        if (savedInstanceState == null) {
            val fragment = FlowStepOneFragment()
            childFragmentManager.beginTransaction()
                .replace(R.id.content, fragment)
                .setPrimaryNavigationFragment(fragment)
                .commitNow()
        }
    }
}
