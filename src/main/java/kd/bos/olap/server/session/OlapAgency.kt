package kd.bos.olap.server.session

import kd.bos.olapServer2.dataSources.CommandInfo

/**
 * Everything about one command invocation: the cube, the command, the session, the request and
 * the response.
 */
class OlapAgency(val cubeName: String,
                 val commandInfo: CommandInfo?,
                 val session: IOlapSession,
                 val request: IOlapRequest,
                 val response: IOlapResponse)
