/*
 * Sends GET requests with Basic credentials and keeps only the status code and message of each
 * reply. httpGet reads the status, disconnects, then returns an immutable HttpResponse, which
 * isError classifies.
 */
package ro.pelrarix.gradle.plugins.amworkflow.util

import groovy.transform.Immutable

class HttpUtil {
    // Response codes above this value are treated as errors
    private static final LAST_GOOD_CODE = 399

    static HttpResponse httpGet(String url, String username, String password) {
        String authString = "${username}:${password}"
        // For user "a" and password "b", this encodes "a:b" as "YTpi".
        String authStringEnc = authString.bytes.encodeBase64().toString()

        HttpURLConnection connection = url.toURL().openConnection()
        connection.setRequestMethod('GET')
        connection.setRequestProperty('Authorization', "Basic ${authStringEnc}")
        connection.connect()
        // Reading responseCode makes the request complete; the response body is never read.
        def response = new HttpResponse(
                code: connection.responseCode,
                message: connection.responseMessage
        )
        connection.disconnect()
        return response
    }

    static boolean isError(HttpResponse response) {
        // For example, 404 counts as an error, while 302 does not.
        return response.code > LAST_GOOD_CODE
    }

    @Immutable
    static final class HttpResponse {
        Integer code
        String message
    }
}
