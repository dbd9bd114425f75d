/*
 * Mutable generic data class holding an integer code, message text, success string and payload of
 * type T.
 */
package com.cyralor.core.requests

data class BaseBean<T>(
    var code: Int,
    var msg: String,
    var data: T,
    var success: String

)
