/*
 * Wraps a QueryError as an IOException, optionally chaining the underlying cause.
 */
package com.zalravia.downgrader.domain.model

import java.io.IOException

internal class QueryException(
    val error: QueryError,
    cause: Throwable? = null,
) : IOException(cause)
