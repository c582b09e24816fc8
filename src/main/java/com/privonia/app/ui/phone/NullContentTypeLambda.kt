package com.privonia.app.ui.phone

/** Sin tipos de elemento: devuelve siempre null. */
object NullContentTypeLambda : (Any?) -> Nothing? {

    /**
     * A null type gives every item the same content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
