package app.about

import com.airbnb.lottie.LottieComposition

/**
 * Process-wide holder of nine independent slots. Each getter returns null until its setter runs,
 * and passing null clears the slot. Fields are neither volatile nor synchronized.
 */
object DependencyRegistry {

    private var dependencyA: LottieComposition? = null
    private var dependencyB: LottieComposition? = null
    private var dependencyC: LottieComposition? = null
    private var dependencyD: LottieComposition? = null
    private var dependencyE: LottieComposition? = null
    private var dependencyF: LottieComposition? = null
    private var dependencyG: LottieComposition? = null
    private var dependencyH: LottieComposition? = null
    private var dependencyI: LottieComposition? = null

    fun setDependencyE(dependency: LottieComposition?) {
        dependencyE = dependency
    }

    fun setDependencyF(dependency: LottieComposition?) {
        dependencyF = dependency
    }

    fun setDependencyG(dependency: LottieComposition?) {
        dependencyG = dependency
    }

    fun setDependencyH(dependency: LottieComposition?) {
        dependencyH = dependency
    }

    fun setDependencyC(dependency: LottieComposition?) {
        dependencyC = dependency
    }

    fun setDependencyD(dependency: LottieComposition?) {
        dependencyD = dependency
    }

    fun setDependencyA(dependency: LottieComposition?) {
        dependencyA = dependency
    }

    fun setDependencyB(dependency: LottieComposition?) {
        dependencyB = dependency
    }

    fun setDependencyI(dependency: LottieComposition?) {
        dependencyI = dependency
    }

    fun getDependencyE(): LottieComposition? {
        return dependencyE
    }

    fun getDependencyF(): LottieComposition? {
        return dependencyF
    }

    fun getDependencyG(): LottieComposition? {
        return dependencyG
    }

    fun getDependencyH(): LottieComposition? {
        return dependencyH
    }

    fun getDependencyC(): LottieComposition? {
        return dependencyC
    }

    fun getDependencyD(): LottieComposition? {
        return dependencyD
    }

    fun getDependencyA(): LottieComposition? {
        return dependencyA
    }

    fun getDependencyB(): LottieComposition? {
        return dependencyB
    }

    fun getDependencyI(): LottieComposition? {
        return dependencyI
    }
}
