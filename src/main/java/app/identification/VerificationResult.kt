package app.identification

/**
 * Closed set of verification outcomes; only Error carries data, an integer code.
 */
sealed interface VerificationResult {
    object Initial : VerificationResult
    data class Error(val code: Int) : VerificationResult
    object Cancelled : VerificationResult
    object Success : VerificationResult
}
