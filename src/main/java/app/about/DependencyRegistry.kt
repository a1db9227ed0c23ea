/*
 * Keeps nine Lottie compositions in a process-wide object, and each slot has its own setter and
 * getter with no other access. All slots start null, and a getter returns null until its setter
 * has run, so callers need a path for that case.
 */
package app.about

import com.airbnb.lottie.LottieComposition

object DependencyRegistry {

    /**
     * The object is never reset, so a stored composition stays referenced for the life of the
     * process unless a setter replaces it or stores null.
     */
    private var readerIdle: LottieComposition? = null
    private var readerWaves: LottieComposition? = null
    private var readerDone: LottieComposition? = null
    private var readerError: LottieComposition? = null
    private var addPerson: LottieComposition? = null
    private var contactAdmin: LottieComposition? = null
    private var done: LottieComposition? = null
    private var openMail: LottieComposition? = null
    private var sendEmail: LottieComposition? = null

    /**
     * Setters overwrite without checks, so a second call for the same slot keeps only the latest
     * composition.
     */
    fun setAddPerson(composition: LottieComposition?) {
        addPerson = composition
    }

    fun setContactAdmin(composition: LottieComposition?) {
        contactAdmin = composition
    }

    fun setDone(composition: LottieComposition?) {
        done = composition
    }

    fun setOpenMail(composition: LottieComposition?) {
        openMail = composition
    }

    fun setReaderDone(composition: LottieComposition?) {
        readerDone = composition
    }

    fun setReaderError(composition: LottieComposition?) {
        readerError = composition
    }

    fun setReaderIdle(composition: LottieComposition?) {
        readerIdle = composition
    }

    fun setReaderWaves(composition: LottieComposition?) {
        readerWaves = composition
    }

    fun setSendEmail(composition: LottieComposition?) {
        sendEmail = composition
    }

    /**
     * Getters hand out the stored reference itself, so all callers share one composition per slot.
     */
    fun getAddPerson(): LottieComposition? {
        return addPerson
    }

    fun getContactAdmin(): LottieComposition? {
        return contactAdmin
    }

    fun getDone(): LottieComposition? {
        return done
    }

    fun getOpenMail(): LottieComposition? {
        return openMail
    }

    fun getReaderDone(): LottieComposition? {
        return readerDone
    }

    fun getReaderError(): LottieComposition? {
        return readerError
    }

    fun getReaderIdle(): LottieComposition? {
        return readerIdle
    }

    fun getReaderWaves(): LottieComposition? {
        return readerWaves
    }

    fun getSendEmail(): LottieComposition? {
        return sendEmail
    }
}
