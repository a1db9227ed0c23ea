/*
 * Preloads nine Lottie animations and, when Bluetooth is available, starts a separately packaged
 * BLE client, then tells registered listeners when everything is in place. initialize() starts
 * each raw-resource load. Each success callback stores its composition in DependencyRegistry and
 * calls notifyListeners(), which stays silent until isReady() finds every composition stored and
 * the client, if there is one, available. State is split between this singleton and
 * DependencyRegistry, so readiness can only become true after initialize() has run. Listeners may
 * be notified more than once, because every callback after the point of readiness notifies again.
 */
package app.about

import android.content.Context
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieListener
import com.mellelor.accessapp.R

object StartupLottieController {
    /**
     * Contract for the loader found by reflection. start() reports back through onError, where a
     * null argument counts as success, and isAvailable() feeds into isReady().
     */
    interface BleClient {
        fun start(context: Context, onError: (Throwable?) -> Unit)
        fun isAvailable(): Boolean
    }

    /**
     * Insertion-ordered and free of duplicates, so a listener added twice is still called once per
     * notification, in registration order.
     */
    private val listeners = linkedSetOf<Listener>()
    /**
     * Stays null when Bluetooth is unavailable, which isReady() treats as nothing to wait for.
     */
    private var client: BleClient? = null

    /**
     * Any failed composition load rethrows from the failure callback, with the cause wrapped in
     * IllegalStateException.
     */
    private val resErrorHandler = LottieListener<Throwable> { throw IllegalStateException(it) }
    private fun onResIdleLoaded(composition: LottieComposition) {
        DependencyRegistry.setReaderIdle(composition)
        notifyListeners()
    }

    private fun onResWavesLoaded(composition: LottieComposition) {
        DependencyRegistry.setReaderWaves(composition)
        notifyListeners()
    }

    private fun onResReaderDoneLoaded(composition: LottieComposition) {
        DependencyRegistry.setReaderDone(composition)
        notifyListeners()
    }

    private fun onResErrorLoaded(composition: LottieComposition) {
        DependencyRegistry.setReaderError(composition)
        notifyListeners()
    }

    private fun onResAddPersonLoaded(composition: LottieComposition) {
        DependencyRegistry.setAddPerson(composition)
        notifyListeners()
    }

    private fun onResContactAdminLoaded(composition: LottieComposition) {
        DependencyRegistry.setContactAdmin(composition)
        notifyListeners()
    }

    private fun onResDoneLoaded(composition: LottieComposition) {
        DependencyRegistry.setDone(composition)
        notifyListeners()
    }

    private fun onResOpenMailLoaded(composition: LottieComposition) {
        DependencyRegistry.setOpenMail(composition)
        notifyListeners()
    }

    private fun onResSendEmailLoaded(composition: LottieComposition) {
        DependencyRegistry.setSendEmail(composition)
        notifyListeners()
    }

    private fun notifyListeners() {
        if (!isReady()) return

        // Iterates over a copy so that onChanged() can add or remove listeners without disturbing
        // the loop.
        listeners.toList().forEach(Listener::onChanged)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * All nine compositions must be present. The client condition passes when there is no client
     * or when it reports available, so without Bluetooth readiness depends on the animations
     * alone.
     */
    fun isReady(): Boolean {
        return DependencyRegistry.getReaderIdle() != null &&
            DependencyRegistry.getReaderWaves() != null &&
            DependencyRegistry.getReaderDone() != null &&
            DependencyRegistry.getReaderError() != null &&
            DependencyRegistry.getAddPerson() != null &&
            DependencyRegistry.getContactAdmin() != null &&
            DependencyRegistry.getDone() != null &&
            DependencyRegistry.getOpenMail() != null &&
            DependencyRegistry.getSendEmail() != null &&
            (client == null || client!!.isAvailable())
    }

    /**
     * The loads finish asynchronously in no fixed order, which is why every callback re-checks
     * readiness instead of counting completions.
     */
    fun initialize(context: Context) {
        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_reader_idle)
            .addListener(::onResIdleLoaded)
            .addFailureListener(resErrorHandler)

        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_reader_waves)
            .addListener(::onResWavesLoaded)
            .addFailureListener(resErrorHandler)

        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_reader_done)
            .addListener(::onResReaderDoneLoaded)
            .addFailureListener(resErrorHandler)

        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_reader_error)
            .addListener(::onResErrorLoaded)
            .addFailureListener(resErrorHandler)

        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_add_person)
            .addListener(::onResAddPersonLoaded)
            .addFailureListener(resErrorHandler)

        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_contact_admin)
            .addListener(::onResContactAdminLoaded)
            .addFailureListener(resErrorHandler)

        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_done)
            .addListener(::onResDoneLoaded)
            .addFailureListener(resErrorHandler)

        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_open_mail)
            .addListener(::onResOpenMailLoaded)
            .addFailureListener(resErrorHandler)

        LottieCompositionFactory.fromRawRes(context, R.raw.lottie_send_email)
            .addListener(::onResSendEmailLoaded)
            .addFailureListener(resErrorHandler)

        val capabilities = AccessCapabilities.getInstance(context)

        if (capabilities.isBluetoothAvailable()) {
            // The BLE loader lives in a separate module, so it is looked up by name.
            val clientClass = Class.forName("com.mellelor.accessapp.ble.StartupLottieLoader") as Class<BleClient>
            // Prefers the Kotlin object instance and falls back to the static INSTANCE field that
            // a Kotlin object exposes to Java reflection.
            client = clientClass.kotlin.objectInstance ?: clientClass.getDeclaredField("INSTANCE").get(null) as BleClient

            // A client error is rethrown. Otherwise readiness is checked again, since the client
            // may be the last piece to finish.
            client!!.start(context) { error ->
                if (error != null) {
                    throw IllegalStateException(error)
                }
                notifyListeners()
            }
        }
    }

    fun interface Listener {
        fun onChanged()
    }
}
