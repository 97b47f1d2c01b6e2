/*
 * An exception carrying an error code and status code, using the code as its message.
 */
package com.dalmevia.corehub.data

class CenterApiException(
    val errorCode: String,
    val statusCode: Int
) : Exception(errorCode)
