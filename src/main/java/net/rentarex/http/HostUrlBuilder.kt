/*
 * Assembles a URL by joining host, suffix and URL-encoded query pairs in insertion order, then
 * converting through URI. appendPath changes the host itself, so a part appended after the suffix
 * was set still lands before the suffix.
 */
package net.rentarex.http

import java.net.URI
import java.net.URL
import java.net.URLEncoder

/**
 * Builder creates the request URL based on added fields
 * e.g
 * <host><suffix>?key1=value1&key2=value2
 */
class HostUrlBuilder(var host: String) : UrlBuilder {

    var suffix: String = ""
    var queryParams = LinkedHashMap<String, String>()

    override fun toUrl(): URL {
        val sb = StringBuilder()
        sb.append(host)
        sb.append(suffix)

        if (!queryParams.isEmpty()) {
            sb.append("?")
        }

        var isFirst = true
        for (k in queryParams.keys) {
            val v = queryParams[k] ?: continue
            if (!isFirst) {
                sb.append("&")
            }
            // Keys and values are form-encoded as UTF-8, so "a b"="c d" becomes a+b=c+d.
            sb.append(URLEncoder.encode(k, "UTF-8")).append("=").append(URLEncoder.encode(v, "UTF-8"))
            isFirst = false
        }

        return URI(sb.toString()).toURL()
    }

    override fun setQueryParam(key: String, value: String) {
        queryParams.put(key, value)
    }

    override fun appendPath(part: String) {
        host += "/" + part
    }
}
