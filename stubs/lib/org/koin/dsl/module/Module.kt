// Stand-in, written for this app from its callers: the dependency-injection library it was written
// against (module DSL, bean/get) is served by no registry reachable here. Only what the app calls.
package org.koin.dsl.module

/** Definitions by the type they give: shared ones (bean) are made once, the others on each get. */
class Module {
    private val definitions = LinkedHashMap<Class<*>, Pair<Boolean, Module.() -> Any>>()
    private val instances = HashMap<Class<*>, Any>()

    fun define(type: Class<*>, shared: Boolean, definition: Module.() -> Any) {
        definitions[type] = Pair(shared, definition)
    }

    inline fun <reified T : Any> bean(noinline definition: Module.() -> T) = define(T::class.java, true, definition)

    inline fun <reified T : Any> get(): T = T::class.java.cast(resolve(T::class.java))

    fun has(type: Class<*>) = definitions.containsKey(type)

    /** Gives an instance of the one definition registered for exactly this type. */
    @Synchronized
    fun resolve(type: Class<*>): Any {
        val (shared, definition) = definitions[type] ?: error("No definition for ${type.name}")
        if (!shared) return definition()
        return instances.getOrPut(type) { definition() }
    }
}

fun applicationContext(body: Module.() -> Unit): Module = Module().apply(body)
