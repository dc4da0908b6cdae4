// Stand-in for the engine library: an error as sent to clients, {"message":...,"exceptionType":...,"stackTrace":[...]}.
package kd.bos.olapServer2.dataSources

class ExceptionInfo(val message: String?, val stackTrace: List<String>, val exceptionType: String? = null) {
    constructor(e: Throwable) : this(e.message, e.stackTrace.map { it.toString() }, e.javaClass.name)
}
