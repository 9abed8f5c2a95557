/*
 * Typed failures of a server query: the server's rejection with its code and message, an HTTP
 * status code, network, unexpected or invalid-response errors.
 */
package com.zalravia.downgrader.domain.model

sealed interface QueryError {
    data class ServerRejected(val code: Int, val serverMessage: String) : QueryError

    data class HttpStatus(val code: Int) : QueryError

    data object Network : QueryError

    data object Unexpected : QueryError

    data object InvalidResponse : QueryError
}
