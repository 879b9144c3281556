package app.worker.background

/**
 * Holds one suspending step so Java code can run it and resume it through
 * SuspendWrapperContinuation; run hands its argument to the step and returns the step's result.
 */
class SuspendStep(private val step: suspend (Any?) -> Any?) {
    suspend fun run(input: Any?): Any? = step(input)
}
