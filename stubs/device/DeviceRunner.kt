package device

import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.cardemulation.HostApduService
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.mellelor.accessapp.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import reader.BleReader
import reader.NfcReader
import server.AccessServer

/**
 * Stand-in for the phone and the person holding it (not part of the app): sets the phone up,
 * starts the app the way the launcher does and carries out a script of what a person does,
 * printing what the screen shows. Robolectric is the Android host; this class does only the
 * host's part (services started and bound, permission and enable answers, system broadcasts).
 *
 * Run: `mvn -q test -Pdevice -Dscript=FILE`; the commands are listed in the README.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceRunner {
    private val out = StringBuilder()
    private var errors = 0
    private var androidIdSet = false
    private var activity: ActivityController<MainActivity>? = null
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var boundServices = 0
    private val unbound = HashSet<String>()
    private var hceService: ServiceController<HostApduService>? = null
    private var toastsSeen = 0
    private var lastPattern: LongArray? = null
    private val events = ArrayList<String>()
    private var lastPermissionRequest: Intent? = null
    private var lastEnableRequest: Intent? = null

    private val app by lazy {
        // Android keeps ANDROID_ID fixed for an app on a device, but here, unless android-id comes
        // first, each run gets a new random 16-character hex value.
        if (!androidIdSet) setAndroidId((1..16).map { "0123456789abcdef".random() }.joinToString(""))
        RuntimeEnvironment.getApplication()
    }

    @Test
    fun run() {
        val script = System.getProperty("script") ?: error("No script: pass -Dscript=FILE")
        var count = 0
        for (raw in File(script).readLines()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            count++
            println("> $line")
            try {
                execute(line.split(Regex("\\s+")))
                settle()
            } catch (e: Throwable) {
                fail("${e.javaClass.simpleName}: ${e.message}")
            }
            print(out)
            out.setLength(0)
        }
        println("done: $count commands, $errors errors")
    }

    private fun say(text: String) {
        out.append(text).append('\n')
    }

    private fun fail(text: String) {
        errors++
        say("error: $text")
    }

    private fun execute(words: List<String>) {
        val args = words.drop(1)
        // Any command but android-id needs the phone up, and the app process with it.
        if (words[0] != "android-id") app
        when (words[0]) {
            "android-id" -> setAndroidId(args[0])
            "features" -> features(args)
            "bluetooth" -> bluetooth(onOff(args))
            "nfc" -> nfc(onOff(args))
            "grant" -> shadowOf(app).grantPermissions(*args.map(::permission).toTypedArray())
            "deny" -> shadowOf(app).denyPermissions(*args.map(::permission).toTypedArray())
            "locked" -> shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(yesNo(args))
            "secure" -> shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(yesNo(args))
            "launch" -> launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            "link" -> link(args[0])
            "invite" -> link(AccessServer.invitationLink(args[0], NfcReader.hexBytes(args[1]), NfcReader.hexBytes(args[2]), args[3], args[4].toInt(), args[5].toInt()))
            "reader-nfc" -> readerNfc(args)
            "reader-ble" -> readerBle(args)
            "tap" -> tap(args[0])
            "tap-text" -> tapText(args.joinToString(" "))
            "menu" -> menu(args[0])
            "back" -> back()
            "answer" -> answer(args)
            "notification" -> notificationAction(args.joinToString(" "))
            "wait" -> waitFor(args[0].toLong())
            "screen" -> screen()
            "events" -> printEvents()
            "files" -> app.filesDir.walkTopDown().filter { it.isFile }.forEach {
                say("${it.relativeTo(app.filesDir)} ${it.length()}")
            }
            "shot" -> shot(args[0])
            else -> fail("unknown command: ${words[0]}")
        }
    }

    /** Time passes on the main looper's clock and, up to 10 s, for the app's background work too. */
    private fun waitFor(ms: Long) {
        val end = System.currentTimeMillis() + ms.coerceAtMost(10_000)
        // The main looper's clock moves by the full amount, but background threads get at most 10
        // s of real time, so wait 60000 moves that clock 60 s and lets threads run only 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun onOff(args: List<String>) = when (args.firstOrNull()) {
        "on" -> true
        "off" -> false
        else -> throw IllegalArgumentException("say on or off")
    }

    private fun yesNo(args: List<String>) = when (args.firstOrNull()) {
        "yes" -> true
        "no" -> false
        else -> throw IllegalArgumentException("say yes or no")
    }

    private fun permission(name: String) = if ('.' in name) name else "android.permission.$name"

    private fun setAndroidId(hex: String) {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, hex)
        androidIdSet = true
    }

    private fun features(names: List<String>) {
        val packageManager = shadowOf(app.packageManager)
        for (name in names) when (name) {
            "ble" -> packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
            "nfc" -> {
                packageManager.setSystemFeature(PackageManager.FEATURE_NFC, true)
                packageManager.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
            }
            else -> fail("unknown feature: $name")
        }
    }

    private fun bluetooth(on: Boolean) {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val (from, via, to) = if (on) Triple(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON)
        else Triple(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF)
        for ((previous, state) in listOf(from to via, via to to)) {
            if (state == to) shadowOf(adapter).setEnabled(on)
            broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Sends a system broadcast; Robolectric's note on broadcasts that no one receives is kept out of the output. */
    private fun broadcast(intent: Intent) {
        val stderr = System.err
        System.setErr(java.io.PrintStream(java.io.OutputStream.nullOutputStream()))
        try {
            app.sendBroadcast(intent)
        } finally {
            System.setErr(stderr)
        }
    }

    private fun nfc(on: Boolean) {
        val adapter = NfcAdapter.getDefaultAdapter(app) ?: return fail("this phone has no NFC")
        shadowOf(adapter).setEnabled(on)
        // Android also broadcasts STATE_TURNING_ON or STATE_TURNING_OFF before the final state,
        // but here only the final state is sent.
        broadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            .putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, if (on) NfcAdapter.STATE_ON else NfcAdapter.STATE_OFF))
    }

    /** The stand-in NFC reader taps the phone; Android hands its APDUs to the app's HCE service. */
    @Suppress("UNCHECKED_CAST")
    private fun readerNfc(args: List<String>) {
        val component = ComponentName(app, "com.dralevel.android.accessframework.AccessHostApduService")
        if (NfcAdapter.getDefaultAdapter(app)?.isEnabled != true) return say("reader: no answer (NFC is off)")
        if (app.packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            return say("reader: no answer (the app's card service is disabled)")
        }
        // Android binds to a card-emulation service; here it is only created, once, never bound or
        // destroyed, and that one instance answers every later tap.
        val service = hceService ?: Robolectric.buildService(Class.forName(component.className) as Class<HostApduService>)
            .create().also { hceService = it }
        val ending = when (args.getOrNull(2)) {
            null -> NfcReader.Ending.Identify
            "reset" -> NfcReader.Ending.Reset(args[3].toInt())
            "lose" -> NfcReader.Ending.LinkLoss
            else -> return fail("say reset N or lose")
        }
        say("reader: " + NfcReader(NfcReader.hexBytes(args[0]), NfcReader.hexBytes(args[1])).tap(service.get(), ending))
    }

    /**
     * The stand-in BLE reader of a family advertises in range (or at the given RSSI) and answers
     * the phone's connection with the given status; then says what it got.
     */
    private fun readerBle(args: List<String>) {
        val options = args.drop(3)
        val status = options.firstOrNull()?.takeIf { it != "rssi" }?.toInt() ?: 0
        val rssi = options.indexOf("rssi").takeIf { it >= 0 }?.let { options[it + 1].toInt() } ?: -60
        // The same family and server is the same reader (address and serial number) on every command.
        val id = (args[0] + args[1]).hashCode()
        val address = "C0:FF:EE:%02X:%02X:%02X".format(id and 0xFF, (id shr 8) and 0xFF, (id shr 16) and 0xFF)
        val reader = BleReader(args[0].toInt(), NfcReader.hexBytes(args[1]), NfcReader.hexBytes(args[2]), status, address, id)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        if (!adapter.isEnabled) return say("reader: no answer (Bluetooth is off)")
        reader.advertise(adapter, rssi)
        val looper = shadowOf(Looper.getMainLooper())
        val start = System.currentTimeMillis()
        while (!reader.finished && System.currentTimeMillis() - start < (if (reader.log.isEmpty()) 1_500 else 10_000)) {
            looper.idle()
            Thread.sleep(10)
        }
        say("reader: " + reader.log.ifEmpty { listOf("no connection") }.joinToString(", "))
    }

    private fun launch(intent: Intent) {
        activity?.let {
            // Android, given a launcher intent while the app runs, normally brings the existing
            // task forward; here the running activity is always destroyed and a new one built.
            it.pause().stop().destroy()
            activity = null
        }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun link(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        val running = activity
        if (running == null) launch(intent) else running.newIntent(intent)
    }

    private fun requireActivity(): Activity = activity?.get() ?: throw IllegalStateException("the app is not running")

    /** The windows a person sees, the activity first, then the dialogs showing over it. */
    private fun windows(): List<View> {
        val roots = ArrayList<View>()
        activity?.get()?.window?.decorView?.let(roots::add)
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach { dialog -> dialog.window?.decorView?.let(roots::add) }
        return roots
    }

    private fun visibleViews(roots: List<View> = windows()): List<View> {
        val views = ArrayList<View>()
        fun walk(view: View) {
            if (!view.isShown) return
            views.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        roots.forEach(::walk)
        return views
    }

    private fun tap(name: String) {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        val view = visibleViews().lastOrNull { it.id == id && id != 0 } ?: return fail("no visible view R.id.$name")
        view.performClick()
    }

    private fun tapText(text: String) {
        for (view in visibleViews().reversed()) {
            if (view !is TextView) continue
            val shown = view.text
            val start = shown.indexOf(text)
            if (start < 0) continue
            val span = (shown as? Spanned)?.getSpans(start, start + text.length, ClickableSpan::class.java)?.firstOrNull()
            if (span != null) span.onClick(view) else if (shown.toString() == text) view.performClick() else continue
            return
        }
        fail("no visible view shows \"$text\"")
    }

    private fun menu(name: String) {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        val toolbar = visibleViews().filterIsInstance<Toolbar>().firstOrNull() ?: return fail("no toolbar on screen")
        val item = toolbar.menu.findItem(id)
        if (item == null || !item.isVisible) return fail("no menu item R.id.$name")
        toolbar.menu.performIdentifierAction(id, 0)
    }

    /** The back key goes to the dialog on top, if one shows, else to the activity. */
    @Suppress("DEPRECATION")
    private fun back() {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull(Dialog::isShowing)
        if (dialog != null) dialog.onBackPressed() else (requireActivity() as MainActivity).onBackPressedDispatcher.onBackPressed()
    }

    private fun answer(args: List<String>) {
        val yes = yesNo(args.drop(1))
        val activity = requireActivity()
        when (args[0]) {
            "permissions" -> {
                val request = lastPermissionRequest ?: return fail("no permission request")
                lastPermissionRequest = null
                val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: emptyArray()
                // Android's permission dialog lets the person allow or refuse each permission, but
                // here one answer applies to every permission in the request.
                if (yes) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
                val result = if (yes) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
            }
            "enable" -> {
                val request = lastEnableRequest ?: return fail("no request to enable Bluetooth")
                lastEnableRequest = null
                if (yes) bluetooth(true)
                shadowOf(activity).receiveResult(request, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            else -> fail("nothing to answer about ${args[0]}")
        }
    }

    private fun notificationAction(title: String) {
        val manager = app.getSystemService(NotificationManager::class.java)
        val action = shadowOf(manager).allNotifications.flatMap { it.actions?.toList() ?: emptyList() }
            .firstOrNull { it.title.toString().equals(title, ignoreCase = true) } ?: return fail("no notification action $title")
        action.actionIntent.send()
    }

    /** Lets the main looper, the app's background work and the services it asked for settle. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var quietRounds = 0
        val deadline = System.currentTimeMillis() + 10_000
        while (quietRounds < 10 && System.currentTimeMillis() < deadline) {
            val busy = !looper.isIdle or settleServices() or recordStartedActivities()
            looper.idle()
            quietRounds = if (busy) 0 else quietRounds + 1
            Thread.sleep(20)
        }
        recordEvents()
        activity?.takeIf { it.get().isFinishing }?.let {
            it.pause().stop().destroy()
            activity = null
            settle()
        }
    }

    private fun recordStartedActivities(): Boolean {
        var any = false
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            any = true
            when (intent.action) {
                PackageManager.ACTION_REQUEST_PERMISSIONS -> lastPermissionRequest = intent
                BluetoothAdapter.ACTION_REQUEST_ENABLE -> lastEnableRequest = intent
            }
            events.add("started activity: ${describe(intent)}")
        }
        return any
    }

    /** Creates, starts, binds, unbinds and destroys the app's services as Android would. */
    private fun settleServices(): Boolean {
        val shadowApp = shadowOf(app)
        var any = false
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            any = true
            val controller = serviceFor(intent)
            // Android gives each start request a new, rising start id; here the id is the number
            // of services created so far, so a second start of the same service repeats the id.
            controller.withIntent(intent).startCommand(0, services.size)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            any = true
            // Android destroys a stopped service once no client is bound to it; here any bound
            // connection keeps every stopped service alive, and a stop made while bound is not
            // acted on later.
            services[intent.component!!.className]?.let { if (boundServices == 0) destroy(intent.component!!.className) }
        }
        // The app binds only its BLE service; a bind after an unbind is a rebind (onUnbind said so).
        val bound = shadowApp.boundServiceConnections.size
        if (bound != boundServices) {
            any = true
            // Android binds whichever service the bind intent names and passes that intent to
            // onBind; here any change in the count of bound connections is taken as binding or
            // unbinding this one BLE service, through an intent holding only its class name.
            val bindIntent = Intent().setClassName(app, "com.mellelor.accessapp.ble.BleIdentificationService")
            val name = bindIntent.component!!.className
            if (boundServices == 0) {
                if (name in unbound) services[name]!!.rebind() else serviceFor(bindIntent).withIntent(bindIntent).bind()
            } else if (bound == 0) {
                services[name]?.unbind()
                unbound.add(name)
            }
            boundServices = bound
        }
        for ((name, controller) in services.entries.toList()) {
            if (shadowOf(controller.get()).isStoppedBySelf && boundServices == 0) {
                any = true
                destroy(name)
            }
        }
        return any
    }

    @Suppress("UNCHECKED_CAST")
    private fun serviceFor(intent: Intent): ServiceController<out Service> {
        val name = intent.component!!.className
        return services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
        }
    }

    private fun destroy(name: String) {
        unbound.remove(name)
        services.remove(name)?.destroy()
    }

    private fun recordEvents() {
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) {
            val more = toasts - toastsSeen - 1
            events.add("toast: ${ShadowToast.getTextOfLatestToast()}" + if (more > 0) " (and $more earlier)" else "")
            toastsSeen = toasts
        }
        val pattern = shadowOf(app.getSystemService(Vibrator::class.java)).pattern
        if (pattern != null && pattern !== lastPattern) {
            events.add("vibration: ${pattern.joinToString(" ")}")
            lastPattern = pattern
        }
    }

    private fun printEvents() {
        events.forEach(::say)
        events.clear()
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach { n ->
            val extras = n.extras
            val actions = n.actions?.joinToString(", ") { it.title } ?: ""
            say("notification: ${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")}" +
                if (actions.isEmpty()) "" else " [actions: $actions]")
        }
        services.keys.forEach { say("service running: $it") }
    }

    private fun describe(intent: Intent): String {
        val parts = ArrayList<String>()
        intent.action?.let { parts.add("action=$it") }
        intent.data?.let { parts.add("data=$it") }
        intent.type?.let { parts.add("type=$it") }
        intent.extras?.let { extras ->
            for (key in extras.keySet().sorted()) {
                @Suppress("DEPRECATION")
                val value = extras.get(key)
                parts.add("$key=" + when (value) {
                    is Intent -> "{${describe(value)}}"
                    is Array<*> -> value.joinToString(",", "[", "]")
                    is IntArray -> value.joinToString(",", "[", "]")
                    else -> value.toString()
                })
            }
        }
        if (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) parts.add("grant-read")
        return parts.joinToString(" ")
    }

    /** The texts of each window, the activity's then each dialog's, top to bottom. */
    private fun screen() {
        val location = IntArray(2)
        val lines = windows().flatMap { root ->
            visibleViews(listOf(root)).filterIsInstance<TextView>().filter { it.text.isNotEmpty() || it is CheckBox }
                .sortedWith(compareBy({ it.getLocationOnScreen(location); location[1] }, { it.getLocationOnScreen(location); location[0] }))
                .map { view ->
                    val text = view.text.toString().replace('\n', ' ')
                    if (view !is CheckBox) text
                    else "[${if (view.isChecked) "x" else " "}] $text" + (view.tooltipText?.let { " (tooltip: $it)" } ?: "")
                }
        }
        if (lines.isEmpty()) say("(nothing on screen)") else lines.forEach(::say)
        visibleViews().filterIsInstance<Toolbar>().forEach { toolbar ->
            val items = (0 until toolbar.menu.size()).map(toolbar.menu::getItem).filter { it.isVisible }
            if (items.isNotEmpty()) say("menu: " + items.joinToString(", ") { it.title.toString() })
        }
    }

    private fun shot(name: String) {
        val root = windows().firstOrNull() ?: return fail("nothing on screen")
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        windows().drop(1).forEach { dialog ->
            val canvas = Canvas(bitmap)
            val location = IntArray(2)
            dialog.getLocationOnScreen(location)
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            dialog.draw(canvas)
        }
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("wrote ${file.path}")
    }
}
