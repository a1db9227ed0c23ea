/*
 * Runs a two-step invitation flow inside this host fragment: a send-email screen, then a begin
 * screen. The host puts SendEmailFragment into its own child container on first creation. Pressing
 * send parses the host's invitationIntent, opens an email chooser addressed to the invitation's
 * server email, and on success pushes BeginFragment onto the same back stack. Pressing begin calls
 * finishFlow, which hands control to popToCeil. Both children reach the host through
 * requireParentFragment, so they must only be added to this host's child fragment manager.
 */
package app.invitation.open

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.about.IdentifierProvider
import app.about.NavigationFragment
import logging.AppLogger
import com.dralevel.android.accessframework.DeepLinkParser
import com.mellelor.accessapp.R
import com.google.android.material.transition.MaterialSharedAxis

class InvitationOpenActivity : NavigationFragment.InvitationFragment(R.layout.empty_container) {
    companion object {
        @JvmStatic
        private fun finishFlow(fragment: InvitationOpenActivity) {
            fragment.popToCeil()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the child fragment manager restores whichever step was showing. The
        // first step is added only when there is no saved state; otherwise it would replace a
        // restored BeginFragment.
        if (savedInstanceState == null) {
            val newFragment = SendEmailFragment()
            childFragmentManager
                    .beginTransaction()
                    .replace(R.id.content, newFragment)
                    .setPrimaryNavigationFragment(newFragment)
                    .commitNowAllowingStateLoss()
        }
    }

    class BeginFragment : Fragment(R.layout.invitation_open_flow_2) {
        private var beginButton: Button? = null

        private fun onBeginClicked(view: View) {
            // The cast holds only while this fragment sits in the host's child manager.
            finishFlow(requireParentFragment() as InvitationOpenActivity)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            beginButton = view.findViewById(R.id.button_begin)
            beginButton!!.setOnClickListener { v -> onBeginClicked(v) }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Enter moves forward and return moves backward along X, matching SendEmailFragment's
            // exit and reenter so the two steps slide as a pair.
            enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
            returnTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        }

        override fun onDestroyView() {
            super.onDestroyView()

            // The fragment can outlive its view while on the back stack, so the listener and the
            // button reference are dropped here and set again in onViewCreated.
            beginButton!!.setOnClickListener(null)
            beginButton = null
        }
    }

    class SendEmailFragment : Fragment(R.layout.invitation_open_flow_1) {
        private var sendButton: Button? = null
        private var identifierProvider: IdentifierProvider? = null

        private fun onSendEmailClicked(view: View) {
            val newFragment: Fragment
            val intent = (requireParentFragment() as InvitationOpenActivity).invitationIntent
            // Only ActivityNotFoundException is caught below, so a missing invitation or a missing
            // serverEmail key ends the click in an uncaught RuntimeException.
            val invitationInfo = DeepLinkParser.parseInvitation(intent) ?: throw RuntimeException("Impossible to retrieve server info from invitation intent")
            val replyEmail = invitationInfo.getString("serverEmail") ?: throw RuntimeException("Reply email address is null")
            val emailText = DeepLinkParser.makeReplyEmailText(intent, identifierProvider!!.getIdentifier())
            val sendEmailIntent = Intent(Intent.ACTION_SENDTO)
            // Subject and body are percent-encoded with Uri.encode so spaces or an ampersand in
            // them cannot break the query; for example a body of "a b" becomes "a%20b".
            sendEmailIntent.data = Uri.parse("mailto:$replyEmail?subject=${Uri.encode(getString(R.string.email_subject))}&body=${Uri.encode(emailText?.toString())}")

            try {
                startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.chooser_title_send_email)))
                // BeginFragment is pushed only after the chooser starts, so when no email app
                // exists the user stays on this step and sees a toast.
                newFragment = BeginFragment()
                // parentFragmentManager is the host's child manager, so this replaces the same
                // R.id.content container, and addToBackStack lets Back return to the send step.
                parentFragmentManager
                        .beginTransaction()
                        .replace(R.id.content, newFragment)
                        .setPrimaryNavigationFragment(newFragment)
                        .addToBackStack(null)
                        .commit()
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(requireContext(), R.string.toast_no_email_clients, Toast.LENGTH_SHORT).show()
                AppLogger.error("InvitationOpenFlowFragment", "", ex)
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            sendButton = view.findViewById(R.id.button_send_mail)
            sendButton!!.setOnClickListener { v -> onSendEmailClicked(v) }
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)

            // identifierProvider lives from onAttach to onDetach. Clicks only arrive in between,
            // which the !! in onSendEmailClicked relies on.
            identifierProvider = IdentifierProvider.getInstance(context)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
            exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        }

        override fun onDestroyView() {
            super.onDestroyView()

            sendButton!!.setOnClickListener(null)
            sendButton = null
        }

        override fun onDetach() {
            super.onDetach()

            identifierProvider = null
        }
    }

}
