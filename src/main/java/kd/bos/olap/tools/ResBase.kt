/*
 * Loads the `webException` bundle for the session locale and caches one bundle per requested
 * Locale for the life of the process. It also builds number strings, formatted messages and
 * exceptions in the current session's language.
 */
package kd.bos.olap.tools

import java.io.IOException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.server.OlapSession

sealed class ResBase {

    /**
     * Keyed by the requested locale, so a Chinese fallback is stored under that locale too and
     * later reads skip the retry. Entries are never removed.
     */
    private val bundles = ConcurrentHashMap<Locale, ResourceBundle>()

    /**
     * 获取当前语言包
     */
    val currentBundle:ResourceBundle
        get() {
            val locale = OlapSession.getCurrentLocale()
           return getResourceBundle(locale)
        }

    // 按语言缓存资源包，找不到对应语言时回退到中文
    private fun getResourceBundle(locale: Locale): ResourceBundle {
        // On a concurrent map, `getOrPut` may run the loader twice for one locale under a race,
        // but only one stored bundle is kept. When the loader throws, nothing is cached.
        return bundles.getOrPut(locale) {
            try {
                ResourceBundle.getBundle("webException", locale)
            } catch (e: MissingResourceException) {
                ResourceBundle.getBundle("webException", Locale.CHINESE)
            } catch (e: Exception) {
                throw Exception("Get ResourceBundle Error: $e")
            }
        }
    }
    
    fun numberFormat(number: Long) :String{
        return if (OlapSession.getCurrentLocale().language == "zh") {
            // Groups digits by four: 123456789 becomes 1,2345,6789 when the default grouping
            // symbol is a comma.
            DecimalFormat("#,####").format(number)
        } else {
            NumberFormat.getNumberInstance(OlapSession.getCurrentLocale()).format(number)
        }
    }

    fun stringFormat(key: String, vararg args: Any) :String{
        val locale = currentBundle.locale
        // The key is the format pattern itself and is not looked up. Formatting uses the loaded
        // bundle's locale, which can differ from the session locale after a fallback.
        return String.format(locale, key, *args)
    }

    fun getRuntimeException(key: String, vararg args: Any) :RuntimeException{
        val locale = currentBundle.locale
        val msg= String.format(locale, key, *args)
        return RuntimeException(msg)
    }

    fun getNullPointerException(key: String, vararg args: Any) :RuntimeException{
        val locale = currentBundle.locale
        val msg= String.format(locale, key, *args)
        return NullPointerException(msg)
    }

    /**
     * Returns the exception without throwing it, so the caller must throw it.
     */
    fun getIOException(key: String, vararg args: Any):IOException{
        val locale = currentBundle.locale
        val msg= String.format(locale, key, *args)
        return IOException(msg)
    }
}
