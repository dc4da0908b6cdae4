/*
 * Lists the connector modes that getHttpsConf selects and HttpServerBuilder.build applies.
 */
package kd.bos.olap.server.security.ssl

enum class SupportHttpsEnum {
    HttpOnly, HttpsOnly, HttpsAndHttp
}
