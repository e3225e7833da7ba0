package com.galnodor.core.network

/**
 * The outcome of a server request, as the presenters branch on it.
 */
class ApiResponse {
    enum class Status {
        SUCCESS, INVALID_SESSION_TOKEN, ERROR
    }
}
