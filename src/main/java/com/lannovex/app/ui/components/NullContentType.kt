/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.lannovex.app.ui.components

public object NullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
