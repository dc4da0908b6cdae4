/*
 * Builds the settings of one login from raw request values, with extra properties given either as
 * a JSON string or as a TCP property list. Only authorization is mandatory. A null or empty
 * locale, version or encoding falls back to a default. All fields are read-only, and
 * OlapSession.login pushes them onto the context.
 */
package kd.bos.olap.server.session

import java.util.HashMap
import java.util.Locale

import kd.bos.olap.server.HttpOlapSession
import kd.bos.olap.server.tcp.RequestMessageInfo
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.common.Version

class SessionInfo private constructor(
        val acceptLanguage:Locale,
        val clientVersion:Version,
        val authorization: String,
        val acceptEncoding: AcceptEncodingContext,
        val extProperties:Map<String,String>?){
    companion object{
        private fun getLocale(localeStr:String?):Locale{
            return if(localeStr!=null && localeStr.isNotEmpty()){
                // Locale(localeStr) takes the whole string as the language, so "zh_CN" becomes a
                // single language code, not a language plus a country.
                Locale(localeStr)
            }
            else{
                Locale.getDefault()
            }
        }
        private fun getClientVersion(clientVersionStr:String?):Version{
            return if(clientVersionStr!=null && clientVersionStr.isNotEmpty()){
                Version.createVersion(clientVersionStr)
            } else{
                // A null or empty version falls back to HttpOlapSession.oneVersion.
                HttpOlapSession.oneVersion
            }
        }
        private fun getExtProperties(extPropertiesString:String?):Map<String,String>?{
            return if(extPropertiesString!=null && extPropertiesString.length>0){
                // Any JSON object is read into a HashMap and cast to Map<String, String> without
                // checking its values; an empty string gives null rather than an empty map.
                JsonHelper.mapper.readValue(extPropertiesString,HashMap::class.java) as Map<String, String>
            }
            else{
                null
            }
        }

        fun create(locale:String?,clientVersion:String?,authorization: String?,acceptEncoding:String?,extPropertiesString:String?):SessionInfo{
            // A missing authorization throws a bare RuntimeException; an empty string is accepted
            // as is.
            if(authorization == null){
                throw  RuntimeException()
            }
            return SessionInfo(getLocale(locale),getClientVersion(clientVersion),authorization,
                    AcceptEncodingContext.parseToAcceptEncoding(acceptEncoding),
                    getExtProperties(extPropertiesString))
        }
        fun create(locale:String?,clientVersion:String?,authorization: String?,acceptEncoding:String?,extProperties:List<RequestMessageInfo.Property>):SessionInfo{
            if(authorization == null){
                throw  RuntimeException()
            }
            // Unlike the JSON variant, this variant always yields a map, empty when the list is
            // empty; a repeated key keeps its last value.
            val extPropertyMap = HashMap<String, String>()
            extProperties.forEach { extPropertyMap[it.key] = it.value }
            return SessionInfo(getLocale(locale),getClientVersion(clientVersion),authorization,
                    AcceptEncodingContext.parseToAcceptEncoding(acceptEncoding),
                    extPropertyMap)
        }
    }
}
