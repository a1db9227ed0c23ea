package app.about

import v0.Dependency

/**
 * Process-wide holder of nine independent slots. Each getter returns null until its setter runs,
 * and passing null clears the slot. Fields are neither volatile nor synchronized.
 */
object DependencyRegistry {

    private var dependencyA: Dependency? = null
    private var dependencyB: Dependency? = null
    private var dependencyC: Dependency? = null
    private var dependencyD: Dependency? = null
    private var dependencyE: Dependency? = null
    private var dependencyF: Dependency? = null
    private var dependencyG: Dependency? = null
    private var dependencyH: Dependency? = null
    private var dependencyI: Dependency? = null

    fun setDependencyE(dependency: Dependency?) {
        dependencyE = dependency
    }

    fun setDependencyF(dependency: Dependency?) {
        dependencyF = dependency
    }

    fun setDependencyG(dependency: Dependency?) {
        dependencyG = dependency
    }

    fun setDependencyH(dependency: Dependency?) {
        dependencyH = dependency
    }

    fun setDependencyC(dependency: Dependency?) {
        dependencyC = dependency
    }

    fun setDependencyD(dependency: Dependency?) {
        dependencyD = dependency
    }

    fun setDependencyA(dependency: Dependency?) {
        dependencyA = dependency
    }

    fun setDependencyB(dependency: Dependency?) {
        dependencyB = dependency
    }

    fun setDependencyI(dependency: Dependency?) {
        dependencyI = dependency
    }

    fun getDependencyE(): Dependency? {
        return dependencyE
    }

    fun getDependencyF(): Dependency? {
        return dependencyF
    }

    fun getDependencyG(): Dependency? {
        return dependencyG
    }

    fun getDependencyH(): Dependency? {
        return dependencyH
    }

    fun getDependencyC(): Dependency? {
        return dependencyC
    }

    fun getDependencyD(): Dependency? {
        return dependencyD
    }

    fun getDependencyA(): Dependency? {
        return dependencyA
    }

    fun getDependencyB(): Dependency? {
        return dependencyB
    }

    fun getDependencyI(): Dependency? {
        return dependencyI
    }
}
