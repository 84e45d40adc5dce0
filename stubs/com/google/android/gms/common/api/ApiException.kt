// Stand-in for the Play services ApiException (not served here): a failure with a status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("Status code $statusCode")
