/*
 * Wraps a value with a load state; only Error sets message and code, and Loading may carry
 * optional data.
 */
package com.telverio.androidsdk.internal.data

sealed class Resource<T>(
    val data: T? = null,
    val message: String? = null,
    val code: Int? = null
) {
    class Success<T>(data: T?) : Resource<T>(data)
    class Loading<T>(data: T? = null) : Resource<T>(data)
    class Error<T>(message: String, code: Int,data: T? = null) : Resource<T>(data, message, code)
}
