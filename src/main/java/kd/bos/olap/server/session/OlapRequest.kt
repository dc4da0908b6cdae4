package kd.bos.olap.server.session

import kd.bos.olap.server.HttpOlapServer

/**
 * One TCP command: the request property "route" (such as /httpolap/query) picks the executors, and
 * "command" holds the command JSON.
 */
class OlapRequest(val currentServer: HttpOlapServer,
                  val session: IOlapSession,
                  val request: IOlapRequest,
                  val response: IOlapResponse)
