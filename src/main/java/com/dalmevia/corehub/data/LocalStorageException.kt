/*
 * Raised by LocalStateStore's guarded calls, always with the same fixed message.
 */
package com.dalmevia.corehub.data

class LocalStorageException : IllegalStateException("local_storage_unavailable")
